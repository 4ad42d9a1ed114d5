package net.alrato.omnisinterface

import org.json.JSONObject

@Suppress("unused")
interface OMCommsDelegate {
    /**
     * Action names sent by the Omnis client. Casing varies between them (getGps, ShowUrl), so each
     * value must be kept exactly as written.
     */
    companion object {
        const val ACTION_GET_GPS = "getGps"
        const val ACTION_GET_ID = "getID"
        const val ACTION_SHOWURL = "ShowUrl"
        const val ACTION_GET_IMAGE = "getImage"
        const val ACTION_TAKE_PHOTO = "takePhoto"
        const val ACTION_PHONECALL = "makeCall"
        const val ACTION_EMAIL = "sendEmail"
        const val ACTION_SHOW_PDF = "showPDF"
        const val ACTION_SMS = "sendSms"
        const val ACTION_VIBRATE = "vibrate"
        const val ACTION_BEEP = "beep"
        const val ACTION_EXECUTE_SQL = "ExecuteSQL"
        const val ACTION_GET_RESOURCE_CONTENT = "getResourceContent"
        const val ACTION_GET_FORM_ADDRESS = "GetFormAddress"
        const val ACTION_SET_PREFERRED_LOCALE = "setPreferredLocale"
        const val ACTION_GET_BARCODE = "getBarcode"
        const val ACTION_PRINT_PDF = "printPDF"
        const val ACTION_GET_CONTACTS = "getCont"
        const val ACTION_ENABLE_PUSH_NOTIFICATIONS = "enablePushNotifications"
        const val ACTION_LOAD_PREF = "loadPref"
        const val ACTION_SAVE_PREF = "savePref"
        const val ACTION_SHOW_DIALOG = "showDialog"
    }

    /**
     * Called when a full JSON message is received from the Omnis client.
     *
     * @param data A JSON object received from the Omnis client.
     * @return True if the message was handled by the function
     */
    fun messageFromJSClient(data: JSONObject, omnisInterface: OmnisInterface): Boolean
    /**
     * The default handles nothing and returns null. Implementations override it to run named
     * methods.
     */
    fun callCustomMethod(methodName: String, param: JSONObject): Any? {
        return null
    }
}
