/*
 * A base fragment that hides the system bars and the action bar when the immersive setting is on
 * and the activity is not in multi-window mode. checkImmersiveMode decides between enabling and
 * disabling, and it runs again on every configuration change. While immersive mode is on, an
 * insets listener watches for the bars to come back. When they do, it adds a clickable overlay
 * pinned to the main layout, and the first touch on that overlay hides the bars again and removes
 * it. mShowingImmersiveOverlay links these steps. Every path needs an attached view and a
 * MainActivity host.
 */
package net.alrato.android.ui.main

import android.content.res.Configuration
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment

import net.alrato.android.MainActivity
import net.alrato.android.R
import net.alrato.android.settings.OMSettings

abstract class OMImmersiveFragment : Fragment() {
    /**
     * This holds the setting's value. Immersive behaviour also needs mInMultiWindowMode to be
     * false, as isImmersive shows.
     */
    private var mImmersive: Boolean = false
    private var mInMultiWindowMode: Boolean = false
    /**
     * The generated ID of the most recently added overlay. removeImmersiveOverlay uses it to find
     * that overlay again.
     */
    private var mOverlayID: Int = 0
    /**
     * This is true from addImmersiveOverlay until removeImmersiveOverlay. hideSystemUI acts only
     * while it is true (unless forced), and showSystemUI acts only while it is false.
     */
    private var mShowingImmersiveOverlay: Boolean = false

    fun checkImmersiveMode() {
        // A missing setting counts as off.
        mImmersive = OMSettings.getSettingBool(OMSettings.IDs.IMMERSIVE_MODE) ?: false

        // isInMultiWindowMode exists only from API 24. Earlier devices are treated as never being
        // in multi-window mode.
        mInMultiWindowMode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) this@OMImmersiveFragment.activity?.isInMultiWindowMode
                ?: false
            else false
        if (isImmersive())
            enableImmersiveMode()
        else
            disableImmersiveMode()
    }

    private fun enableImmersiveMode() {
        mImmersive = true
        if (isImmersive()) {
            // This is forced because no overlay is showing yet, and the mShowingImmersiveOverlay
            // guard would otherwise skip the hide.
            hideSystemUI(true)
            // When the system bars come back, show the UI with a tap-to-hide overlay.
            ViewCompat.setOnApplyWindowInsetsListener(this.requireView()) { _, insets ->
                if (insets.isVisible(WindowInsetsCompat.Type.statusBars())) {
                    showSystemUI()
                }
                // Returning CONSUMED stops the insets from being passed on to this view's
                // children.
                WindowInsetsCompat.CONSUMED
            }
        }
    }

    private fun disableImmersiveMode() {
        mImmersive = false
        removeImmersiveOverlay()
        // The decor fits the system windows again, so content is laid out inside the bars instead
        // of behind them.
        WindowCompat.setDecorFitsSystemWindows(requireActivity().window, true)
        // Bars hidden while immersive come back.
        (requireActivity() as MainActivity).supportActionBar?.show()
        WindowInsetsControllerCompat(requireActivity().window, requireView()).show(WindowInsetsCompat.Type.systemBars())
        ViewCompat.setOnApplyWindowInsetsListener(requireView()) { v, insets ->
            ViewCompat.onApplyWindowInsets(v, insets)
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun addImmersiveOverlay() {
        // Nothing happens when the view is gone or it has no R.id.main ConstraintLayout. In that
        // case the flag stays false.
        view?.findViewById<ConstraintLayout>(R.id.main)?.apply {
            val overlay = View(this@OMImmersiveFragment.context)
            mOverlayID = ViewCompat.generateViewId()
            overlay.id = mOverlayID
            // The overlay is clickable so that touches land on it rather than on the views
            // underneath.
            overlay.isClickable = true
            addView(overlay)
            val constraints = ConstraintSet()
            // Each of the four connections pins one edge of the overlay to the matching edge of
            // the parent layout.
            constraints.connect(
                mOverlayID,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )
            constraints.connect(
                mOverlayID,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            constraints.connect(
                mOverlayID,
                ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT
            )
            constraints.connect(
                mOverlayID,
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT
            )
            constraints.applyTo(this)

            // The flag is set before the bars are shown, so the next hideSystemUI call passes its
            // guard without force.
            mShowingImmersiveOverlay = true
            val gestureDetector =
                GestureDetector(this@OMImmersiveFragment.activity,
                    object : GestureDetector.SimpleOnGestureListener() {
                        override fun onDown(e: MotionEvent): Boolean {
                            // hideSystemUI also removes this overlay, so one touch both hides the
                            // bars and clears the overlay.
                            hideSystemUI()
                            return super.onSingleTapUp(e)
                        }
                    })
            overlay.setOnTouchListener { _, event ->
                return@setOnTouchListener gestureDetector.onTouchEvent(event)
            }
        }
    }

    private fun removeImmersiveOverlay() {
        view?.findViewById<ConstraintLayout>(R.id.main)?.apply {
            this.findViewById<View>(mOverlayID)?.apply {
                // Inside the inner apply, removeView resolves to the ConstraintLayout's method,
                // which removes the found overlay from it.
                removeView(this)
            }
            // The flag is cleared whenever the main layout exists, even if no view with mOverlayID
            // was found.
            mShowingImmersiveOverlay = false
        }
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUI(force: Boolean = false) {
        if (mShowingImmersiveOverlay || force) {
            val window = requireActivity().window
            // With false, content draws into the areas the bars used.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, requireView()).let { controller ->
                controller.hide(WindowInsetsCompat.Type.systemBars())
                // With this behaviour a touch brings the bars back. The insets listener then sees
                // the status bars and calls showSystemUI.
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH
                (requireActivity() as MainActivity).supportActionBar?.hide()
                removeImmersiveOverlay()
            }
        }
    }

    private fun showSystemUI() {
        // Insets can arrive many times while the bars are visible. This guard stops a second
        // overlay from being added on top of the first.
        if (!mShowingImmersiveOverlay) {
            (requireActivity() as MainActivity).supportActionBar?.show()
            addImmersiveOverlay()
            WindowInsetsControllerCompat(requireActivity().window, requireView())
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }


    private fun isImmersive(): Boolean {
        // Multi-window mode overrides the setting, so a split screen always shows the bars.
        return mImmersive && !mInMultiWindowMode
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mInMultiWindowMode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) this@OMImmersiveFragment.activity?.isInMultiWindowMode
                ?: false
            else false
        // This rereads both the setting and the window mode, so a setting changed elsewhere also
        // takes effect on rotation or resize.
        checkImmersiveMode()
    }
}
