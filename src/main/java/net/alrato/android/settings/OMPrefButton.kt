/*
 * Shows a Setting as a button in a custom layout whose click action is chosen by the setting's id.
 * onBindViewHolder wires the click to onButtonClicked and passes a callback that calls
 * callChangeListener(null) on success. Only "clear_offline_files" has an action: after a yes/no
 * confirmation it deletes the offline files folder and then reports true. Any other id only logs a
 * warning, so no change listener fires for it.
 */
package net.alrato.android.settings

import android.content.Context
import android.util.Log
import android.widget.Button

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import net.alrato.android.OmnisOfflineController
import net.alrato.android.R
import net.alrato.omnisinterface.OMDialogs
import net.alrato.omnisinterface.offline.ScafHandler

class OMPrefButton(context: Context, val setting: Setting) : Preference(context) {
    init {
        isPersistent = false

        title = setting.displayName
        key = setting.id

        layoutResource = R.layout.ombuttonpreference
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // If the layout has no Button with this id, button is null and no click listener is set.
        val button = holder.findViewById(R.id.omprefbutton) as? Button

        button?.text = setting.displayName

        button?.setOnClickListener {
            onButtonClicked { result -> if (result) callChangeListener(null) }
        }

    }

    /**
     * Within this method the callback is only ever called with true, and only after the user
     * confirms the deletion.
     */
    fun onButtonClicked(callback: (Boolean) -> Unit) {
        if(setting.id == "clear_offline_files") {
            OMDialogs.showYesNoMessage(
                context,
                R.string.setting_button_clear_offline_files_message,
                R.string.setting_button_clear_offline_files,
                {
                    ScafHandler.deleteOfflineFiles(OmnisOfflineController.OFFLINE_FILES_FOLDER, context)
                    callback(true)
                }
            )
        } else {
            // The callback is not called here, so no change listener is notified for unknown ids.
            Log.w("OMNIS PREF BUTTON", "Unhandled setting button click event: ${setting.stringValue}")
        }
    }
}
