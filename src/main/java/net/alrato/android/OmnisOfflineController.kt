package net.alrato.android

import net.alrato.android.settings.OMSettings
import net.alrato.omnisinterface.OMDialogs
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.ResourceRelay
import net.alrato.omnisinterface.offline.OMScafHandlerDelegate
import net.alrato.omnisinterface.offline.ScafAction
import net.alrato.omnisinterface.offline.ScafHandler

//Controls offline mode between the OmnisInterface's ScafHandler instance
//and the WebContainer
class OmnisOfflineController(private val omnisInterface: OmnisInterface): OMScafHandlerDelegate {

    companion object {
        //Where to put offline files relative to the app's files folder
        const val OFFLINE_FILES_FOLDER = "offlinemode"
    }

    /**
     * Set when a load is requested before the handler has reported a form path.
     */
    private var mLoadOnceReady: Boolean = false
    private var mUrlParams: Map<String, String>? = null
    /**
     * Empty means the SCAF handler has not yet reported a configured form path.
     */
    private var mHtmlPath: String = ""
    private val mScafHandler: ScafHandler = omnisInterface.scafHandler

    init {
        // Runs in init so the delegate is registered before any handler callback can arrive.
        reinitialize()
    }

    fun reinitialize() {
        // Cleared first so loads requested after a re-init wait for the next
        // onOfflineModeConfigured.
        mHtmlPath = ""
        // The delegate must be set before initScafController, or the configured callback would not
        // reach this object.
        omnisInterface.scafHandler.setDelegate(this)
        //Initialize the SCAF controller with our scaf handler and pass in the URL and location of
        //our offline files... call this every time the app moves online/offline or after a settings change
        omnisInterface.scafHandler.initScafController(OFFLINE_FILES_FOLDER,
            OMSettings.getSettingString("OfflineFormName"),
            OMSettings.getSettingString("AppSCAFName"),
            OMSettings.getSettingString("WebServerURL"),
            OMSettings.getSettingString("OmnisServer"),
            OMSettings.getSettingString("OmnisPlugin"))
    }

    override fun onOfflineModeConfigured(htmlPath: String) {
        //SCAF handler was configured for offline mode...
        mHtmlPath = htmlPath
        //If we're waiting to load a page now that we're loaded, initiate it!
        if(mLoadOnceReady) {
            // Cleared before loading so a later configured callback does not load the form a
            // second time.
            mLoadOnceReady = false
            loadOfflineForm()
        }
    }

    override fun onScafUpdateCompleted(
        didUpdate: Boolean,
        errors: Array<String>,
        newHtmlPath: String
    ): Boolean {
        // Pairs with the overlay from updateSCAFs and is dismissed whatever the outcome.
        dismissUpdatingDialog()
        //If we got a new SCAF, and we don't have an existing SCAF loaded, then we're ready - load the page!
        if(mHtmlPath.isEmpty() && didUpdate) {
            loadOfflineForm()
        }
        mHtmlPath = newHtmlPath
        return super.onScafUpdateCompleted(didUpdate, errors, newHtmlPath)
    }

    override fun onScafHandlerError(errorText: String, action: ScafAction): Boolean {
        OMDialogs.showOKMessage(omnisInterface.activityContext,
            errorText,
            ResourceRelay.getString(omnisInterface.activityContext, R.string.error_title_scaferror))
        return false
    }

    //Load the primary offline mode form in the webcontainer
    fun loadFormOnceReady(urlParams: Map<String, String>? = null) {
        //If we don't have a SCAF file, then we need to grab it from the server..
        mUrlParams = urlParams
        // Without offline files, choosing yes runs updateSCAFs, whose completion loads the form
        // once a SCAF arrives. Choosing no leaves nothing loaded.
        if(!ScafHandler.offlineFilesExist(OFFLINE_FILES_FOLDER, omnisInterface.activityContext)) {
            OMDialogs.showDialog(omnisInterface.activityContext,
                omnisInterface.activityContext.resources.getString(R.string.updateneededtext),
                omnisInterface.activityContext.resources.getString(R.string.updateneededtitle),
                OMDialogs.DialogButton(1, OMDialogs.DialogButton.Type.POSITIVE, omnisInterface.activityContext.resources.getString(R.string.updateneededyes)) { updateSCAFs() },
                OMDialogs.DialogButton(2, OMDialogs.DialogButton.Type.NEUTRAL, omnisInterface.activityContext.resources.getString(R.string.updateneededno)))
            //Dialog has been shown.. don't  do anything else for now
        }
        else {
            //We have the SCAF file, so if the handler
            //is configured then we can start loading.
            //If not, then let's set ourselves up to load as soon as we
            //receive the offline mode configured callback from our SCAF handler
            if(mHtmlPath.isNotEmpty()) {
                loadOfflineForm()
            }
            else {
                // Deferred until onOfflineModeConfigured supplies the path.
                mLoadOnceReady = true
            }
        }
    }

    //Load the offline form in the webcontainer from our local SCAF file
    private fun loadOfflineForm() {
        //Offline files already exist, load the page in offline mode
        mScafHandler.loadOfflineForm(mUrlParams)
    }

    //Update all SCAFs
    fun updateSCAFs() {
        // Shown before the update starts so the dismissal in onScafUpdateCompleted always has an
        // overlay to remove.
        showUpdatingDialog()
        mScafHandler.updateScafs()
    }

    private fun showUpdatingDialog() {
        with(omnisInterface.activityContext) {
            OMDialogs.showLoadingOverlay(this,
                R.id.omweb_container,
                findViewById(R.id.main),
                resources.getString(R.string.scaf_updating_message)
            )
        }
    }

    private fun dismissUpdatingDialog() {
        OMDialogs.removeLoadingOverlay(R.id.omweb_container, omnisInterface.activityContext.findViewById(R.id.main))
    }
}
