/*
 * Wraps a lambda as an AsyncTask. It runs executionCode on params[0] in the background, then on
 * the main thread hands the result to thenRun and unregisters itself from BackgroundTaskManager.
 */
package net.alrato.omnisinterface

import android.os.AsyncTask

internal class BackgroundTask(
    executionCode: (p: Any) -> Any?, thenRun: ((out: Any) -> Unit)?
) : AsyncTask<Any, Int, Any>() {
    private val mExecutionCode: (p: Any) -> Any? = executionCode
    private val mThenRun: ((out: Any) -> Unit)? = thenRun
    override fun doInBackground(vararg params: Any): Any? {
        return mExecutionCode(params[0])
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        // A null result reaches thenRun as 1.
        mThenRun?.invoke(result ?: 1)
        BackgroundTaskManager.removeTask(this)
    }
}
