/*
 * Creates one WebView with scripting, DOM storage, databases, geolocation and file access switched
 * on, and makes it fill the frame. Each size change is reported to the delegate after the frame's
 * own handling.
 */
package net.alrato.omnisinterface.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * The view holding the WebView that shows the forms. It tells its delegate when its size changes.
 */
@SuppressLint("SetJavaScriptEnabled")
class OMWebContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val webView: WebView = WebView(context)
    /**
     * Null until setDelegate is called; size changes before then go unreported.
     */
    private var mDelegate: OMWebContainerDelegate? = null

    init {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Offline forms are loaded from local files, with scripts beside them.
            allowFileAccess = true
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = true
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = true
            setGeolocationEnabled(true)
        }
        // MATCH_PARENT both ways makes the WebView take the container's size, so the size reported
        // is the WebView's size too.
        addView(webView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setDelegate(delegate: OMWebContainerDelegate?) {
        mDelegate = delegate
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mDelegate?.webContainerSizeChanged(w, h)
    }
}
