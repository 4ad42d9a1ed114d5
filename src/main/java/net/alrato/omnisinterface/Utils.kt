/*
 * Hides or shows the soft keyboard through InputMethodManager; a null context or a missing service
 * makes either call do nothing.
 */
package net.alrato.omnisinterface

import android.content.Context
import android.os.IBinder
import android.view.View
import android.view.inputmethod.InputMethodManager

object Utils {
    fun hideKeyboard(context: Context?, windowToken: IBinder?, implicitOnly: Boolean = false) {
        val inputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(
            windowToken,
            if (implicitOnly) InputMethodManager.HIDE_IMPLICIT_ONLY else 0
        )
    }

    fun showKeyboard(context: Context?, view: View) {
        // The show request is posted to the view's message queue instead of running at once.
        view.post {
            val inputMethodManager =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.showSoftInput(view, InputMethodManager.SHOW_FORCED)
        }
    }
}
