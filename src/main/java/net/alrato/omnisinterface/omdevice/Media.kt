/*
 * Plays a sound from the app's raw resources and runs one-shot vibrations, holding one MediaPlayer
 * and one Vibrator between calls. Each playSound call resets and releases the held player before
 * creating a new one.
 */
package net.alrato.omnisinterface.omdevice

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import net.alrato.omnisinterface.ResourceRelay

internal object Media {

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    fun playSound(fileName: String, context: Context) {
        mediaPlayer?.let {
            it.reset()
            it.release()
        }

        val resId = ResourceRelay.getID(context, fileName, "raw")
        // Looks up the numeric ID of the raw resource named fileName and builds an
        // android.resource URI from the package name and that ID.
        val uri = Uri.parse("android.resource://${context.packageName}/$resId")

        try {
            mediaPlayer = MediaPlayer.create(context, uri)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // MediaPlayer.create returns null when the resource cannot be prepared, so the error is
        // logged instead of starting playback.
        mediaPlayer?.start() ?: Log.e("OMNIS_INTERFACE", "Unable to load sound file '$fileName'")
    }

    fun vibrate(context: Context, time: Int) {
        // The Vibrator is fetched once and cached; the safe cast leaves it null if the service is
        // not a Vibrator, and both vibrate calls then do nothing.
        if (vibrator == null) vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

        // VibrationEffect exists only from API 26, so older devices use the plain
        // duration-in-milliseconds overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator?.vibrate(VibrationEffect.createOneShot(time.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
        else
            vibrator?.vibrate(time.toLong())
    }
}
