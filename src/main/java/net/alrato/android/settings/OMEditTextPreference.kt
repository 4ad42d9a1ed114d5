/*
 * Edits a Setting's value as text in a dialog and writes it back through OMSettings instead of
 * through the framework's own preference storage. The dialog fragment is created with
 * newInstance(). When it binds, it reads the Setting from the preference it resolves, then shows
 * the rendered description, the current value and a suitable keyboard type. A positive close
 * copies the text into the setting and calls saveValue(), which refreshes the summary and stores
 * the value. The change listener is then notified.
 */
package net.alrato.android.settings

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.preference.DialogPreference
import androidx.preference.PreferenceDialogFragmentCompat

import net.alrato.android.R
import net.alrato.omnisinterface.Utils

import ru.noties.markwon.Markwon

class OMEditTextPreference(context: Context, val setting: Setting) : DialogPreference(context) {

    init {
        // Turning persistence off stops the framework from writing SharedPreferences, so
        // saveValue() is the only place the value gets stored.
        isPersistent = false

        dialogTitle = setting.displayName
        dialogMessage = setting.description

        title = setting.displayName
        key = setting.id
    }

    class OMEditTextPreferenceDialog() : PreferenceDialogFragmentCompat() {
        companion object {
            /**
             * The argument name "key" is the one PreferenceDialogFragmentCompat reads to find its
             * preference. An inputType of -1 means the type is later chosen from the setting's
             * dataType.
             */
            fun newInstance(key: String, inputType: Int = -1): OMEditTextPreferenceDialog {
                return OMEditTextPreferenceDialog().apply {
                    arguments = Bundle(1).apply {
                        putString("key", key)
                        putInt("inputType", inputType)
                    }
                }
            }
        }
        private lateinit var mEditText: AppCompatEditText
        private lateinit var pref: OMEditTextPreference

        override fun onBindDialogView(view: View) {
            super.onBindDialogView(view)
            // The base class looks up the preference from the "key" argument, and this cast throws
            // if that key belongs to a preference of another class.
            pref = preference as OMEditTextPreference

            val setting = pref.setting

            val descriptionText = view.findViewById<TextView>(R.id.setting_edit_dialog_description)
            descriptionText?.movementMethod = ScrollingMovementMethod()

            // The null check is on description, but the text rendered as markdown comes from
            // getLocalizedDescription.
            if(descriptionText != null && setting.description != null) {
                Markwon.setMarkdown(descriptionText, setting.getLocalizedDescription(requireContext()))
            }

            val requestedInputType = requireArguments().getInt("inputType", -1)

            mEditText = view.findViewById(R.id.setting_edit_dialog_edit)
            mEditText.setSelectAllOnFocus(true)

            mEditText.setText(pref.setting.stringValue)

            // An explicit inputType always wins. Otherwise, for example, a FLOAT setting gets
            // TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL, so "3.5" can be typed, while INT
            // allows digits only.
            val inputType =
                if (requestedInputType != -1)
                    requestedInputType
                else
                    when (pref.setting.dataType) {
                        Setting.DataType.INT -> InputType.TYPE_CLASS_NUMBER
                        Setting.DataType.FLOAT -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        else -> InputType.TYPE_CLASS_TEXT
                    }
            mEditText.inputType = inputType

            Utils.showKeyboard(context, mEditText)
        }

        override fun onDialogClosed(positiveResult: Boolean) {
            Log.d("OMNIS_INTERFACE", "Dialog closed: $positiveResult")

            // A negative close writes nothing, so the setting keeps its old value. The text is
            // stored in the setting before saveValue() so that both the summary and the stored
            // value see it.
            if(positiveResult) {
                (preference as? OMEditTextPreference)?.setting?.stringValue = mEditText.text.toString()
                (preference as? OMEditTextPreference)?.saveValue()

                // The listener receives the preference itself as the new value, not the text, and
                // its boolean result is ignored.
                preference.callChangeListener((preference as? OMEditTextPreference))
            }
        }
    }

    override fun getDialogLayoutResource(): Int {
        return R.layout.omedittextpreferencedialog
    }

    override fun getSummary(): CharSequence {
        // A null value shows as an empty summary rather than failing.
        return setting.stringValue ?: ""
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getString(index) ?: ""
    }

    fun saveValue() {
        summary = setting.stringValue ?: ""
        OMSettings.setSetting(setting, context)
    }
}
