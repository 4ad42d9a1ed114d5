/*
 * Attaches the Omnis chrome and web view clients and a JSBridge to an OMWebContainer's WebView,
 * and loads URLs with extra query parameters. Construction registers this controller as the
 * container's delegate, so container size changes reach the bridge through
 * webContainerSizeChanged.
 */
package net.alrato.omnisinterface

import java.net.URL
import java.net.URLEncoder

import net.alrato.omnisinterface.webview.OMWebContainer
import net.alrato.omnisinterface.webview.OMWebContainerDelegate
import net.alrato.omnisinterface.webview.OmnisChromeClient
import net.alrato.omnisinterface.webview.OmnisWebviewClient

class OMWebController(webContainer: OMWebContainer, omnisInterface: OmnisInterface) :
    OMSubAPI(omnisInterface), OMWebContainerDelegate {
    private val containerView =  webContainer
    private val chromeClient = OmnisChromeClient(omnisInterface, webContainer)
    private val webviewClient = OmnisWebviewClient(omnisInterface)


    val jsBridge = JSBridge(omnisInterface, webContainer)


    init {
        containerView.setDelegate(this)
        containerView.webView.webChromeClient = chromeClient
        containerView.webView.webViewClient = webviewClient
    }

    fun loadURL(url: URL, withParams: Map<String, String>? = null) {
        val urlString = url.withQueryParams(withParams).toString()
        containerView.webView.loadUrl(urlString)
    }


    fun URL.withQueryParams(params: Map<String, String>?): URL {
        if (params != null){
            // Added to the URL's own query, before its fragment.
            val paramQuery = params.mapTo(mutableListOf()) { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }.joinToString(separator = "&", prefix = if (query == null) "?" else "&")
            println(paramQuery)
            return URL(toString().substringBefore('#') + paramQuery + (ref?.let { "#$it" } ?: ""))
        }

        return this
    }

    override fun webContainerSizeChanged(newWidth: Int, newHeight: Int) {
        jsBridge.webviewSizeChanged(newWidth, newHeight)
    }
}
