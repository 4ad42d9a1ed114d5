/*
 * Runs offline mode against a StubServer on a free port. Each test starts MainActivity in offline
 * mode pointed at that server, answers the update dialog, and waits until the loading overlay
 * leaves the main view. It then checks the server's SCAF request log, the files written under
 * filesDir/offlinemode, the URL loaded into the web view and the SCAF failures logged under
 * OMNIS_INTERFACE. The server is started before and stopped after every test, so each test begins
 * with an empty log.
 */
package net.alrato.android

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import java.io.File
import java.net.URI
import java.net.URL

import net.alrato.android.settings.SettingsActivity
import net.alrato.stubs.StubServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private lateinit var server: StubServer
    /**
     * Read afresh on each use from the harness's application.
     */
    private val offlineDir get() = File(AppHarness.app.filesDir, "offlinemode")

    @Before
    fun startServer() {
        // Port 0 lets the server take any free port, and its url() is then passed as WebServerURL.
        server = StubServer.start(0)
    }

    @After
    fun stopServer() = server.stop()

    private fun startOffline(vararg settings: Pair<String, Any?>): MainActivity {
        // The caller's settings come last, so they can override the two given here.
        AppHarness.settings("WebServerURL" to server.url(), "StartInOfflineMode" to true, *settings)
        return AppHarness.start()
    }

    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        AppHarness.idle()
    }

    private fun loaded(activity: MainActivity): String? = shadowOf(AppHarness.webView(activity)).lastLoadedUrl

    private fun updating(activity: MainActivity): Boolean =
        activity.findViewById<View>(R.id.main).findViewWithTag<View>("OMLoadingOverlay${R.id.omweb_container}") != null

    private fun scafErrors() =
        ShadowLog.getLogsForTag("OMNIS_INTERFACE").map { it.msg }.filter { it.startsWith("SCAF update failed") }

    @Test
    fun updateNeededYesDownloadsBothScafsAndLoadsTheOfflineForm() {
        val activity = startOffline()
        assertEquals("Update needed", AppHarness.dialog()?.first)
        press(DialogInterface.BUTTON_POSITIVE)
        AppHarness.waitFor { !updating(activity) }

        // Each entry reads "command -> status". A first update asks for the app SCAF named demoapp
        // and for the Omnis SCAF, with no version.
        assertEquals(listOf("checkappscaf,demoapp -> 200", "checkomnisscaf -> 200"), server.scafs.log)
        val html = File(offlineDir, "html1")
        // The form is loaded as a file URL from the first html folder, html1.
        assertEquals(File(html, "jsmain.htm"), File(URI(loaded(activity))))
        assertTrue(File(html, "scripts/client.js").readText().contains("omnisclass"))
        // The written form page carries the class, the library, a server-URL placeholder and the
        // device sizes taken from the SCAF.
        assertTrue(File(html, "jsmain.htm").readText().contains("data-omnisclass=\"jsMain\" data-omnislibrary=\"demoapp\" " +
            "data-webserverurl=\"_PS_\" data-dss=\"P320x480,L480x320\""))
    }

    @Test
    fun aTappedNotificationsPayloadReachesTheOfflineForm() {
        AppHarness.settings("WebServerURL" to server.url(), "StartInOfflineMode" to true)
        val activity = AppHarness.start(Intent(AppHarness.app, MainActivity::class.java)
            .putExtra("_OMNIS_NOTIFICATION_", "1").putExtra("visit", "42"))
        press(DialogInterface.BUTTON_POSITIVE)
        AppHarness.waitFor { !updating(activity) }
        // The payload reaches the offline form as its query string, visit=42.
        assertEquals("visit=42", URL(loaded(activity)).query)
    }

    @Test
    fun updateNeededNoLoadsNothing() {
        val activity = startOffline()
        // The neutral button declines the update, so no overlay is shown and the web view stays
        // empty.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(updating(activity))
        assertNull(loaded(activity))
    }

    @Test
    fun updateAppFetchesOnlyWhatIsNewer() {
        val activity = startOffline()
        press(DialogInterface.BUTTON_POSITIVE)
        AppHarness.waitFor { !updating(activity) }
        // Publishing a new jsMain makes the app SCAF newer than the downloaded one. The log is
        // cleared so only the second update's requests count.
        server.scafs.publishApp("demoapp", "jsMain", "{\"name\":\"jsMain\",\"objects\":[]}")
        server.scafs.log.clear()

        shadowOf(activity).clickMenuItem(R.id.menuUpdateApp)
        AppHarness.waitFor { !updating(activity) }
        // The second update sends the held version, 1, for each SCAF. The app SCAF answers 200
        // with new content, the Omnis SCAF answers 204 with nothing newer, and the new form lands
        // in html2.
        assertEquals(listOf("checkappscaf,demoapp,1 -> 200", "checkomnisscaf,1 -> 204"), server.scafs.log)
        assertTrue(File(offlineDir, "html2/jsmain.htm").exists())
        assertTrue(scafErrors().isEmpty())
    }

    @Test
    fun aFailingServerComesBackAsTheUpdatesErrors() {
        val activity = startOffline("AppSCAFName" to "nosuchapp")
        press(DialogInterface.BUTTON_POSITIVE)
        AppHarness.waitFor { !updating(activity) }
        // An unknown library fails only the app SCAF, carrying the server's 404 reason.
        assertEquals(listOf("SCAF update failed: nosuchapp (404 Unknown library: nosuchapp)"), scafErrors())

        server.stop()
        ShadowLog.clear()
        shadowOf(activity).clickMenuItem(R.id.menuUpdateApp)
        AppHarness.waitFor { !updating(activity) }
        // With the server stopped, both updates fail. Each name is cut between ": " and " (", so
        // "SCAF update failed: nosuchapp (404 Unknown library: nosuchapp)" gives "nosuchapp".
        assertEquals(listOf("nosuchapp", "Omnis Base"), scafErrors().map { it.substringAfter(": ").substringBefore(" (") })
    }

    @Test
    fun theIntegrityCheckRefusesTheAppScafWithItsDialog() {
        offlineDir.mkdirs()
        // The app SCAF is fetched directly and stored as demoapp.db before the start, so the app
        // finds it already in place and runs its integrity check on it.
        URL("${server.url()}/jsclient?__OmnisCmd=checkappscaf,demoapp").openStream()
            .use { input -> File(offlineDir, "demoapp.db").outputStream().use { input.copyTo(it) } }
        val activity = startOffline()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Error 4", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.idle()
        // Confirming the error dialog finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clearOfflineFilesButtonDeletesTheOfflineFiles() {
        // A nested folder means the clear action has to remove a non-empty tree.
        File(offlineDir, "html/scripts").mkdirs()
        AppHarness.settings()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val root = settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        // The Offline mode group opens the sub-page that carries the clear button.
        root.findPreference<Preference>("offlinemode_settings")!!.performClick()
        AppHarness.idle()

        settings.findViewById<Button>(R.id.omprefbutton).performClick()
        assertEquals("Clear offline files", AppHarness.dialog()?.first)
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(offlineDir.exists())
    }
}
