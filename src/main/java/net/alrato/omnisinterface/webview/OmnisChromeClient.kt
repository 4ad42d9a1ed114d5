/*
 * Shows full-screen content from web pages over the web container, and asks for location
 * permission for pages that want it. onShowCustomView hides the WebView and lays the supplied
 * FrameLayout over it. onHideCustomView undoes this, and is called by the web engine or by the
 * video's completion and error listeners. The three custom-view fields are set on show and cleared
 * on hide. Progress goes to the navigation delegate of an interface held only weakly.
 */
package net.alrato.omnisinterface.webview

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.VideoView
import java.lang.ref.WeakReference
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.ResourceRelay
import net.alrato.omnisinterface.omdevice.OMPermissions
import android.webkit.WebView

/**
 * Web Chrome Client, required to provide full screen (e.g Video) and certain
 * access request (e.g. Location)
 */
class OmnisChromeClient(omnisInterface: OmnisInterface, private val webContainer: OMWebContainer) : WebChromeClient() {
	private var mCustomView: View? = null
	private var mCustomViewContainer: FrameLayout? = null
	private var mCustomViewCallback: CustomViewCallback? = null
	/**
	 * Once the interface is collected, get() returns null and each call through it does nothing.
	 */
	private val mOmnisInterface = WeakReference(omnisInterface)

	override fun onProgressChanged(view: WebView?, newProgress: Int) {
		super.onProgressChanged(view, newProgress)
		mOmnisInterface.get()?.webNavigationDelegate?.omnisLoadingProgress(view, newProgress)
	}

	override fun onHideCustomView() {
		// A second hide, for example from a video listener after the engine already hid the view,
		// stops here because mCustomView was cleared.
		if (mCustomView == null)
			return
		(mCustomView as? VideoView)?.stopPlayback()

		mCustomView?.visibility = View.GONE
		webContainer.removeView(mCustomViewContainer)
		mCustomView = null
		mCustomViewCallback?.onCustomViewHidden()
		webContainer.webView.visibility = View.VISIBLE
	}

	override fun onShowCustomView(view: View, callback: CustomViewCallback) {
		(view as? FrameLayout)?.apply {
			mCustomViewContainer = this
			mCustomViewCallback = callback
			// The focused child is the video when there is one; otherwise the container itself
			// counts as the custom view.
			mCustomView = mCustomViewContainer?.focusedChild ?: this
			webContainer.webView.visibility = View.GONE
			webContainer.addView(mCustomViewContainer, ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT))
			mCustomViewContainer?.visibility = View.VISIBLE
			// Playback is started here only for a VideoView.
			if (mCustomViewContainer?.focusedChild is VideoView) {
				(mCustomView as VideoView).apply {
					setOnCompletionListener {
						onHideCustomView()
					}
					setOnErrorListener { _, _, _ ->
						onHideCustomView()
						// Returning true marks the video error as handled.
						true
					}
					start()
				}
			}
		}
	}

	override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
		super.onGeolocationPermissionsShowPrompt(origin, callback)
		mOmnisInterface.get()?.activityContext?.apply {
			// Timers stay paused until the permission request calls back.
			webContainer.webView.pauseTimers()
			OMPermissions.checkAndRequestPermissions(
					1,
					this,
					arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
					ResourceRelay.getString(this, "permission_location", "Location information is required for this functionality"),
					{ _ ->
						webContainer.webView.resumeTimers()
						// The result argument is unused: the origin is granted location, and false
						// means the grant is not retained.
						callback?.invoke(origin, true, false)
					})
		}
	}
}
