/*
 * Robolectric tests of how MainActivity starts its web view and shows loading. Settings are given
 * to AppHarness.settings before AppHarness.start creates the activity. The test takes the web
 * view's client from its Robolectric shadow and calls its callbacks (onPageStarted,
 * onReceivedError, onReceivedHttpError, onPageFinished) itself to step through a load. The
 * progress bar and the loading overlay must show from the page start until the page finishes or
 * its main frame fails. Errors on sub-resources must leave them showing.
 */
package net.alrato.android

import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import net.alrato.omnisinterface.webview.OMWebContainer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The overlay is found under R.id.main by a tag made of "OMLoadingOverlay" and the container's
     * id, so null means it was removed, not just hidden.
     */
    private fun overlay(activity: MainActivity): View? =
        activity.findViewById<View>(R.id.main).findViewWithTag("OMLoadingOverlay${R.id.omweb_container}")

    @Test
    fun startLoadsTheOnlineFormWithProgressAndOverlayUntilItCompletes() {
        AppHarness.settings("WebServerURL" to "http://localhost:9001", "OnlineForm" to "/jschtml/start.htm")
        val activity = AppHarness.start()
        val webView = AppHarness.webView(activity)
        val url = "http://localhost:9001/jschtml/start.htm"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, url, null)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertNotNull(overlay(activity))

        client.onPageFinished(webView, url)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertNull(overlay(activity))
    }

    /**
     * Only isForMainFrame is stubbed, since it alone tells a failed page from a failed resource of
     * the page.
     */
    private fun request(forMainFrame: Boolean): WebResourceRequest =
        mock(WebResourceRequest::class.java).also { `when`(it.isForMainFrame).thenReturn(forMainFrame) }

    @Test
    fun aFailedLoadRemovesProgressAndOverlay() {
        val activity = AppHarness.start()
        val webView = AppHarness.webView(activity)
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "http://localhost:8088/jschtml/main.htm", null)
        // A main-frame error with no onPageFinished afterwards must still end the progress and
        // remove the overlay.
        client.onReceivedError(webView, request(true), mock(WebResourceError::class.java))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertNull(overlay(activity))
    }

    @Test
    fun aFailedResourceOfThePageLeavesTheLoadToComplete() {
        val activity = AppHarness.start()
        val webView = AppHarness.webView(activity)
        val client = shadowOf(webView).webViewClient
        val url = "http://localhost:8088/jschtml/main.htm"
        client.onPageStarted(webView, url, null)
        // Both a 404 for an image and a failed resource come with forMainFrame false, so the load
        // stays in progress.
        client.onReceivedHttpError(webView, request(false), WebResourceResponse("image/png", null, 404, "Not Found", null, null))
        client.onReceivedError(webView, request(false), mock(WebResourceError::class.java))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertNotNull(overlay(activity))

        client.onPageFinished(webView, url)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertNull(overlay(activity))
    }

    @Test
    fun aMalformedUrlShowsBadUrl() {
        // With no scheme the URL is rejected: nothing is loaded and the first element of the
        // dialog pair is "Bad URL".
        AppHarness.settings("WebServerURL" to "localhost:8088")
        val activity = AppHarness.start()
        assertNull(shadowOf(AppHarness.webView(activity)).lastLoadedUrl)
        assertEquals("Bad URL", AppHarness.dialog()?.first)
    }

    @Test
    fun reloadLoadsTheFormAgain() {
        val activity = AppHarness.start()
        val webView = AppHarness.webView(activity)
        // Loading about:blank first means lastLoadedUrl can only equal the form URL again if the
        // reload item loads it.
        webView.loadUrl("about:blank")
        shadowOf(activity).clickMenuItem(R.id.reload)
        assertEquals("http://localhost:8088/jschtml/main.htm", shadowOf(webView).lastLoadedUrl)
    }
}
