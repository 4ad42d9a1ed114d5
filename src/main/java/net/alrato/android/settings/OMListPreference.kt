/*
 * Shows a Setting as a single-choice list, with the setting's options as stored values and its
 * optionNames as visible labels. The summary uses the description as a format template for the
 * chosen label and renders it as markdown. Picking an entry saves it through OMSettings, updates
 * the shown value and then calls onChangeHandler.
 */
package net.alrato.android.settings

import android.content.Context

import androidx.preference.ListPreference

import ru.noties.markwon.Markwon

class OMListPreference(context: Context, val setting: Setting) : ListPreference(context) {
    var onChangeHandler: ((Any?) -> Unit)? = null

    override fun getSummary(): CharSequence {
        // With no description the summary is just the label. For example, a description of "Mode:
        // %s" and a value mapped to "Fast" gives "Mode: Fast"; if no label matches, the summary
        // reads "Mode: null".
        var descriptionStr = "%s"
        if(!setting.description.isNullOrEmpty()) {
             descriptionStr = setting.description!!
        }
        descriptionStr = descriptionStr.format(getDisplayNameForValue())
        return Markwon.markdown(context, descriptionStr)
    }

    private fun getDisplayNameForValue(value: Any? = this.value): String? {
        if (entryValues == null || entries == null) {
            return null
        }
        // indexOf returns -1 for a value that isn't present, and getOrNull turns that into null
        // instead of throwing.
        return entries.getOrNull(entryValues.indexOf(value))?.toString()
    }

    init {
        isPersistent = false

        key = setting.id


        entryValues = setting.options as Array<CharSequence>?
        entries = setting.optionNames as Array<CharSequence>?


        title = setting.displayName
        dialogTitle = setting.displayName

        value = setting.value.toString()

        // The value is saved and set here before onChangeHandler runs, so the handler sees the
        // list already updated. Returning true lets the change go ahead.
        setOnPreferenceChangeListener { pref, newValue ->
            setting.stringValue = newValue as String

            OMSettings.setSetting(pref.key, newValue, context)

            (pref as ListPreference).value = newValue
            onChangeHandler?.invoke(newValue)

            true
        }
    }
}
