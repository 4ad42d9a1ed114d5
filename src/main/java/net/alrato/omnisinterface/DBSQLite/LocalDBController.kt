package net.alrato.omnisinterface.DBSQLite

import android.os.Handler
import android.util.Log

import net.alrato.omnisinterface.OMSubAPI
import net.alrato.omnisinterface.OmnisInterface

import org.json.JSONException
import org.json.JSONObject

class LocalDBController(omnisInterface: OmnisInterface) :
    OMSubAPI(omnisInterface) {
    private val mDBCallbackHandler: Handler
    private var mDBController: DBController? = null

    init {
        // Results arrive as messages. Returning false lets the Handler's own handleMessage also
        // run.
        mDBCallbackHandler = Handler { msg ->
            // send json back to JS through the Omnis Interface
            var objStr = msg.obj.toString()
            // Escaped because the text is put inside a single-quoted JS string literal.
            objStr = OmnisInterface.JSON_escape(objStr)
            mOmnisInterface.get()?.callJS("omnis_sql_callbackFromWrapper('$objStr');")
            false
        }
    }

    // Initializes the local database. If no database name is passed in it will be called local.db.
    fun initLocalDatabase(pDatabaseName: String = "local.db") {
        // Close the old controller before replacing it, so re-initializing does not leave it open.
        if (mDBController != null) {
            // in case we are re-initializing
            mDBController!!.close()
        }

        // An explicit empty name falls back to local.db as well.
        val databaseName = if (pDatabaseName.isNotEmpty()) pDatabaseName else "local.db"
        mDBController = DBController(
            mOmnisInterface.get()?.activityContext,
            mDBCallbackHandler,
            databaseName,
            OmnisInterface.DEVICE_ID
        )
    }

    @Throws(JSONException::class)
    fun sendLocalDBRequest(pRequest: JSONObject) {
        if (mDBController != null) {
            mDBController!!.sendRequest(pRequest)
        } else {
            Log.e("OMNIS_INTERFACE", "Local DB Interface has not been initialized!")
        }
    }
}
