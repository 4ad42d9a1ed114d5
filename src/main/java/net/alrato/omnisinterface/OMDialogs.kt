/*
 * Builds the library's alert dialogs and a loading overlay. The message helpers wrap
 * AlertDialog.Builder and fetch their OK and Cancel labels through ResourceRelay by name, with a
 * default text. showLoadingOverlay adds a tagged LinearLayout to a ConstraintLayout and pins it
 * over the container view with a ConstraintSet. removeLoadingOverlay finds it again by the same
 * tag, so the tag built from the container id is the only link between the two calls, and each
 * container has at most one overlay.
 */
package net.alrato.omnisinterface

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

/**
 * Native dialogs and the loading overlay shown over the web container.
 */
object OMDialogs {

    /**
     * A dialog button: its id is what showDialog reports back when it is pressed.
     */
    class DialogButton(val id: Int, val type: Type, val text: String, val action: (() -> Unit)? = null) {
        /**
         * Picks which of the dialog's three button slots the button takes.
         */
        enum class Type { POSITIVE, NEGATIVE, NEUTRAL }
    }

    fun showOKMessage(context: Context, message: String?, title: String?, onOK: (() -> Unit)? = null) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(ResourceRelay.getString(context, "ok", "OK")) { _, _ -> onOK?.invoke() }
            .show()
    }

    /**
     * Title and message are string resource ids. The Yes and No labels come from the platform's
     * resources, so they follow the system language. When onNo is null, No just closes the dialog.
     */
    fun showYesNoMessage(context: Context, messageID: Int, titleID: Int, onYes: () -> Unit, onNo: (() -> Unit)? = null) {
        AlertDialog.Builder(context)
            .setTitle(titleID)
            .setMessage(messageID)
            .setPositiveButton(android.R.string.yes) { _, _ -> onYes() }
            .setNegativeButton(android.R.string.no) { _, _ -> onNo?.invoke() }
            .show()
    }

    /**
     * Title and message are the names of string resources.
     */
    fun showLocalisedMessage(context: Context, titleName: String, messageName: String) {
        // showOKMessage takes the message before the title, so the two resolved strings are passed
        // in that order here.
        showOKMessage(context, ResourceRelay.getString(context, messageName), ResourceRelay.getString(context, titleName))
    }

    /**
     * Shows a dialog with up to one button of each type; pressing one runs its action and then onPressed with its id.
     */
    fun showDialog(context: Context, message: String?, title: String?, vararg buttons: DialogButton, onPressed: ((Int) -> Unit)? = null) {
        // The dialog can't be cancelled, so back or a tap outside can't close it; it closes only
        // through a button, which also calls onPressed.
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
        // The builder keeps one button per slot, so a later button of the same type replaces an
        // earlier one.
        for (button in buttons) {
            // Each listener captures its own button, so its action runs first and onPressed then
            // gets that button's id; for example, DialogButton(2, NEGATIVE, "No") reports 2.
            val listener = DialogInterface.OnClickListener { _, _ -> button.action?.invoke(); onPressed?.invoke(button.id) }
            when (button.type) {
                DialogButton.Type.POSITIVE -> builder.setPositiveButton(button.text, listener)
                DialogButton.Type.NEGATIVE -> builder.setNegativeButton(button.text, listener)
                DialogButton.Type.NEUTRAL -> builder.setNeutralButton(button.text, listener)
            }
        }
        builder.show()
    }

    /**
     * Both show and remove build this tag; for example, container id 42 gives
     * "OMLoadingOverlay42".
     */
    private fun overlayTag(containerID: Int) = "OMLoadingOverlay$containerID"

    /**
     * Covers the view containerID inside parent with a progress spinner and message. When onCancel is given, a cancel
     * button appears after delay ms; pressing it runs onCancel, and the overlay is removed unless it returns true.
     */
    fun showLoadingOverlay(
        activity: Activity,
        containerID: Int,
        parent: ConstraintLayout?,
        message: String,
        delay: Long = 0,
        onCancel: (() -> Boolean)? = null
    ) {
        // A null parent means there is nothing to cover. If an overlay for this container is
        // already there, the call is ignored rather than stacking a second one, so the existing
        // message and onCancel stay.
        if (parent == null || parent.findViewWithTag<LinearLayout>(overlayTag(containerID)) != null) return
        val overlay = LinearLayout(activity).apply {
            // ConstraintSet addresses views by id, so the overlay needs one before it can be
            // connected.
            id = View.generateViewId()
            tag = overlayTag(containerID)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Alpha 200 out of 255 gives a mostly opaque white veil through which the content
            // stays faintly visible.
            setBackgroundColor(Color.argb(200, 255, 255, 255))
            // Because the overlay is clickable it takes the touches, so the views underneath can't
            // be used.
            isClickable = true
            addView(ProgressBar(activity))
            addView(TextView(activity).apply { text = message; setTextColor(Color.BLACK) })
        }
        if (onCancel != null) {
            val cancel = Button(activity).apply {
                text = ResourceRelay.getString(activity, "cancel", "Cancel")
                // The button starts hidden so it can't be pressed at once; the delayed post below
                // makes it visible.
                visibility = View.GONE
                // The parent and container id captured here are the ones the overlay was added
                // with, so this removes the right overlay.
                setOnClickListener { if (!onCancel()) removeLoadingOverlay(containerID, parent) }
            }
            overlay.addView(cancel)
            // The delay counts from this call; with the default 0 the button shows on the next
            // pass of the main loop.
            Handler(Looper.getMainLooper()).postDelayed({ cancel.visibility = View.VISIBLE }, delay)
        }
        // In a ConstraintLayout, a size of 0 by 0 means match constraints, so the overlay takes
        // the container's bounds from the four connections below.
        parent.addView(overlay, ConstraintLayout.LayoutParams(0, 0))
        ConstraintSet().apply {
            // clone copies the constraints of every current child, the new overlay included, so
            // applyTo keeps the existing layout and only adds these links.
            clone(parent)
            connect(overlay.id, ConstraintSet.TOP, containerID, ConstraintSet.TOP)
            connect(overlay.id, ConstraintSet.BOTTOM, containerID, ConstraintSet.BOTTOM)
            connect(overlay.id, ConstraintSet.START, containerID, ConstraintSet.START)
            connect(overlay.id, ConstraintSet.END, containerID, ConstraintSet.END)
            applyTo(parent)
        }
    }

    fun removeLoadingOverlay(containerID: Int, parent: ViewGroup?) {
        // This does nothing when parent is null or no overlay for this container is showing.
        parent?.findViewWithTag<LinearLayout>(overlayTag(containerID))?.let { parent.removeView(it) }
    }
}
