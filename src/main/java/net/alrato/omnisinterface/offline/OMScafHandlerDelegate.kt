/*
 * Callbacks through which offline mode reports to its user. Only onScafUpdateCompleted has a
 * default, which logs each failure under the OMNIS_INTERFACE tag.
 */
package net.alrato.omnisinterface.offline

import android.util.Log

/**
 * Told by the SCAF handler when offline mode is ready, when a SCAF update ends and when something fails.
 */
interface OMScafHandlerDelegate {
    /** The offline form page has been written under htmlPath and can be loaded. */
    fun onOfflineModeConfigured(htmlPath: String)

    /** A SCAF update ended; errors names each SCAF that failed. The default logs them and returns true when none failed. */
    fun onScafUpdateCompleted(didUpdate: Boolean, errors: Array<String>, newHtmlPath: String): Boolean {
        errors.forEach { Log.e("OMNIS_INTERFACE", "SCAF update failed: $it") }
        return errors.isEmpty()
    }

    /**
     * ScafHandler returns false for this when no delegate is set.
     */
    fun onScafHandlerError(errorText: String, action: ScafAction): Boolean
}
