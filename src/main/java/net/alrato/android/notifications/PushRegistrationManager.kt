package net.alrato.android.notifications

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import net.alrato.android.settings.OMSettings
import net.alrato.omnisinterface.OMDialogs
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.ResourceRelay
import net.alrato.omnisinterface.omdevice.OMPermissions
import org.json.JSONObject
import java.io.IOException
import java.nio.charset.Charset

/**
 * Keeps the push state in the "PUSH_SETTINGS" preferences and toggles the messaging service
 * component. It also registers the FCM token with the push server. Call deregister() when finished
 * so the local receiver is removed.
 */
class PushRegistrationManager(private val mContext: ComponentActivity) {
    // BroadcastReceiver object for handling resend of new token
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Sent by OmnisFirebaseMessagingService.onNewToken.
            if (intent.action == "omnis-firebase-token-renewed") {
                // Check push notifications enabled before syncing token
                if (pushNotificationsEnabled) {
                    sendToken()
                }
            }
        }
    }

    // One request queue serves every token send of this manager.
    private val mRequestQueue by lazy { Volley.newRequestQueue(mContext) }

    init {
        // Register to handle new tokens
        LocalBroadcastManager.getInstance(mContext)
            .registerReceiver(mMessageReceiver, IntentFilter("omnis-firebase-token-renewed"))
        // Runs only if push was enabled before. It rechecks the permission and component state on
        // every construction.
        if (pushNotificationsEnabled) {
            // Resync the token
            enablePushNotifications(true)

            // Check for pending token and resend if needed
            if (tokenSendPending) {
                // A flag still set means an earlier send never received "OK" from the server, so
                // it is retried here.
                sendToken()
            }
        }
    }

    private val tokenSendPending: Boolean
        // Whether the token still needs to be sent to the server
        get() {
            val settings = mContext.getSharedPreferences("PUSH_SETTINGS", Context.MODE_PRIVATE)
            return settings.getBoolean(PREF_TOKEN_PENDING, false)
        }

    private fun setTokenSendPending(isPending: Boolean) {
        val settings = mContext.getSharedPreferences("PUSH_SETTINGS", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean(PREF_TOKEN_PENDING, isPending)
        // apply() writes to disk asynchronously, but the getters see the new value immediately.
        editor.apply()
    }

    private val pushNotificationsEnabled: Boolean
        // Check whether push notifications are enabled
        get() {
            val settings = mContext.getSharedPreferences("PUSH_SETTINGS", Context.MODE_PRIVATE)
            return settings.getBoolean(PREF_NOTIFICATIONS_ENABLED, false)
        }

    private fun setPushNotificationsEnabled(enabled: Boolean) {
        val settings = mContext.getSharedPreferences("PUSH_SETTINGS", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean(PREF_NOTIFICATIONS_ENABLED, enabled)
        editor.apply()
    }

    fun enablePushNotifications(enable: Boolean) {
        // Check notification permissions and if enabled setup required values
        val requiredPermissions: Array<String> =
            if (enable) {
                arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // Disabling requests no permission.
                arrayOf()
            }
        OMPermissions.checkAndRequestPermissions(
            1,
            mContext,
            requiredPermissions,
            ResourceRelay.getString(mContext, "permission_notifications", "Enable push notifications")
        ) { results ->

            // Enable or disable Firebase notifications
            if (results["ALL"] == true) {
                // Enable or disable the service
                val pm = mContext.packageManager
                val cn = ComponentName(mContext, OmnisFirebaseMessagingService::class.java)
                // DONT_KILL_APP keeps the running process alive while the service component is
                // switched. A disabled component receives no FCM messages.
                pm.setComponentEnabledSetting(
                    cn,
                    if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )

                // Nothing more to do if the state is unchanged
                if (enable == pushNotificationsEnabled) {
                    // The component state is applied before this check, so it is reapplied even
                    // when the stored flag already matches.
                    return@checkAndRequestPermissions
                }
                if (enable) {
                    // Create notification channels if API >= 26
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Channels are created before the token is sent, so notifications arriving
                        // afterwards find their channel.
                        OmnisNotificationChannels.addChannelsFromSettings(mContext)
                    }

                    // Re-sync token with server
                    sendToken()
                }
                setPushNotificationsEnabled(enable)
            } else {
                // A denied permission stores push as disabled, which leads to the token deletion
                // below.
                setPushNotificationsEnabled(false)
            }

            // If disabled - remove the token from device
            if (!pushNotificationsEnabled) {
                // Reads the flag just written, covering both explicit disabling and a denied
                // permission.
                try {
                    FirebaseMessaging.getInstance().deleteToken()
                } catch (e: IOException) {
                    OMDialogs.showOKMessage(mContext, e.localizedMessage, "Error")
                }
            }
        }
    }

    fun deregister() {
        // Unregister from receiving new tokens
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver)
    }

    private fun sendToken() {
        // Call to register token with server
        setTokenSendPending(true)
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("OMNIS_INTERFACE", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // Do a simple android async task here baby!
            SendTokenTask().execute(token)
        }
    }

    private fun sendRegistrationToServer(token: String) {
        // Send a POST request with this token to the Omnis EInterface to register device with server (backend will send the message)
        // HWID is the device ID, token is the message token, OSType=1 and AppGroup is the Firebase project name

        // Get the server URL from the settings
        val serverUrl = if (OMSettings.getSettingString(OMSettings.IDs.PUSH_NOTIFICATION_SERVER)
                ?.isNotEmpty() == true
        ) {
            OMSettings.getSettingString(OMSettings.IDs.PUSH_NOTIFICATION_SERVER)
        } else {
            Log.i(
                "OMNIS_INTERFACE",
                "Push Notification Server setting is not configured."
            )
            return
        }
        // e.g. a server setting of "<server>" gives
        // "<server>/api/pushnotifications/pushnotifications/register".
        val apiURL = "$serverUrl/api/pushnotifications/pushnotifications/register"

        // Get the push notification group for this app
        val groupMask = OMSettings.getSettingInt(OMSettings.IDs.PUSH_NOTIFICATION_GROUPMASK)

        // Get the appGroup identifier from the first part of the Firebase storage bucket
        val projectName = FirebaseApp.getInstance().options.storageBucket
        // AppGroup is the text before the first dot of the storage bucket, e.g. "proj.bucket"
        // gives "proj".
        val appGroup = if (projectName != null) projectName.substring(0, projectName.indexOf(".")) else null
        // Request a string response from the provided URL.
        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, apiURL,
            Response.Listener { response: String? ->
                if (response == "OK") {
                    // Only a body of exactly "OK" clears the pending flag. Any other reply or an
                    // error leaves it set.
                    setTokenSendPending(false)
                }
            },
            Response.ErrorListener { Log.e("VOLLEY ERROR", "Error") }) {

            override fun getBodyContentType(): String {
                return "application/json"
            }

            @Throws(AuthFailureError::class)
            override fun getBody(): ByteArray? {
                val jsonData = JSONObject()
                return try {
                    jsonData.put("HWID", OmnisInterface.DEVICE_ID)
                    jsonData.put("TOKEN", token)
                    jsonData.put("OSType", 1) // 1 = android
                    jsonData.put("AppGroup", appGroup)
                    jsonData.put("Groups", groupMask)
                    jsonData.toString().toByteArray(Charset.forName("UTF-8"))
                } catch (e: Exception) {
                    // A JSON failure yields a null body, and the POST is sent without content.
                    null
                }
            }
        }

        // Add the request to the RequestQueue.
        mRequestQueue.add(stringRequest)
    }

    private inner class SendTokenTask : AsyncTask<String, Void, Void?>() {
        override fun doInBackground(vararg params: String): Void? {
            sendRegistrationToServer(params[0])
            return null
        }
    }

    companion object {
        private const val PREF_NOTIFICATIONS_ENABLED = "NOTIFICATIONS_ENABLED"
        private const val PREF_TOKEN_PENDING = "TOKEN_PENDING"
    }
}
