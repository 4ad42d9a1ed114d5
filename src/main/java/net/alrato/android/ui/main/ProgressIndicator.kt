/*
 * Shows the activity's R.id.progressBar whenever progress is set and hides it with GONE once
 * progress reaches 100.
 */
package net.alrato.android.ui.main

import android.view.View
import android.widget.ProgressBar

import androidx.fragment.app.FragmentActivity

import net.alrato.android.R

class ProgressIndicator(activity: FragmentActivity) {
    private val progBar: ProgressBar = activity.findViewById(R.id.progressBar)

    fun updateProgress(amount: Int) {
        if (this.progBar.visibility != View.VISIBLE)
            this.progBar.visibility = View.VISIBLE
        this.progBar.progress = amount
        // Only exactly 100 hides the bar; a value of 101 leaves it visible.
        if (amount == 100)
            hideProgress()
    }

    fun hideProgress() {
        this.progBar.visibility = View.GONE
    }
}
