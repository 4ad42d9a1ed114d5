/*
 * Models one configurable value read from an XML settings definition and persisted to
 * SharedPreferences. buildFromNode gathers a setting element's attributes and children, then
 * constructs the Setting, whose init parses the raw text into a typed value with
 * stringValueToActual. Assigning value re-derives dataType from the value's class unless
 * preventDataTypeChanges is set. saveValue writes that typed value under the id into the
 * OMSettings.PREFS_NAME file.
 */
package net.alrato.android.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import net.alrato.omnisinterface.ResourceRelay
import org.w3c.dom.Node

/**
 * exposed defaults to false here but to true in SettingEntry and SettingGroup.
 */
class Setting(val id: String, val displayName: String, var dataType: DataType, stringValue: String?, exposed: Boolean = false): SettingEntry(exposed) {

    enum class DataType {
        INT, //int
        STRING, //string

        BOOL, //bool

        FLOAT, //float

        BUTTON, //button
    }

    var description: String? = null
    private var optionCount: Int = 0
    var optionNames: Array<String>? = null
    var options: Array<String>? = null
        /**
         * Also overwrites optionNames with the same array and sets optionCount to its size, so
         * display names must be assigned after options.
         */
        private set(value) {
            field = value

            this.optionCount = value?.size ?: 0
            this.optionNames = value
        }
    var otherData: Map<String, String>? = null
    /**
     * Only Int, Float, String or Boolean are accepted while type changes are allowed; e.g.
     * assigning 5 to a STRING setting makes it INT, and assigning null throws.
     */
    var value: Any? = null
        set (value) {
            field = value

            //if value has another datatype than this, change this to that
            if (!preventDataTypeChanges) {
                dataType = dataTypeFromValue(value)
            }
        }
    /**
     * The getter ignores the stored field and renders value, giving an empty string for null; the
     * setter parses with the current dataType.
     */
    var stringValue: String? = stringValue
        get() = valueToString()
        set(value) {
            field = value
            this.value = value?.let { stringValueToActual(it) }
        }

    var groupID: String = ""

    var preventDataTypeChanges = false

    /**
     * The BUTTON check precedes the value assignment so that the value setter cannot replace
     * BUTTON.
     */
    init {
        if (dataType == DataType.BUTTON) {
            //a button keeps its data type
            preventDataTypeChanges = true
        }
        stringValue?.let { this.value = stringValueToActual(it) }
    }

    /**
     * INT and FLOAT give null when the text does not parse; BOOL is true for integers above 0,
     * otherwise a case-insensitive "true" ("2" true, "0" false, "yes" false); STRING and BUTTON
     * return the text.
     */
    fun stringValueToActual(stringValue: String): Any? {
        return when (dataType) {

            DataType.INT -> stringValue.toIntOrNull()

            DataType.BOOL -> try {
                stringValue.toInt() > 0
            } catch (e: Exception) {
                stringValue.lowercase() == "true"
            }

            DataType.FLOAT -> stringValue.toFloatOrNull()

            else -> stringValue
        }
    }

    private fun valueToString(): String {
        return this.value?.toString() ?: ""
    }


    //MARK: - read from / write to prefs
    fun saveValue(context: Context) {
        // The setting id is the key.
        val sharedPrefs: SharedPreferences = context.getSharedPreferences(
            OMSettings.PREFS_NAME, Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()

        try {
            // A value whose class does not match dataType makes the cast throw; that is logged and
            // apply still runs. BUTTON writes nothing.
            when (dataType) {
                DataType.INT -> editor.putInt(id, value as Int)
                DataType.BOOL -> editor.putBoolean(id, value as Boolean)
                DataType.FLOAT -> editor.putFloat(id, value as Float)
                DataType.STRING -> editor.putString(id, value as String)
                else -> {

                }
            }
        } catch (e: Exception) {
            Log.e("OMNIS_INTERFACE", "Setting.saveValue() value $value does not match dataType: $dataType")
        }

        editor.apply()
    }

    fun getLocalizedDescription(context: Context): String {
        return ResourceRelay.getString(context, this.description, this.description)
    }

    //MARK: - Utility Functions
    companion object {
        /**
         * Double, Long, any other class, and null all throw.
         */
        fun dataTypeFromValue(value: Any?): DataType {
            return when (value) {
                is Int -> DataType.INT
                is Float -> DataType.FLOAT
                is String -> DataType.STRING
                is Boolean -> DataType.BOOL
                else -> {
                    if (value == null) {
                        throw Exception("A Setting's value was set to null - this is not allowed")
                    } else {
                        throw Exception(
                            "Data type ${value.javaClass} not supported for Omnis Settings"
                        )
                    }
                }
            }
        }

        //MARK: Inflate from xml
        fun buildFromNode(node: Node, context: Context): Setting? {
            // Any exception, such as a missing id, an unknown dataType or an other child without a
            // name, is printed and yields null.
            try {
                if (node.nodeName == "setting") {
                    //build the setting
                    val dataTypeStr: String = node.attributes.getNamedItem("dataType")?.nodeValue ?: "STRING"

                    val displayName = getLocalizedString(context, node.attributes.getNamedItem("displayName")?.nodeValue ?: "")

                    var stringValue = ""

                    var description: String? = null


                    var options: ArrayList<String>? = null
                    var optionsNames: ArrayList<String>? = null
                    var otherData: MutableMap<String, String>? = null

                    // Only the exact text "true" counts; without the attribute, a non-empty
                    // display name exposes the setting.
                    val exposed = node.attributes.getNamedItem("exposed")
                        ?.let { it.nodeValue == "true" }
                        ?: (displayName.isNotEmpty())

                    //read string value and options array from the node, if present
                    val nodeLen = node.childNodes.length
                    // A repeated value or options child replaces the earlier one; whitespace text
                    // nodes between elements also reach the else branch.
                    for (i in 0 until nodeLen) {
                        val childNode = node.childNodes.item(i)

                        when (childNode.nodeName) {
                            "description" -> {
                                // trimIndent drops the common indentation and blank first and last
                                // lines.
                                description = getLocalizedString(context, childNode.textContent.trimIndent())
                            }
                            "value" -> {
                                stringValue = childNode.textContent.trimIndent()
                            }
                            "options" -> {
                                // Insertion order is kept, so options and optionsNames stay
                                // index-aligned.
                                val parsed = parseOptionsNode(childNode, context)

                                options = ArrayList(parsed.size)
                                optionsNames = ArrayList(parsed.size)

                                for (pair in parsed) {
                                    options!!.add(pair.key)
                                    optionsNames!!.add(pair.value)
                                }
                            }
                            "other" -> {
                                if (otherData == null) {
                                    otherData = HashMap()
                                }

                                // A repeated name keeps the last text.
                                val key = childNode.attributes.getNamedItem("name")!!.nodeValue
                                otherData[key] = childNode.textContent.trimIndent()
                            }

                            else -> {
                                Log.d("OMNIS_INTERFACE", "Setting XML node contains unexpected child node")
                            }
                        }

                    }

                    // Checked only after the children are parsed; a missing id drops the whole
                    // setting.
                    val id = node.attributes.getNamedItem("id")?.nodeValue
                        ?: throw Exception("Setting in xml without an 'id' attribute")

                    // Upper-casing makes "int" select INT; unknown names throw.
                    val dataType = DataType.valueOf(dataTypeStr.uppercase())

                    val setting = Setting(id, displayName, dataType, stringValue, exposed)
                    setting.description = description
                    // Must precede optionNames, which this setter otherwise overwrites.
                    setting.options = options?.toTypedArray()
                    setting.optionNames = optionsNames?.toTypedArray()
                    setting.otherData = otherData

                    return setting
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Value text maps to its localized displayName attribute, or to the value itself; a
         * repeated value keeps its first position but the last name.
         */
        private fun parseOptionsNode(node: Node, context: Context): Map<String, String> {
            val settingOptions: MutableMap<String, String> = LinkedHashMap()
            val nodeLen = node.childNodes.length

            for (i in 0 until nodeLen) {
                val item = node.childNodes.item(i)
                if (item.nodeName == "option") {
                    val optionValue: String = item.textContent.trimIndent()

                    var optionDisplayName = item.attributes.getNamedItem("displayName")?.textContent ?: optionValue
                    optionDisplayName = getLocalizedString(context, optionDisplayName)

                    settingOptions[optionValue] = optionDisplayName
                }
            }

            return settingOptions
        }
    }


}
