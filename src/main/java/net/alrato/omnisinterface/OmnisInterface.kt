/*
 * Entry point that links a host activity and web container to the web-app bridge. It builds the
 * database, offline, device and web controller helpers, passing this instance to each, and
 * forwards URL loads and JavaScript calls to the web controller's JSBridge. Construction also
 * fixes the process-wide device id and registers the supported feature flags. Setting
 * commsDelegate passes the new delegate on to the bridge.
 */
package net.alrato.omnisinterface

import android.provider.Settings.Secure
import android.webkit.ValueCallback

import androidx.activity.ComponentActivity

import java.net.URL

import net.alrato.omnisinterface.DBSQLite.LocalDBController
import net.alrato.omnisinterface.offline.ScafHandler
import net.alrato.omnisinterface.omdevice.OMDevice
import net.alrato.omnisinterface.webview.OMWebContainer

class OmnisInterface(
    webviewContainer: OMWebContainer,
    val activityContext: ComponentActivity,
    settings: Settings? = null,
) {
    var commsDelegate: OMCommsDelegate? = null
        set(value) {
            field = value
            webController.jsBridge.setDelegate(field)
        }
    var webNavigationDelegate: OMWebNavigationDelegate? = null
    val features = Features()
    val settings = settings ?: Settings()

    val database = LocalDBController(this)
    val scafHandler = ScafHandler(this)
    val omDevice = OMDevice(this)
    private val webController = OMWebController(webviewContainer, this)

    init {
        // DEVICE_ID lives in the companion object, so only the first instance computes it and
        // later ones reuse it.
        if (DEVICE_ID == null) {
            DEVICE_ID = "android_${Secure.getString(activityContext.contentResolver, Secure.ANDROID_ID)}"
        }

        features.addFeature(Features.NATIVE_DIALOGS)
        features.addFeature(Features.DEVICE_ID)
        features.addFeature(Features.PRINT_PDF)
        features.addFeature(Features.SHOW_PDF)
        features.addFeature(Features.PREFERRED_LOCALE)
    }

    fun loadURL(url: URL, withParams: Map<String, String>? = null) {
        webController.loadURL(url, withParams)
    }


    fun callJS(jsString: String){
        webController.jsBridge.callJS(jsString)
    }

    fun callJSFunctionText(functionText: String, params: Array<String>, completionHandler: ValueCallback<String>? = null) {
        webController.jsBridge.callReturnFunction(functionText, params, completionHandler)
    }

    /**
     * Both arguments are escaped and sent as single-quoted JS strings, so result a'b arrives as
     * 'a\'b'. A null result is interpolated as the literal text 'null'.
     */
    fun callJSReturnFunction(result: String?, callbackScript: String){
        val resultText = if (result != null) JSON_escape(result) else null
        val js = "callbackFromWrapper('${resultText}', '${JSON_escape(callbackScript)}')"
        callJS(js)
    }


    // region STATIC
    companion object{
        const val TAG = "OMNIS_INTERFACE"
        var DEVICE_ID : String? = null
            // the device id can only be assigned once
            private set(value) {
                if (field == null) {
                    field = value
                }
            }

        /**
         * Backslashes are doubled first so that the escapes added afterwards are not doubled
         * again. The second step turns an already escaped \/ back into \/. For example, a"b
         * becomes a\"b.
         */
        fun  JSON_escape(str: String): String
        {
            return str
                .replace("\\", "\\\\")
                .replace("\\\\/", "\\/")
                .replace("\b", "\\b")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
        }
    }
    // endregion
}
