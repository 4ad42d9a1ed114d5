/*
 * Starts the app: on a fresh launch it puts a new MainFragment into the container view. It
 * forwards every activity result to IntentHelper and every permission result to OMPermissions, so
 * that requests made through those helpers get their answers.
 */
package net.alrato.android

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import net.alrato.android.ui.main.MainFragment
import net.alrato.omnisinterface.IntentHelper
import net.alrato.omnisinterface.omdevice.OMPermissions

/**
 * The app's start: hosts MainFragment and hands activity and permission results on to the library.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        // This runs only on a first start. After a recreation the fragment manager restores the
        // fragment itself, and replacing it again would throw that restored state away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MainFragment.newInstance())
                .commitNow()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on unfiltered, whatever its request code.
        IntentHelper.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The callbacks given to OMPermissions.checkAndRequestPermissions are kept until this
        // forwarding arrives. Without it they would never run.
        OMPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
