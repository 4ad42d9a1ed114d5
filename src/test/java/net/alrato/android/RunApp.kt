/*
 * Runs as a JUnit test, but is there to start the app by hand. The stub server listens on the
 * stub.port property or 8088, and after the start a summary of the resulting screen is printed.
 */
package net.alrato.android

import net.alrato.android.settings.OMSettings
import net.alrato.stubs.StubServer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start for a person (not one of the tests): runs the stub server, starts MainActivity under Robolectric
 * with the settings given as -D<SettingID>=<value>, and prints what the screen holds. See README.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val server = StubServer.start(Integer.getInteger("stub.port", 8088))
        // The settings table is loaded before the next step looks IDs up in it with getSetting.
        OMSettings.loadSettings(AppHarness.app)
        // Only system properties whose names are known setting IDs are kept, so JVM properties
        // such as java.version are ignored.
        val given = System.getProperties().stringPropertyNames().filter { OMSettings.getSetting(it) != null }
        AppHarness.settings(*given.map { it to System.getProperty(it) }.toTypedArray())
        val activity = AppHarness.start()
        println("Stub server:    ${server.url()}")
        // Each value is printed back through OMSettings, so it shows as the app reads it once
        // stored.
        println("Settings given: ${given.joinToString { "$it=${OMSettings.getSettingString(it)}" }}")
        println("Title:          ${activity.supportActionBar?.title}")
        println("Menu:           ${AppHarness.visibleMenuItems(activity).joinToString()}")
        println("Web container:  ${shadowOf(AppHarness.webView(activity)).lastLoadedUrl}")
        // Prints "none" when no dialog is open.
        println("Dialog:         ${AppHarness.dialog()?.let { "${it.first}: ${it.second}" } ?: "none"}")
        server.stop()
    }
}
