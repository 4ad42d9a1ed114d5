/*
 * Sits between OmnisInterface and a ScafController. It builds the controller from the offline
 * settings, receives the controller's callbacks as its OMScafHandlerDelegate, and passes them on
 * to the delegate given to setDelegate. initScafController must run first: until it has built a
 * controller, loadOfflineForm does nothing, getResourceContent returns null and updateScafs
 * reports a failure.
 */
package net.alrato.omnisinterface.offline

import android.content.Context

import java.net.URL

import net.alrato.omnisinterface.OmnisInterface

/**
 * Runs offline mode for an OmnisInterface: drives a ScafController over the app's offline folder and loads the
 * offline form into the web container.
 */
class ScafHandler(private val omnisInterface: OmnisInterface) : OMScafHandlerDelegate {
    /**
     * The delegate is optional; without one, the callbacks fall back to the interface defaults.
     */
    private var mDelegate: OMScafHandlerDelegate? = null
    private var mScafController: ScafController? = null
    /**
     * Kept for onOfflineModeConfigured, which checks the files of the most recently configured
     * subfolder.
     */
    private var mSubfolder = ""

    companion object {
        fun offlineFilesExist(subfolder: String, context: Context): Boolean =
            ScafController.offlineFilesExist(subfolder, context)

        fun deleteOfflineFiles(subfolder: String, context: Context): Boolean =
            ScafController.deleteOfflineFilesAtFolder(subfolder, context)
    }

    fun setDelegate(delegate: OMScafHandlerDelegate?) {
        mDelegate = delegate
    }

    /**
     * Without a form, SCAF name or web URL there is no offline mode: the controller is dropped.
     */
    fun initScafController(
        subfolder: String,
        formName: String?,
        scafName: String?,
        omnisWebUrl: String?,
        omnisServer: String?,
        omnisPlugin: String?
    ) {
        mSubfolder = subfolder
        // The controller is dropped first, so a call with missing settings leaves no controller
        // from an earlier setup behind.
        mScafController = null
        if (formName.isNullOrEmpty() || scafName.isNullOrEmpty() || omnisWebUrl.isNullOrEmpty()) return
        mScafController = ScafController(omnisInterface.activityContext, this).also {
            it.initialize(subfolder, formName, scafName, omnisWebUrl, omnisServer, omnisPlugin)
        }
    }

    fun loadOfflineForm(urlParams: Map<String, String>? = null) {
        // Does nothing before a controller exists; otherwise the controller's form path is loaded
        // as a file URL.
        mScafController?.let { omnisInterface.loadURL(URL("file://" + it.offlineFormUrl), urlParams) }
    }

    fun updateScafs() {
        // With no controller, the delegate still hears of the update, as a failure with one error.
        mScafController?.checkForScafSync()
            ?: onScafUpdateCompleted(false, arrayOf("Offline mode is not configured"), "")
    }

    fun getResourceContent(path: String): String? = mScafController?.getResourceContent(path)

    /**
     * Offline mode is ready only once the offline files are there; before that the form page alone can't run.
     */
    override fun onOfflineModeConfigured(htmlPath: String) {
        if (offlineFilesExist(mSubfolder, omnisInterface.activityContext)) mDelegate?.onOfflineModeConfigured(htmlPath)
    }

    /**
     * Without a delegate, the interface default runs and logs the errors.
     */
    override fun onScafUpdateCompleted(didUpdate: Boolean, errors: Array<String>, newHtmlPath: String): Boolean =
        mDelegate?.onScafUpdateCompleted(didUpdate, errors, newHtmlPath) ?: super.onScafUpdateCompleted(didUpdate, errors, newHtmlPath)

    /**
     * Without a delegate, this gives false.
     */
    override fun onScafHandlerError(errorText: String, action: ScafAction): Boolean =
        mDelegate?.onScafHandlerError(errorText, action) ?: false
}
