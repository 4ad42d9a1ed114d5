package net.alrato.android

import android.webkit.WebView
import net.alrato.omnisinterface.webview.OMWebContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsTheOnlineForm() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView: WebView = activity.findViewById<OMWebContainer>(R.id.omweb_container).webView
        assertEquals("http://localhost:8088/jschtml/main.htm", shadowOf(webView).lastLoadedUrl)
    }
}
