/*
 * Drives MainActivity under Robolectric through its app-bar menu, the About and Credits pages,
 * immersive mode and the soft keyboard. AppHarness writes the settings and starts the app, then
 * reads back the menu titles, the web view's loads and its scripts. Each test passes its own
 * settings to AppHarness.settings just before AppHarness.start, so the menu a test sees depends
 * only on those flags.
 */
package net.alrato.android

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import net.alrato.android.about.About
import net.alrato.android.about.CreditsActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Test
    fun menuItemsFollowTheMenuSettings() {
        // With About, Settings and Offline switched off, only the two items that no setting
        // governs remain: Reload and Credits.
        AppHarness.settings("MenuIncludeAbout" to false, "MenuIncludeSettings" to false, "MenuIncludeOffline" to false)
        assertEquals(listOf("Reload", "Credits"), AppHarness.visibleMenuItems(AppHarness.start()))
    }

    @Test
    fun updateAppShowsOfflineOnlyAndTogglingOnlineModeStoresItAndReloads() {
        AppHarness.settings("StartInOfflineMode" to true)
        val main = AppHarness.start()
        // An offline start adds Online mode and Update app, and no URL has been loaded into the
        // web view yet.
        assertEquals(listOf("Reload", "Online mode", "Update app", "About", "Settings"), AppHarness.visibleMenuItems(main))
        assertNull(shadowOf(AppHarness.webView(main)).lastLoadedUrl)

        // The item is fired through the toolbar's own menu, the same path a tap takes. The idle
        // step then lets the stored preference and the reload go through.
        main.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.performIdentifierAction(R.id.menuOnlineMode, 0)
        AppHarness.idle()
        assertEquals(false, AppHarness.app.getSharedPreferences("OMNIS_SETTINGS", 0).all["StartInOfflineMode"])
        // Toggling writes false under StartInOfflineMode and loads the online form from the
        // default server.
        assertEquals("http://localhost:8088/jschtml/main.htm", shadowOf(AppHarness.webView(main)).lastLoadedUrl)
        // The menu is only rebuilt after invalidation. Once it is rebuilt, Update app is gone
        // because it shows only in offline mode.
        main.invalidateOptionsMenu()
        assertEquals(listOf("Reload", "Online mode", "About", "Settings"), AppHarness.visibleMenuItems(main))
    }

    @Test
    fun aboutAndCreditsOpenTheirPages() {
        val main = AppHarness.start()
        // Each pair maps a menu item to the page it must start, and the page is then built from
        // the very intent the menu sent.
        for ((item, page) in listOf(R.id.menuAbout to About::class.java, R.id.menuCredits to CreditsActivity::class.java)) {
            shadowOf(main).clickMenuItem(item)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(page.name, intent.component!!.className)
            val activity = Robolectric.buildActivity(page, intent).setup().get()
            val title = activity.supportActionBar!!.title.toString()
            val loaded = shadowOf(activity.findViewById<WebView>(R.id.webviewAbout)).lastLoadDataWithBaseURL
            // The page's web view content must carry the action-bar title as an h2 heading, which
            // ties the title to the HTML it loaded.
            assertTrue(loaded.data.contains("<h2>$title</h2>"))
        }
    }

    @Test
    fun immersiveModeHidesTheBarsAndATouchAfterTheyShowHidesThemAgain() {
        AppHarness.settings("ImmersiveMode" to true)
        val main = AppHarness.start()
        val bar = main.supportActionBar!!
        assertFalse(bar.isShowing)

        val root = main.findViewById<ViewGroup>(R.id.main)
        val children = root.childCount
        // Insets with the status bars visible make the app show the action bar and append a touch
        // overlay as the last child, at index children.
        ViewCompat.dispatchApplyWindowInsets(root,
            WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.statusBars(), true).build())
        assertTrue(bar.isShowing)
        val overlay = root.getChildAt(children)
        val now = SystemClock.uptimeMillis()
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // One down event on the overlay hides the bars again, and the overlay removes itself,
        // which brings the child count back.
        assertFalse(bar.isShowing)
        assertEquals(children, root.childCount)

        // Multi-window mode ends immersive mode: the bars come back.
        shadowOf(main).setInMultiWindowMode(true)
        main.onConfigurationChanged(main.resources.configuration)
        assertTrue(bar.isShowing)
    }

    @Test
    fun theSoftKeyboardScrollsTheFocusedElementIntoView() {
        val main = AppHarness.start()
        val container = main.findViewById<View>(R.id.container)
        // Shrinking the container's height to 50 px is the resize the soft keyboard causes. After
        // layout, the page gets a script that scrolls the focused element into view 300 ms later.
        container.layoutParams.height = 50
        container.requestLayout()
        AppHarness.idle()
        assertEquals("setTimeout( () => { if (document.activeElement) document.activeElement.scrollIntoView(); }, 300);",
            AppHarness.lastScript(main))
    }
}
