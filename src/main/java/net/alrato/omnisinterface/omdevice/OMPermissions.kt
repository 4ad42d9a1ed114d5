/*
 * Keeps one pending callback per request code between checkAndRequestPermissions and the result
 * the activity forwards. The result removes the callback, so each one runs once. A second request
 * with the same code before the answer replaces the first callback.
 */
package net.alrato.omnisinterface.omdevice

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import net.alrato.omnisinterface.OMDialogs

/**
 * Asks for runtime permissions. The callback gets each permission's result and "ALL", true when every one is granted.
 * The hosting activity hands its onRequestPermissionsResult on to onRequestPermissionsResult here.
 */
object OMPermissions {
    private val pendingRequests = mutableMapOf<Int, (Map<String, Boolean>) -> Unit>()

    fun checkAndRequestPermissions(
        requestCode: Int,
        activity: Activity,
        permissions: Array<String>,
        rationale: String,
        callback: (Map<String, Boolean>) -> Unit
    ) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // Nothing to ask for (an empty list included): granted at once.
        if (missing.isEmpty()) {
            // Every asked permission is reported as granted. An empty list gives ALL true here,
            // while an empty result in onRequestPermissionsResult gives ALL false.
            callback(permissions.associateWith { true } + ("ALL" to true))
            return
        }
        pendingRequests[requestCode] = callback
        if (missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            OMDialogs.showOKMessage(activity, rationale, null) {
                // The request waits for OK on the rationale. The whole list is asked for, not only
                // the missing permissions, so the results cover every permission.
                ActivityCompat.requestPermissions(activity, permissions, requestCode)
            }
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Codes that are unknown or already answered are ignored.
        val callback = pendingRequests.remove(requestCode) ?: return
        val results = permissions.indices.associate {
            // A permission with no matching grant entry counts as denied. For example, a cancelled
            // request arrives with empty arrays and gives only ALL false.
            permissions[it] to (grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED)
        }
        callback(results + ("ALL" to (results.isNotEmpty() && results.values.all { it })))
    }
}
