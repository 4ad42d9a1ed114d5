/*
 * Base type for parsed setting entries, with helpers shared by settings and groups.
 * buildChildrenFromNode and SettingGroup.buildFromNode call each other to turn nested XML into a
 * tree, which getSettingsMapFromEntries flattens by id.
 */
package net.alrato.android.settings

import android.content.Context
import net.alrato.omnisinterface.ResourceRelay
import org.w3c.dom.Node

open class SettingEntry(val exposed: Boolean = true) {
    companion object {

        /**
         * Settings get this element's id as groupID, or an empty string; children that fail to
         * parse or have other names are skipped.
         */
        fun buildChildrenFromNode(node: Node, context: Context): ArrayList<SettingEntry> {
            val entries = ArrayList<SettingEntry>()
            val childNodes = node.childNodes
            val groupID =  node.attributes.getNamedItem("id")?.textContent

            //parse children
            for (k in 0 until childNodes.length) {
                val childNode = childNodes.item(k)

                if (childNode.nodeName == "setting") {
                    Setting.buildFromNode(childNode, context)?.let { setting ->
                        setting.groupID = groupID ?: ""
                        entries.add(setting)
                    }
                }
                else if (childNode.nodeName == "group") {
                    SettingGroup.buildFromNode(childNode, context)?.let { group ->
                        entries.add(group)
                    }
                }
            }

            return entries
        }

        /**
         * Depth-first, in document order; a duplicate id keeps its first position but maps to the
         * later Setting.
         */
        fun getSettingsMapFromEntries(entries: ArrayList<SettingEntry>): Map<String, Setting> {
            val settings = LinkedHashMap<String, Setting>()

            for (node in entries) {
                if (node is Setting) {
                    settings[node.id] = node
                }
                else if (node is SettingGroup) {
                    val childSettings = getSettingsMapFromEntries(node.children)
                    for (pair in childSettings) {
                        settings[pair.key] = pair.value
                    }
                }
            }

            return settings

        }

        //for string resource settings
        fun getLocalizedString(context: Context, string: String): String {
            // The prefix is 8 characters, so "@string/volume" becomes "volume", passed as both
            // lookup and fallback argument; other text is returned unchanged.
            return if (string.startsWith("@string/")) {
                val stringID = string.substring(8) //remove the prefix

                ResourceRelay.getString(context, stringID, stringID)
            } else {
                string
            }
        }
    }
}
