package net.alrato.omnisinterface

import android.webkit.WebView

/**
 * Implemented by the host app to observe page loading. Each method's return value decides whether
 * the default handling still runs.
 */
interface OMWebNavigationDelegate{
    /** return false to cancel the default loading state behaviour */
    fun omnisBeginLoading(webview: WebView?, url: String?) : Boolean
    /** return false to cancel the default loading state behaviour */
    fun omnisLoadingComplete(webview: WebView?, url: String?) : Boolean
    /** return false to cancel the default loading progress behaviour */
    fun omnisLoadingProgress(webview: WebView?, progress: Int) : Boolean
    /** return false to cancel the default loading error behaviour */
    fun omnisLoadingFailed(webview: WebView?, url: String?, error: String?) : Boolean
}
