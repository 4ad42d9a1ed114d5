/*
 * Carries calls between the web page and the app. The page's @JavascriptInterface calls arrive on
 * a WebView background thread, so sendMessage only parses the JSON there and posts handleMessage
 * to the main looper, where the delegate or the ID switch acts on it. Most answers return through
 * the reply lambda to OmnisInterface.callJSReturnFunction. Location and image requests hand the
 * return function to their handlers, which answer later. callJS and callReturnFunction also post
 * evaluateJavascript to the main looper, so either can be called from any thread.
 */
package net.alrato.omnisinterface

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import net.alrato.omnisinterface.omdevice.Media
import net.alrato.omnisinterface.omdevice.OMImages
import net.alrato.omnisinterface.omdevice.OMLocation
import net.alrato.omnisinterface.omdevice.OMPermissions
import net.alrato.omnisinterface.omdevice.barcode.OMBarcodeError
import net.alrato.omnisinterface.omdevice.barcode.OMBarcodeScanningActivity
import net.alrato.omnisinterface.webview.OMWebContainer

import org.json.JSONArray
import org.json.JSONObject

/**
 * Unlike JSONObject.get, this does not throw for a missing name; it returns null. A value stored
 * as JSON null comes back as JSONObject.NULL, not as Kotlin null.
 */
fun JSONObject.tryGet(name: String) = if (this.has(name)) this[name] else null

/**
 * The page's way to the app: registered on the container's WebView as window.JSBridge. A message is JSON with ID (one
 * of OMCommsDelegate's actions), Data and ReturnFunction, the script that the answer is handed to through
 * OmnisInterface.callJSReturnFunction. The comms delegate sees each message first; what it leaves is run here.
 */
class JSBridge(private val omnisInterface: OmnisInterface, private val webContainer: OMWebContainer) {
    companion object {
        const val INTERFACE_NAME = "JSBridge"
        /**
         * This is used as the permission request code and as the identifier given to IntentHelper.
         * The actual activity request code comes from IntentHelper's counter.
         */
        private const val BARCODE_REQUEST = 3
    }

    private var mDelegate: OMCommsDelegate? = null
    /**
     * Every posted block runs on the main thread, where WebView and UI calls must happen.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())
    /**
     * The getter reads activityContext on each use, so it follows whatever activity OmnisInterface
     * currently holds.
     */
    private val mContext get() = omnisInterface.activityContext

    init {
        // The bridge is registered at construction, and WebView exposes it to pages loaded after
        // this call.
        webContainer.webView.addJavascriptInterface(this, INTERFACE_NAME)
    }

    fun setDelegate(delegate: OMCommsDelegate?) {
        mDelegate = delegate
    }

    // region Called by the page

    @JavascriptInterface
    fun sendMessage(message: String) {
        // Parsing happens on the calling thread. A malformed message therefore throws here, before
        // anything is posted, and handleMessage's catch never sees it.
        val json = JSONObject(message)
        mMainHandler.post { handleMessage(json) }
    }

    @JavascriptInterface
    fun getFeatures(): String = JSONArray(omnisInterface.features.getFeatures().toList()).toString()

    @JavascriptInterface
    fun getSetting(name: String): String = omnisInterface.settings.getSetting(name, null).toString()

    @JavascriptInterface
    fun getPreferredLocale(): String = omnisInterface.settings.getPreferredLocale(mContext)

    @JavascriptInterface
    fun callCustomMethod(methodName: String, param: String): String? =
        mDelegate?.callCustomMethod(methodName, JSONObject(param))?.toString()

    // endregion

    fun callJS(script: String) {
        // The script's result is discarded because no callback is passed.
        mMainHandler.post { webContainer.webView.evaluateJavascript(script, null) }
    }

    /**
     * Calls functionText with params (as string arguments) and hands the value it returns to completionHandler.
     */
    fun callReturnFunction(functionText: String, params: Array<String>, completionHandler: ValueCallback<String>?) {
        // Each param becomes a quoted JS string literal. For example, functionText
        // "function(a){return a}" with params ["x\"y"] gives (function(a){return a})("x\"y");.
        val script = "($functionText)(${params.joinToString(",") { JSONObject.quote(it) }});"
        mMainHandler.post { webContainer.webView.evaluateJavascript(script, completionHandler) }
    }

    fun webviewSizeChanged(width: Int, height: Int) {
        // The call is guarded, so a page that does not define wrapperInterface.sizeChanged is left
        // alone.
        callJS("if (window.wrapperInterface && window.wrapperInterface.sizeChanged) window.wrapperInterface.sizeChanged($width, $height);")
    }

    private fun handleMessage(message: JSONObject) {
        val data = message.tryGet("Data")
        // When Data is a string or absent, the lookups below work on an empty object and get their
        // defaults.
        val dataObject = data as? JSONObject ?: JSONObject()
        // An empty ReturnFunction counts as absent, and then reply does nothing.
        val returnFunction = (message.tryGet("ReturnFunction") as? String)?.takeIf { it.isNotEmpty() }
        val reply: (String?) -> Unit = { result -> returnFunction?.let { omnisInterface.callJSReturnFunction(result, it) } }

        try {
            // The delegate sees the message first, and a true result stops it here. Exceptions
            // thrown by the delegate are caught below like any others.
            if (mDelegate?.messageFromJSClient(message, omnisInterface) == true) return
            when (message.optString("ID")) {
                // These handlers answer later through the return function, so without one nothing
                // is started.
                OMCommsDelegate.ACTION_GET_GPS -> returnFunction?.let { OMLocation.getLocation(omnisInterface, it) }
                OMCommsDelegate.ACTION_GET_ID -> reply(OmnisInterface.DEVICE_ID)
                OMCommsDelegate.ACTION_GET_IMAGE ->
                    returnFunction?.let { omnisInterface.omDevice.imageHandler.getImage(dataObject, it) }
                OMCommsDelegate.ACTION_TAKE_PHOTO ->
                    returnFunction?.let { omnisInterface.omDevice.imageHandler.getPhoto(dataObject, it) }
                OMCommsDelegate.ACTION_GET_BARCODE -> getBarcode(reply)
                // No reply is sent from here; the request is only passed to the database.
                OMCommsDelegate.ACTION_EXECUTE_SQL -> omnisInterface.database.sendLocalDBRequest(dataObject)
                OMCommsDelegate.ACTION_GET_RESOURCE_CONTENT ->
                    reply(omnisInterface.scafHandler.getResourceContent(dataObject.optString("path", data as? String ?: "")))
                OMCommsDelegate.ACTION_GET_FORM_ADDRESS -> reply(webContainer.webView.url)
                OMCommsDelegate.ACTION_SET_PREFERRED_LOCALE -> omnisInterface.settings.setPreferredLocale(mContext, data as? String)
                OMCommsDelegate.ACTION_SHOW_DIALOG -> showDialog(dataObject) { reply(it.toString()) }
                // The time defaults to 500 when Data has no time.
                OMCommsDelegate.ACTION_VIBRATE -> Media.vibrate(mContext, dataObject.optInt("time", 500))
                OMCommsDelegate.ACTION_BEEP -> Media.playSound("beep", mContext)
                // Data must be a string here. Otherwise the cast throws, and the catch replies
                // with the error text.
                OMCommsDelegate.ACTION_SHOWURL -> startIntent(Intent(Intent.ACTION_VIEW, Uri.parse(data as String)))
                OMCommsDelegate.ACTION_PHONECALL -> startIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$data")))
                // SENDTO with a bare mailto: URI limits the choice to email apps. The addresses,
                // subject and body go in as extras.
                OMCommsDelegate.ACTION_EMAIL -> startIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
                    putExtra(Intent.EXTRA_EMAIL, addresses(dataObject, "to"))
                    putExtra(Intent.EXTRA_CC, addresses(dataObject, "cc"))
                    putExtra(Intent.EXTRA_BCC, addresses(dataObject, "bcc"))
                    putExtra(Intent.EXTRA_SUBJECT, dataObject.optString("subject"))
                    putExtra(Intent.EXTRA_TEXT, dataObject.optString("body"))
                })
                OMCommsDelegate.ACTION_SMS ->
                    startIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + dataObject.optString("number"))).apply {
                        putExtra("sms_body", dataObject.optString("body"))
                    })
                OMCommsDelegate.ACTION_SHOW_PDF -> showPDF(data as String)
                OMCommsDelegate.ACTION_PRINT_PDF -> {
                    val file = File(data as String)
                    OMPrint.instance.print(mContext, file.name, PdfPrintTaskFactory(file))
                    // "OK" is sent as soon as printing is started, without waiting for the print
                    // task to finish.
                    reply("OK")
                }
                else -> Log.w(OmnisInterface.TAG, "Unhandled message from the client: $message")
            }
        } catch (e: Exception) {
            // Any failure is logged and its message is sent back as the reply, which reaches the
            // page only when a return function was given.
            Log.e(OmnisInterface.TAG, "Message ${message.optString("ID")} failed", e)
            reply(e.localizedMessage)
        }
    }

    /** The comma-separated addresses under key, none when it is missing or empty. */
    private fun addresses(data: JSONObject, key: String): Array<String> =
        data.optString(key).split(",").filter { it.isNotBlank() }.toTypedArray()

    private fun startIntent(intent: Intent) {
        // IntentHelper shows a chooser when no activity handles the intent directly.
        IntentHelper.startActivity(mContext, intent)
    }

    /**
     * A web address is opened as it is; a local file goes through the FileProvider.
     */
    private fun showPDF(location: String) {
        // Only the http: and https: prefixes count as web addresses; anything else is taken as a
        // file path. FileProvider.getUriForFile throws when the path is outside the provider's
        // configured roots.
        val uri = if (location.startsWith("http:") || location.startsWith("https:")) Uri.parse(location)
        else FileProvider.getUriForFile(mContext, OMImages.FILE_PROVIDER_AUTHORITY, File(location))
        // The read-grant flag lets the viewer open the content URI that FileProvider produced.
        startIntent(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /**
     * Data: title, message and buttons, each with id, type (POSITIVE, NEGATIVE or NEUTRAL) and text.
     */
    private fun showDialog(data: JSONObject, onPressed: (Int) -> Unit) {
        val buttons = data.optJSONArray("buttons") ?: JSONArray()
        // A missing buttons array gives a dialog with no buttons. A button without an id throws,
        // and so does a type that is not a DialogButton.Type name; a missing type defaults to
        // POSITIVE.
        val dialogButtons = (0 until buttons.length()).map {
            val button = buttons.getJSONObject(it)
            OMDialogs.DialogButton(button.getInt("id"),
                OMDialogs.DialogButton.Type.valueOf(button.optString("type", "POSITIVE")),
                button.optString("text"))
        }
        OMDialogs.showDialog(mContext, data.optString("message"), data.optString("title"),
            *dialogButtons.toTypedArray(), onPressed = onPressed)
    }

    private fun getBarcode(reply: (String?) -> Unit) {
        // The activity is captured once, so the permission request and the scan start both use the
        // same one.
        val activity = mContext
        OMPermissions.checkAndRequestPermissions(BARCODE_REQUEST, activity, arrayOf(android.Manifest.permission.CAMERA),
            ResourceRelay.getString(activity, "permission_camera_barcode", "Camera access is required to scan barcodes")) { result ->
            if (result["ALL"] != true) {
                reply(barcodeError(OMBarcodeError.UNAUTHENTICATED))
                return@checkAndRequestPermissions
            }
            IntentHelper.startActivityForResult(activity, BARCODE_REQUEST, Intent(activity, OMBarcodeScanningActivity::class.java)) { _, resultCode, intent ->
                // The scanning activity's result code is its OMBarcodeError code; NONE is RESULT_OK.
                val barcode = intent?.getStringExtra("barcode")
                // A NONE result that carries no barcode extra is still answered with barcodeError.
                reply(if (resultCode == OMBarcodeError.NONE && barcode != null) barcode else barcodeError(resultCode))
            }
        }
    }

    /**
     * Produces an object such as {"ERROR":…,"ERRORTEXT":…}, built from OMBarcodeError's mappings
     * for the given code.
     */
    private fun barcodeError(errorCode: Int): String = JSONObject()
        .put("ERROR", OMBarcodeError.getOmnisCode(errorCode))
        .put("ERRORTEXT", OMBarcodeError.getErrorText(errorCode))
        .toString()

    /**
     * Prints a PDF file by copying it into the print destination.
     */
    private class PdfPrintTaskFactory(private val file: File) : OMPrint.PrintTaskFactory() {
        // Each call builds a fresh task that holds the same file.
        override fun createPrintTask(): OMPrint.PrintTask = object : OMPrint.PrintTask() {
            override fun doInBackground(vararg params: Any?): Any? {
                try {
                    FileInputStream(file).use { input ->
                        FileOutputStream(destination!!.fileDescriptor).use { input.copyTo(it) }
                    }
                } catch (e: Exception) {
                    Log.e(OmnisInterface.TAG, "Printing ${file.name} failed", e)
                    // Any failure to open or copy the file makes the task report false.
                    return false
                }
                return true
            }

            override fun onPostExecute(result: Any?) {
                // A true result reports completion; any other result cancels the print job.
                if (result == true) completed() else cancel()
            }
        }
    }
}
