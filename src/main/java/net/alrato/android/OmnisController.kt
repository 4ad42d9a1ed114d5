package net.alrato.android

import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity

import java.net.MalformedURLException
import java.net.URL

import net.alrato.android.settings.OMSettings
import net.alrato.android.ui.main.ProgressIndicator
import net.alrato.omnisinterface.Features
import net.alrato.omnisinterface.OMDialogs
import net.alrato.omnisinterface.OMWebNavigationDelegate
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.SettingNames
import net.alrato.omnisinterface.omdevice.OMImages
import net.alrato.omnisinterface.webview.OMWebContainer

//Example class which shows how to set up an OmnisInterface,
//load a web form, and handle web navigation events
class OmnisController(private val mActivity: ComponentActivity, webContainer: OMWebContainer): OMWebNavigationDelegate {
    //The OmnisInterface which drives the webcontainer
    private val mOmnisInterface: OmnisInterface = OmnisInterface(webContainer, mActivity)
    //An instance of OMCommsDelegate, which can handle communications with the client JS
    private val mCommsDelegate: OmnisCommsDelegate = OmnisCommsDelegate(mOmnisInterface)
    //Handles online/offline webcontainer interplay
    private val mOfflineController: OmnisOfflineController = OmnisOfflineController(mOmnisInterface)
    //Whether or not the app is currently in Online mode
    private var mOnlineMode: Boolean = true
    //Handles the navigation progress bar
    private val mProgressBar: ProgressIndicator = ProgressIndicator(mActivity as FragmentActivity)

    //Initialize the OmnisInterface
    init {
        // Features, settings and delegates are all set here before any form is loaded through
        // loadForm.
        mOmnisInterface.features.addFeature(Features.STORED_PREFS)
        // Unset app settings default to false.
        mOmnisInterface.settings.setSetting(SettingNames.USE_LOCAL_TIME, OMSettings.getSettingBool(OMSettings.IDs.USE_LOCAL_TIME) ?: false)
        mOmnisInterface.settings.setSetting(SettingNames.DEBUG_WEBVIEW, OMSettings.getSettingBool(OMSettings.IDs.DEBUG_WEBVIEW) ?: false)
        mOmnisInterface.commsDelegate = mCommsDelegate
        mOmnisInterface.webNavigationDelegate = this
        OMImages.FILE_PROVIDER_AUTHORITY = "net.alrato.sevenminuteguitarworkout.fileprovider"
        //Initialize the local DB for offline mode
        reinitLocalDB()
        // Comparing with false means an unset StartInOfflineMode (null) also starts offline. Only
        // an explicit false starts online.
        mOnlineMode = OMSettings.getSettingBool(OMSettings.IDs.START_OFFLINE) == false
    }

    /**
     * Online loads straight from the server. Offline defers to the offline controller, which waits
     * until its SCAF handler reports a form path.
     */
    fun loadForm(urlParams: Map<String, String>? = null) {
        if(mOnlineMode) loadOnlineForm(urlParams)
        else mOfflineController.loadFormOnceReady(urlParams)
    }

    //Load a login or empty form
    private fun loadOnlineForm(urlParams: Map<String,String>? = null) {
        // The two settings are joined with no separator, so WebServerURL must end where OnlineForm
        // begins. If both are unset the result is "", which URL rejects, and the user sees the Bad
        // URL dialog.
        OMSettings.getSettingString(OMSettings.IDs.OMNIS_WEB_URL).orEmpty().plus(OMSettings.getSettingString(OMSettings.IDs.ONLINE_FORM).orEmpty()).also {
            try {
                val url = URL(it)
                mOmnisInterface.loadURL(url, urlParams)
            }
            catch (ex: MalformedURLException) {
                //URL malformed
                OMDialogs.showOKMessage(mActivity, ex.localizedMessage, "Bad URL")
            }
        }
    }

    //Get the OmnisInterface object which is driving the webcontainer served to the client
    fun getOmnisInterface(): OmnisInterface {
        return mOmnisInterface
    }

    //Get whether the app is in online mode
    fun getOnlineMode(): Boolean {
        return mOnlineMode
    }

    //Set whether the app is in online mode
    fun setOnlineMode(online: Boolean) {
        mOnlineMode = online
        // Stored inverted, so the next launch starts in the same mode through the check in init.
        OMSettings.setSetting(OMSettings.IDs.START_OFFLINE, !online, mActivity)
    }

    //Reinitialize offline mode stuff (this is called typically when settings change)
    fun reinitOfflineMode() {
        mOfflineController.reinitialize()
    }

    //Update the SCAFs in use
    fun updateSCAFs() {
        mOfflineController.updateSCAFs()
    }

    //(Re)initialize the embedded local database for offline mode
    fun reinitLocalDB() {
        // Falls back to "local.db" when LocalDBName is unset.
        mOmnisInterface.database.initLocalDatabase(OMSettings.getSettingString(OMSettings.IDs.LOCAL_DB_NAME) ?: "local.db")
    }

    /**
     * The progress bar is reset to 0 before the overlay is shown.
     */
    override fun omnisBeginLoading(webview: WebView?, url: String?): Boolean {
        //Show a loading overlay..
        mProgressBar.updateProgress(0)
        OMDialogs.showLoadingOverlay(mActivity,
            R.id.omweb_container,
            mActivity.findViewById(R.id.main),
            mActivity.resources.getString(R.string.loading_page_overlay_message),
            2000) {
            // If the overlay's callback runs, it stops the current load. With a null webview
            // nothing is stopped.
            webview?.stopLoading()
            false
        }
        return true
    }

    override fun omnisLoadingProgress(webview: WebView?, progress: Int): Boolean {
        //Update our progress bar with the progress of the page load
        mProgressBar.updateProgress(progress)
        return true
    }

    override fun omnisLoadingComplete(webview: WebView?, url: String?): Boolean {
        //Loading completed.. remove the loading overlay
        mProgressBar.hideProgress()
        // The overlay is removed on both completion and failure, so it does not remain after
        // either outcome.
        OMDialogs.removeLoadingOverlay(R.id.omweb_container,
            mActivity.findViewById(R.id.main)
        )
        return true
    }

    override fun omnisLoadingFailed(webview: WebView?, url: String?, error: String?): Boolean {
        //Hide the loading content overlay
        mProgressBar.hideProgress()
        OMDialogs.removeLoadingOverlay(R.id.omweb_container,
            mActivity.findViewById(R.id.main)
        )
        return false
    }
}
