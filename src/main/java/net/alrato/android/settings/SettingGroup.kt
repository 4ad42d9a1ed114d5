/*
 * Represents a nested group of settings parsed from a group element. buildFromNode reads its
 * attributes, then fills children through SettingEntry.buildChildrenFromNode, which recurses back
 * here for inner groups.
 */
package net.alrato.android.settings

import android.content.Context
import android.util.Log
import org.w3c.dom.Node

class SettingGroup(val id: String, val displayName: String, exposed: Boolean = true, val newPage: Boolean = false): SettingEntry(exposed = exposed) {
    var description: String? = null
    var children: ArrayList<SettingEntry> = ArrayList()

    companion object {
        fun buildFromNode(groupNode: Node, context: Context): SettingGroup? {
            if (groupNode.nodeName == "group") {
                try {
                    val id = (groupNode.attributes.getNamedItem("id")?.nodeValue
                        ?: throw Exception("Setting Group in xml without an 'id' attribute"))

                    // A missing displayName or description becomes an empty string rather than
                    // null.
                    val displayName = groupNode.attributes.getNamedItem("displayName")?.nodeValue.let {
                        SettingEntry.getLocalizedString(context, it ?: "")
                    }


                    // exposed is true unless the attribute is present and not "true"; newPage is
                    // true only for "true".
                    val exposed = (groupNode.attributes.getNamedItem("exposed")?.nodeValue ?: "true") == "true"
                    val newPage = groupNode.attributes.getNamedItem("newPage")?.nodeValue == "true"

                    val settingGroup = SettingGroup(id, displayName, exposed, newPage)

                    //fill out description if present
                    settingGroup.description = groupNode.attributes.getNamedItem("description")?.nodeValue.let {
                        SettingEntry.getLocalizedString(context, it ?: "")
                    }


                    //fill out children
                    settingGroup.children = SettingEntry.buildChildrenFromNode(groupNode, context)

                    return settingGroup
                } catch (e: Exception) {
                    // A missing id or any other exception while parsing this group is logged and
                    // yields null, so the parent skips the group.
                    Log.e("OMNIS_INTERFACE", e.localizedMessage)
                }
            }
            return null
        }
    }
}
