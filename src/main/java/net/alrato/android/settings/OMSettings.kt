/*
 * Holds the app's settings in memory in two forms: a tree of entries parsed from the bundled
 * settings/settings.xml asset, and a flat map from id to Setting. loadSettings must run before any
 * lookup. It clears both, rebuilds them from the XML, then overlays values from the OMNIS_SETTINGS
 * shared preferences, adding bare settings for stored keys the XML does not declare. Writers
 * update the map and call the setting's saveValue, and the typed getters return null unless the
 * stored value already has the requested type.
 */
package net.alrato.android.settings

import android.app.Application
import android.content.Context
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Node
import org.xml.sax.InputSource

object OMSettings {
    object IDs {
        const val OMNIS_SERVER = "OmnisServer"
        const val OMNIS_PLUGIN = "OmnisPlugin"
        const val OMNIS_WEB_URL = "WebServerURL"
        const val SCAF_NAME = "AppSCAFName"
        const val LOCAL_DB_NAME = "LocalDBName"
        const val DEBUG_WEBVIEW = "DebugWebview"
        const val IMMERSIVE_MODE = "ImmersiveMode"
        const val USE_LOCAL_TIME = "UseLocalTime"
        const val PUSH_NOTIFICATION_SERVER = "PushNotificationServer"
        const val PUSH_NOTIFICATION_GROUPMASK = "PushNotificationGroupMask"

        const val MENU_INCLUDE_OFFLINE = "MenuIncludeOffline"
        const val MENU_INCLUDE_SETTINGS = "MenuIncludeSettings"
        const val MENU_INCLUDE_ABOUT = "MenuIncludeAbout"
        const val MENU_INCLUDE_UPDATE = "MenuIncludeUpdate"
        const val ONLINE_FORM = "OnlineForm"
        const val OFFLINE_FORM = "OfflineFormName"
        const val START_OFFLINE = "StartInOfflineMode"

        const val PUSH_NOTIFICATION_CHANNELS_GROUP = "pushnotification_channels"
    }

    const val PREFS_NAME = "OMNIS_SETTINGS"

    /**
     * The getter reads the field on each call, but loadXMLSettings replaces the list object, so a
     * caller holding an earlier reference keeps the old tree.
     */
    val rootSettingEntries: ArrayList<SettingEntry>
        get() = mSettingsEntries

    private var mSettings: MutableMap<String, Setting> = mutableMapOf()
    private var mSettingsEntries: ArrayList<SettingEntry> = arrayListOf()

    fun loadSettings(application: Application) {
        // Clearing first means a failed XML load leaves both empty, and loadSettingPrefs then
        // fills the map only with bare settings built from stored values.
        mSettings.clear()
        mSettingsEntries.clear()

        loadXMLSettings(application)
        // Runs after the XML load so that stored values overwrite the values parsed from the XML
        // for the same ids.
        loadSettingPrefs(application)
    }

    fun getSetting(settingID: String): Setting? {
        return mSettings[settingID]
    }

    fun setSetting(newValue: Setting, context: Context) {
        // Replaces any earlier Setting stored under this id with the given object before saving
        // it.
        mSettings[newValue.id] = newValue
        newValue.saveValue(context)
    }

    fun setSetting(id: String, newValue: Any?, context: Context) {
        if (mSettings.containsKey(id)) {
            // Strings are assigned through stringValue and other values through value; an unknown
            // id gets a new setting with a blank display name and a type inferred from the value.
            if (newValue is String) {
                mSettings[id]?.stringValue = newValue
            } else {
                mSettings[id]?.value = newValue
            }
        } else {
            mSettings[id] = Setting(id, "", Setting.dataTypeFromValue(newValue), null).also {
                it.value = newValue
            }
        }

        mSettings[id]?.saveValue(context)
    }

    fun getSettingString(settingID: String): String? {
        return getSetting(settingID)?.stringValue
    }

    fun getSettingBool(settingID: String): Boolean? {
        // No numeric conversion is done: if the setting holds Int 5, getSettingBool returns null,
        // just as for a missing id.
        val s = getSetting(settingID)?.value
        return if (s is Boolean) s else null
    }

    fun getSettingInt(settingID: String): Int? {
        val s = getSetting(settingID)?.value
        return if (s is Int) s else null
    }

    fun getSettingFloat(settingID: String): Float? {
        val s = getSetting(settingID)?.value
        return if (s is Float) s else null
    }

    fun getAllSettingValues(inGroupId: String? = null): Map<String, Any?> {
        val allSettings = mutableMapOf<String, Any?>()
        mSettings.entries.forEach {
            // A null group id keeps every setting; with "A", a setting whose groupID is "B" is
            // skipped.
            if (inGroupId != null && it.value.groupID != inGroupId) return@forEach
            allSettings[it.key] = it.value.value
        }
        return allSettings
    }

    fun getSettingsForGroup(groupId: String): ArrayList<Setting> {
        val groupSettings: ArrayList<Setting> = arrayListOf()
        mSettings.entries.forEach { entry ->
            if (entry.value.groupID == groupId) {
                groupSettings += entry.value
            }
        }

        return groupSettings
    }


    private fun loadXMLSettings(application: Application) {
        val dbFactory = DocumentBuilderFactory.newInstance()
        val dBuilder: DocumentBuilder = dbFactory.newDocumentBuilder()

        var rootNode: Node? = null

        try {
            val iStream = InputSource(application.assets.open("settings/settings.xml"))
            val dDoc = dBuilder.parse(iStream)
            // Takes the first "settings" element. A missing asset or a parse error is printed and
            // leaves rootNode null, so both collections stay empty.
            rootNode = dDoc.getElementsByTagName("settings").item(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (rootNode != null) {
            mSettingsEntries = SettingEntry.buildChildrenFromNode(rootNode, application)
            // Copied into a mutable map so that setSetting and loadSettingPrefs can add ids that
            // are not declared in the XML.
            mSettings = SettingEntry.getSettingsMapFromEntries(mSettingsEntries).toMutableMap()
        }
    }

    private fun loadSettingPrefs(context: Context) {
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sharedPrefs.all.entries.forEach {
            // A known id takes the stored value as SharedPreferences returns it, so getSettingInt
            // and the other getters succeed only if that stored type matches.
            if (mSettings.containsKey(it.key)) {
                mSettings[it.key]?.value = it.value
            } else {
                val prefSetting = Setting(
                    id = it.key,
                    displayName = "",
                    dataType = Setting.dataTypeFromValue(it.value),
                    stringValue = null
                )

                prefSetting.value = it.value

                mSettings[it.key] = prefSetting
            }
        }
    }
}
