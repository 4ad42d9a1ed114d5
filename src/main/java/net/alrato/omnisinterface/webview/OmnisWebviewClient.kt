package net.alrato.omnisinterface.webview

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.ref.WeakReference
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.SettingNames

/**
 * Webview Client, allows notification of progress and load errors
 */
class OmnisWebviewClient(omnisInterface: OmnisInterface) : WebViewClient() {
	/**
	 * Held weakly; uses tolerate a collected interface.
	 */
	private val mOmnisInterface = WeakReference(omnisInterface)
	private var noErrors = true
	private var loadingFinished = true
	private var redirect = false

	init {
		// Assumes the interface is alive at construction. The debugging flag applies to every
		// WebView in the process.
		val canDebug = mOmnisInterface.get()!!.settings.getSetting(SettingNames.DEBUG_WEBVIEW, false) == true
		WebView.setWebContentsDebuggingEnabled(canDebug)
	}

	override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
		// A navigation that starts before the previous load finished counts as a redirect, so the
		// next finish is not reported as completion.
		if (!loadingFinished)
			redirect = true

		loadingFinished = false
		// False lets the WebView load the URL itself.
		return false
	}

	override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
		super.onPageStarted(view, url, favicon)
		// Reset on each page start so an earlier page's error does not suppress completion.
		noErrors = true
		loadingFinished = false
		mOmnisInterface.get()?.webNavigationDelegate?.omnisBeginLoading(view, url)

	}

	override fun onPageFinished(view: WebView?, url: String?) {
		super.onPageFinished(view, url)
		if (!redirect) {
			loadingFinished = true
		}

		// Completion is only reported once no redirect is pending
		if (loadingFinished && !redirect) {
			// Completion is skipped if any error callback fired since the page started, because
			// failures were already reported.
			if (noErrors) {
				mOmnisInterface.get()?.webNavigationDelegate?.omnisLoadingComplete(view, url)
			}
		} else {
			// One finish consumes a pending redirect, so the following finish can report
			// completion.
			redirect = false
		}
	}

	override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
		// Only the page itself fails the load, not one of its resources. It is reported here: the base
		// class would hand it on to the older overload, which would report it again.
		if (request?.isForMainFrame != true) return
		noErrors = false
		mOmnisInterface.get()?.webNavigationDelegate?.omnisLoadingFailed(view, request?.url?.toString(), error?.description.toString())
	}

	override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
		super.onReceivedHttpError(view, request, errorResponse)
		// A resource of the page (an image, an icon) that fails does not fail the page.
		if (request?.isForMainFrame != true) return
		val errorText = errorResponse?.reasonPhrase
		noErrors = false
		mOmnisInterface.get()?.webNavigationDelegate?.omnisLoadingFailed(view, request?.url?.toString(), errorText)
	}

	/**
	 * Older-API overload (main-frame failures before API 23); it flags and reports failures the same way.
	 */
	override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
		super.onReceivedError(view, errorCode, description, failingUrl)
		noErrors = false
		mOmnisInterface.get()?.webNavigationDelegate?.omnisLoadingFailed(view, failingUrl, description)
	}

	override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
		// The default handling cancels the load.
		super.onReceivedSslError(view, handler, error)
		noErrors = false
		mOmnisInterface.get()?.webNavigationDelegate?.omnisLoadingFailed(view, error?.url, error?.toString())
	}
}
