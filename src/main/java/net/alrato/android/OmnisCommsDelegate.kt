package net.alrato.android

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import net.alrato.android.notifications.PushRegistrationManager
import net.alrato.android.settings.OMSettings
import net.alrato.omnisinterface.Features
import net.alrato.omnisinterface.OMCommsDelegate
import net.alrato.omnisinterface.OmnisInterface

import org.json.JSONObject

//Example CommsDelegate which handles requests from JavaScript to load and save preferences, and to enable/disable push notifications
//Additional handlers can be implemented by appending to the messageFromJSClient function below
class OmnisCommsDelegate(omnisInterface: OmnisInterface): OMCommsDelegate {

    companion object {
        //Prefix marking preference keys which refer to the app's own settings
        //(the remainder of the key is the setting name)
        private const val PREF_SETTING_PREFIX = "_SETTING_"

        //Format an index from the client as a JavaScript literal (integer if numeric, otherwise a quoted string)
        private fun indexLiteral(value: String): String {
            // Numeric input becomes a bare integer and anything else a quoted JS string, so " 12 "
            // gives 12, "007" gives 7 and "abc" gives "abc" in quotes.
            return value.trim().toLongOrNull()?.toString() ?: JSONObject.quote(value)
        }
    }

    /**
     * Stays null when Play Services is unavailable, and the enable message is then ignored.
     */
    private var mPushRegistrationManager: PushRegistrationManager? = null

    /**
     * PUSH_NOTIFICATIONS is advertised only together with creating the manager, so the client sees
     * the feature only when toggling can take effect.
     */
    init {
        //Push notifications depend on Google Play Services, so only set them up if it is available
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(omnisInterface.activityContext) == ConnectionResult.SUCCESS) {
            //We have play services.. continue on

            //Let the javascript client know that we support push notifications
            omnisInterface.features.addFeature(Features.PUSH_NOTIFICATIONS)

            //Initialize the push registration manager, which handles registering the device for push notifications
            mPushRegistrationManager = PushRegistrationManager(omnisInterface.activityContext)
        }
    }

    override fun callCustomMethod(methodName: String, param: JSONObject): Any? {
        //Add custom methods here from your wrapper that you call from omnis.
        //If none are required, you can just ignore this override.
        return super.callCustomMethod(methodName, param)
    }

    //Handle a message from the JS client in the page loaded by the client
    override fun messageFromJSClient(data: JSONObject, omnisInterface: OmnisInterface): Boolean {
        //Figure out what message we have..
        when(data.get("ID")) {
            //Load a preference from the app's preference store to the client UI
            OMCommsDelegate.ACTION_LOAD_PREF -> {
                val dataObj = data.get("Data") as JSONObject
                // A missing or non-string key becomes "", which never matches the prefix, so the
                // message is reported as unhandled.
                var key = dataObj["key"] as? String ?: ""
                // Keys without the prefix fall through to the final return false.
                if(key.startsWith(PREF_SETTING_PREFIX)) {
                    //This call is to load an app setting
                    key = key.substringAfter(PREF_SETTING_PREFIX)
                    OMSettings.getSetting(key).also {
                        // The value is quoted so it lands in the script as a string literal. A
                        // missing setting is sent as the text "null".
                        omnisInterface.callJS("window.wrapperInterface.setInstanceVar(${indexLiteral(dataObj.getString("omnisIndex"))}, ${indexLiteral(dataObj.getString("formIndex"))}, ${indexLiteral(dataObj.getString("dataIndex"))}, ${JSONObject.quote("${it?.stringValue}")});")
                    }
                    return true
                }
            }

            //Save a preference from the client UI to the app's preference store
            OMCommsDelegate.ACTION_SAVE_PREF -> {
                val dataObj = data.getJSONObject("Data")
                // Unlike loadPref, a missing key or value here throws JSONException rather than
                // falling through.
                var key = dataObj.getString("key")
                if(key.startsWith(PREF_SETTING_PREFIX)) {
                    //This call is to save an app setting
                    key = key.substringAfter(PREF_SETTING_PREFIX)
                    val newStringValue = dataObj.getString("value")
                    // The value is stored as the string received from the client.
                    OMSettings.setSetting(key, newStringValue, omnisInterface.activityContext)
                    return true
                }
            }

            //Enable/disable push notifications from the client UI
            OMCommsDelegate.ACTION_ENABLE_PUSH_NOTIFICATIONS -> {
                //Enable or disable push notifications based on the boolean parameter
                val enable = data.getBoolean("Data")
                mPushRegistrationManager?.enablePushNotifications(enable)
            }
        }

        //Didn't handle this message
        return false
    }
}
