/*
 * Downloads one SCAF on a background thread and reports a SCAFDownloadResult. Every failure,
 * whether thrown or sent by the server, becomes a FAIL result rather than an exception, and the
 * connection is always disconnected.
 */
package net.alrato.omnisinterface.offline

import android.os.AsyncTask

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the server for a newer SCAF at url (which carries the local version, if any). The server answers 200 with the
 * SCAF, 204 when the local one is up to date, or an error status with its text. A new SCAF replaces the local file
 * and is extracted into htmlPath; onComplete then runs on the main thread.
 */
@Suppress("DEPRECATION")
class SCAFDownloadTask(
    private val scafType: SCAFType,
    private val url: String,
    private val localScafPath: String,
    private val htmlPath: String,
    private val onComplete: (SCAFType, SCAFDownloadResult) -> Unit
) : AsyncTask<Void, Void, SCAFDownloadResult>() {

    override fun doInBackground(vararg params: Void?): SCAFDownloadResult {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            when (val status = conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // The download is written to a side file first, so a transfer that breaks off
                    // midway throws before the local SCAF is touched.
                    val download = File("$localScafPath.download")
                    conn.inputStream.use { input -> download.outputStream().use { input.copyTo(it) } }
                    val local = File(localScafPath)
                    // The old SCAF is removed before the rename. If renameTo fails, the thrown
                    // message becomes the FAIL text through the catch below.
                    local.delete()
                    if (!download.renameTo(local)) throw Exception("Unable to replace $localScafPath")
                    // The new SCAF stays in place even when extraction fails; the result is then
                    // FAIL with "Invalid SCAF".
                    if (SCAFUtils.extractScafDatabase(local, scafType, File(htmlPath)))
                        SCAFDownloadResult(SCAFDownloadResultType.SUCCESS)
                    else
                        SCAFDownloadResult(SCAFDownloadResultType.FAIL, "Invalid SCAF")
                }
                HttpURLConnection.HTTP_NO_CONTENT -> SCAFDownloadResult(SCAFDownloadResultType.NO_UPDATE)
                else -> {
                    // The error body may be missing. For example, status 500 with body "down"
                    // gives "500 down", and 404 with no body gives "404".
                    val text = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    SCAFDownloadResult(SCAFDownloadResultType.FAIL, "$status $text".trim())
                }
            }
        } catch (e: Exception) {
            // localizedMessage can be null; toString then gives at least the exception's class
            // name.
            SCAFDownloadResult(SCAFDownloadResultType.FAIL, e.localizedMessage ?: e.toString())
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * This runs on the main thread, so onComplete may touch views.
     */
    override fun onPostExecute(result: SCAFDownloadResult) {
        onComplete(scafType, result)
    }
}
