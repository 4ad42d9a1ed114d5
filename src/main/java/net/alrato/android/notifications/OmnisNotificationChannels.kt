package net.alrato.android.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import net.alrato.android.settings.OMSettings
import net.alrato.omnisinterface.ResourceRelay

object OmnisNotificationChannels {
    const val DEFAULT_CHANNEL_ID = "channel_default"

    // Creates notification channels from the setting "pushnotification_channels"
    fun addChannelsFromSettings(context: Context) {
        // Notification Channels are only available from API 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26, the settings are not read at all.
            return
        }

        // Get the notification manager to register channels
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Get the list of settings from group pushnotification_channels
        val settingsList = OMSettings.getSettingsForGroup(OMSettings.IDs.PUSH_NOTIFICATION_CHANNELS_GROUP)

        // Add channels from the settings
        for (setting in settingsList) {
            var name = setting.stringValue
            if (name != null && name.startsWith("@string/")) {
                // A value like "@string/channel_news" is looked up as the resource "channel_news".
                val stringID = name.substringAfter("@string/")
                name = ResourceRelay.getString(context, stringID, stringID)
            }

            var description = setting.description
            if (description != null && description.startsWith("@string/")) {
                val stringID = description.substringAfter("@string/")
                description = ResourceRelay.getString(context, stringID, stringID)
            } else if (description == null) {
                description = ""
            }

            val otherData = setting.otherData
            // An "importance" entry in otherData must be an integer string, e.g. "4" for
            // IMPORTANCE_HIGH.
            var importance = NotificationManager.IMPORTANCE_DEFAULT
            if (otherData?.get("importance") != null) {
                val importanceStr = otherData["importance"]
                importance = importanceStr!!.toInt()
            }

            // setting.id becomes the channel id that incoming notifications name in channelId.
            // DEFAULT_CHANNEL_ID is used when they name none.
            val channel = NotificationChannel(
                setting.id,
                name,
                importance
            )
            channel.description = description
            // Creating a channel whose id already exists does not throw, so this can run on every
            // enable.
            notificationManager.createNotificationChannel(channel)
        }
    }
}
