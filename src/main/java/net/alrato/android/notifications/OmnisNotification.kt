/*
 * Builds and posts one Android notification, either from an FCM notification payload or from plain
 * strings, and carries the data payload as extras on the intent that opens the result activity.
 * One of the two constructors fills the fields, the setters may then override them, and
 * showNotification reads them to build and post the notification. The id is the PendingIntent
 * request code and, when there is no tag, also the notification id. The companion strips
 * FCM-reserved keys from a received Bundle.
 */
package net.alrato.android.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import net.alrato.android.MainActivity
import net.alrato.omnisinterface.ResourceRelay

class OmnisNotification {
    // Notification data and values. Not all are currently set by constructor
    private var message: String = ""
    private var title: String = ""
    private var resultActivity: Class<*> = MainActivity::class.java
    private var channelId: String = OmnisNotificationChannels.DEFAULT_CHANNEL_ID
    private var color: String? = null
    private var icon: String? = null
    private var sound: String? = null
    private var dataPayload: Map<String, String>? = null
    private var tag: String? = null
    private var id = 0

    /**
     * A missing title or body becomes an empty string, and a null channel id falls back to the
     * default channel.
     */
    constructor(firebaseNotification: RemoteMessage.Notification, data: Map<String, String>, id: Int) {
        title = firebaseNotification.title ?: ""
        message = firebaseNotification.body ?: ""
        color = firebaseNotification.color
        icon = firebaseNotification.icon
        sound = firebaseNotification.sound
        channelId = firebaseNotification.channelId ?: OmnisNotificationChannels.DEFAULT_CHANNEL_ID
        dataPayload = data
        tag = firebaseNotification.tag
        this.id = id
    }

    /**
     * Channel, color, icon, sound and tag stay at their defaults unless the setters change them.
     */
    constructor(message: String, title: String, data: Map<String, String>, id: Int) {
        this.title = title
        this.message = message
        dataPayload = data
        this.id = id
    }

    fun setSound(sound: String) {
        this.sound = sound
    }

    fun setColor(colorString: String) {
        color = colorString
    }

    fun setIcon(iconName: String) {
        icon = iconName
    }

    fun setTag(tag: String) {
        this.tag = tag
    }

    fun setResultActivity(resultActivityClass: Class<*>) {
        resultActivity = resultActivityClass
    }

    fun showNotification(context: Context) {
        val intent = Intent(context, resultActivity)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val data = dataPayload
        if (data != null) {
            if (data.keys.isNotEmpty()) {
                for (key in data.keys) {
                    intent.putExtra(key, data[key])
                }
            }
        }

        // Make pending intent - add IMMUTABLE flag for android SDK >= 23
        var pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_ONE_SHOT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = pendingIntentFlags or PendingIntent.FLAG_IMMUTABLE
        }
        // PendingIntent matching ignores extras, so using id as the request code keeps each
        // notification's extras from being shared with another.
        val pendingIntent =
            PendingIntent.getActivity(context, id, intent, pendingIntentFlags)
        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        var builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(ResourceRelay.getID(context, "ic_notification", "drawable"))
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true).setContentIntent(pendingIntent)

        // Set custom values
        if (sound != null) {
            builder.setSound(
                if (sound == "default") defaultSound else Uri.parse(
                    "android.resource://" +
                            context.packageName +
                            "/raw/" +
                            sound
                )
            )
        }
        if (icon != null) {
            // The named drawable replaces the ic_notification icon that was set above.
            builder = builder.setSmallIcon(ResourceRelay.getID(context, icon!!, "drawable"))
        }
        if (color != null) {
            // Color.parseColor accepts strings such as "#FF0000" and throws
            // IllegalArgumentException for text it cannot parse.
            builder = builder.setColor(Color.parseColor(color))
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        // With a tag, the id is fixed at 0, so a later notification with the same tag replaces the
        // earlier one. Without a tag, each local id shows a separate notification.
        val tagId = if (tag !== null) 0 else id
        notificationManager.notify(tag, tagId, builder.build())
    }

    companion object {
        private val reservedDataPayloadKeys = arrayOf("from", "notification", "collapse_key")

        /**
         * Method to remove keywords reserved by FCM from the data payload received
         */
        fun removeExtraDataFromPayload(data: Bundle): Bundle {
            for (key in reservedDataPayloadKeys) {
                if (data.containsKey(key)) {
                    data.remove(key)
                }
            }

            // Remove google. and gcm. keys
            val keys = data.keySet()
            val i = keys.iterator()
            // Keys are removed through the iterator, so the set is not changed behind the loop
            // while it is being walked.
            while (i.hasNext()) {
                val key = i.next()
                if (key.startsWith("google.") || key.startsWith("gcm.")) {
                    i.remove()
                }
            }
            // The Bundle that was passed in is returned, now altered.
            return data
        }
    }
}
