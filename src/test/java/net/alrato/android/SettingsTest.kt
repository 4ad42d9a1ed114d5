/*
 * Exercises the settings screen the way a user reaches it: MainActivity's menu starts
 * SettingsActivity for a result, and the test builds that activity from the started intent.
 * Preferences are edited through their dialogs, and the test leaves with Back. leave() hands the
 * result back to MainActivity, whose changedSettings and changedGroups extras decide what it
 * reinitialises. The lateinit fields are set by open() and must be filled before any other helper
 * runs. page() always returns the fragment currently in the container, so it follows sub-page
 * changes and recreation.
 */
package net.alrato.android

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference

import java.io.File

import net.alrato.android.settings.OMPrefsFragment
import net.alrato.android.settings.OMSettings
import net.alrato.android.settings.SettingsActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var main: MainActivity
    private lateinit var started: Intent
    private lateinit var screen: SettingsActivity
    private lateinit var controller: ActivityController<SettingsActivity>

    /** Opens the settings screen from the app's menu. */
    private fun open() {
        main = AppHarness.start()
        shadowOf(main).clickMenuItem(R.id.menuSettings)
        // The settings screen is started for a result, and its intent is kept so the result can be
        // routed back as the same request.
        started = shadowOf(main).nextStartedActivityForResult.intent
        // The controller is kept so a test can recreate the activity.
        controller = Robolectric.buildActivity(SettingsActivity::class.java, started).setup()
        screen = controller.get()
        AppHarness.idle()
    }

    private fun page() =
        screen.supportFragmentManager.findFragmentById(R.id.omnis_settings_fragment_container) as OMPrefsFragment

    private fun click(key: String) {
        page().findPreference<Preference>(key)!!.performClick()
        AppHarness.idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun edit(key: String, text: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
        click(key)
        // The edit dialog's text field is filled before the chosen button is pressed.
        dialog().findViewById<EditText>(R.id.setting_edit_dialog_edit)!!.setText(text)
        dialog().getButton(button).performClick()
        AppHarness.idle()
    }

    /** Leaves the screen with Back and hands its result to MainActivity, as Android does. */
    private fun leave(): Intent {
        screen.onBackPressed()
        val result = shadowOf(screen).resultIntent
        // The result is passed to MainActivity by hand, along with the original request.
        shadowOf(main).receiveResult(started, shadowOf(screen).resultCode, result)
        AppHarness.idle()
        return result
    }

    /**
     * All stored values. The whole map is compared, so any unexpected extra write would fail a
     * test.
     */
    private fun stored() = AppHarness.app.getSharedPreferences("OMNIS_SETTINGS", 0).all

    private fun title() = screen.supportActionBar!!.title.toString()

    @Test
    fun theScreenShowsEveryExposedSettingAndKeepsEachKindOfEdit() {
        open()
        // Every setting flagged exposed must have a preference under its own key.
        val exposed = OMSettings.getAllSettingValues().keys.filter { OMSettings.getSetting(it)!!.exposed }
        assertTrue(exposed.size > 15)
        exposed.forEach { assertNotNull(it, page().findPreference(it)) }
        // Notification channels are not listed as settings.
        assertNull(page().findPreference("channel_default"))

        edit("OnlineForm", "/jschtml/other.htm")
        click("UseLocalTime")
        click("PushNotificationGroupMask")
        // Picking list position 3 stores the number 3 as the mask.
        dialog().listView.performItemClick(null, 3, 3L)
        AppHarness.idle()
        click("offlinemode_settings")
        assertEquals("Offline mode", title())
        edit("AppSCAFName", "otherapp")
        // Home returns from the Offline mode sub-page to the root page instead of leaving the
        // screen.
        shadowOf(screen).clickMenuItem(android.R.id.home)
        AppHarness.idle()
        assertEquals("Settings", title())
        assertNotNull(page().findPreference("server_settings"))

        val changed = mapOf("OnlineForm" to "/jschtml/other.htm", "UseLocalTime" to true,
            "PushNotificationGroupMask" to 3, "AppSCAFName" to "otherapp")
        assertEquals(changed, stored())
        // Reloading from storage gives back the same values, which shows they were written out and
        // not only held in memory.
        OMSettings.loadSettings(AppHarness.app)
        assertEquals(changed, OMSettings.getAllSettingValues().filterKeys { it in changed })

        // A change in the offline group re-inits offline mode: its form page is written anew for the new SCAF.
        leave()
        val form = File(AppHarness.app.filesDir, "offlinemode/html/jsmain.htm")
        assertTrue(form.readText().contains("data-omnislibrary=\"otherapp"))
    }

    @Test
    fun anEmptyEditStoresEmptyTextAndACancelledDialogKeepsTheValue() {
        open()
        // The negative button cancels, so the URL keeps its default and is not reported as
        // changed.
        edit("WebServerURL", "http://localhost:9009", DialogInterface.BUTTON_NEGATIVE)
        edit("OnlineForm", "")
        assertEquals(mapOf("OnlineForm" to ""), stored())
        assertEquals("http://localhost:8088", OMSettings.getSettingString("WebServerURL"))
        // Only the empty edit counts as a change.
        assertEquals(listOf("OnlineForm"), leave().getStringArrayExtra("changedSettings")!!.toList())
    }

    @Test
    fun leavingReturnsTheChangesAndMainViewModelReinitsWhatTheyName() {
        open()
        val form = File(AppHarness.app.filesDir, "offlinemode/html/jsmain.htm")
        // The form page is deleted so that its reappearance shows the reinit ran.
        assertTrue(form.delete())
        edit("WebServerURL", "http://localhost:9002")
        edit("LocalDBName", "other.db")
        click("DebugWebview")

        val result = leave()
        assertEquals(setOf("WebServerURL", "LocalDBName", "DebugWebview"),
            result.getStringArrayExtra("changedSettings")!!.toSet())
        // Three changed settings fall into two groups.
        assertEquals(setOf("server_settings", "app_settings"), result.getStringArrayExtra("changedGroups")!!.toSet())
        assertTrue(form.exists())
        // The debug flag reaches the page's bridge as the string "true".
        assertEquals("true", AppHarness.bridge(main).getSetting("DEBUG_WEBVIEW"))
        val db = File(AppHarness.app.filesDir, "offline/other.db")
        val until = System.currentTimeMillis() + 5000
        // The database may appear only after leave returns, so the file is polled every 20 ms for
        // up to 5 s.
        while (!db.exists() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(db.exists())
    }

    @Test
    fun aRecreatedScreenKeepsItsPageAndTheChangesMadeBefore() {
        open()
        edit("OnlineForm", "/jschtml/other.htm")
        click("offlinemode_settings")
        // Recreation must keep both the open sub-page and the earlier edit.
        screen = controller.recreate().get()
        AppHarness.idle()
        assertEquals("Offline mode", title())
        assertNotNull(page().findPreference("AppSCAFName"))
        assertNull(page().findPreference("server_settings"))
        shadowOf(screen).clickMenuItem(android.R.id.home)
        AppHarness.idle()
        assertEquals("Settings", title())
        assertEquals(listOf("OnlineForm"), leave().getStringArrayExtra("changedSettings")!!.toList())
    }

    @Test
    fun aListValueOutsideItsOptionsAndANewNumericSettingAreKept() {
        AppHarness.settings("PushNotificationGroupMask" to 7)
        // RetryCount is stored straight through OMSettings before the screen opens.
        OMSettings.setSetting("RetryCount", 5, AppHarness.app)
        open()
        // 7 matches none of the list's options, so the summary shows null instead of a label, and
        // the value is left as it is.
        assertEquals("Groups: null", page().findPreference<Preference>("PushNotificationGroupMask")!!.summary.toString())
        // Opening the screen rewrites neither value.
        assertEquals(mapOf("RetryCount" to 5, "PushNotificationGroupMask" to 7), stored())
    }
}
