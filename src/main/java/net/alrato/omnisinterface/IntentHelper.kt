/*
 * Pairs a generated request code, starting at 6000, with the caller's identifier and callback
 * before launching an activity. The activity must forward onActivityResult to
 * handleActivityResult, which finds and runs the callback. startActivity falls back to a chooser.
 */
package net.alrato.omnisinterface

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle

object IntentHelper {
    private data class PendingResult(
        val identifier: Int,
        val callback: (id: Int, result: Int, intent: Intent?) -> Unit
    )

    private val pendingActivityResults = mutableMapOf<Int, PendingResult>()
    var nextRequestID: Int = 6000

    fun startActivityForResult(
        activity: Activity,
        identifier: Int,
        intent: Intent,
        options: Bundle? = null,
        callback: (id: Int, result: Int, intent: Intent?) -> Unit
    ) {
        // The entry is stored before launch under the current code, and the post-increment then
        // passes that same code. For example, the first call stores and sends 6000, and the next
        // call uses 6001.
        pendingActivityResults[nextRequestID] = PendingResult(identifier, callback)
        activity.startActivityForResult(intent, nextRequestID++, options)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Removing the entry means each callback runs at most once. Unknown request codes are
        // ignored.
        pendingActivityResults.remove(requestCode)
            ?.apply { this.callback.invoke(this.identifier, resultCode, data) }
    }

    fun startActivity(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // This is reached when no activity handles the intent directly, so the system's
            // chooser is shown instead.
            context.startActivity(
                Intent.createChooser(
                    intent,
                    "Complete action with:"
                )
            )
        }
    }
}
