package net.alrato.android.notifications

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class OmnisFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Called when a new token is generated. Notifies listeners so the token can be resent.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The action must match the filter that PushRegistrationManager registers. Its receiver
        // checks only the action and does not read this extra.
        val intent = Intent("omnis-firebase-token-renewed")
        intent.putExtra("message", "This is my message!")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Check if message contains a data payload.
        val data = remoteMessage.data
        val notification = remoteMessage.notification
        if (notification != null) {
            // Show notification
            val omnisNotification =
                OmnisNotification(notification, data, nextLocalID++)
            omnisNotification.showNotification(this)
        } else {
            // Ignore data-only messages for now as not supported!
            Log.d(
                "OMNIS_INTERFACE",
                "Data-only notification received and not supported"
            )
        }
    }

    companion object {
        /**
         * This is a process-wide counter, so it restarts at 0 whenever the process is recreated.
         */
        private var nextLocalID = 0
    }
}
