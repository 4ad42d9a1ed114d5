/*
 * Lets the user choose a file, or take a photo or video, and uploads it to the Omnis server URL as
 * one multipart/form-data POST while a progress dialog is shown. One shared FileUploader from
 * GetInstance holds the URL, the size limit and the state of each upload. pickFile asks for the
 * camera permission, shows a chooser and passes the chosen Uri to uploadFile, which starts
 * UploadFilesTask. The task opens the dialog, measures the file, streams it through
 * MultiPartUtility with a fixed body length and publishes progress, then reports success to the
 * callback and the final status to the dialog. GetInstance must set the URL before pickFile or an
 * upload runs.
 */
package net.alrato.omnisinterface.FileUpload

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.IllegalFormatException

import net.alrato.omnisinterface.IntentHelper
import net.alrato.omnisinterface.OMDialogs
import net.alrato.omnisinterface.ResourceRelay
import net.alrato.omnisinterface.omdevice.OMImages
import net.alrato.omnisinterface.omdevice.OMPermissions

import org.json.JSONObject

/**
 * The constructor is private, so instances come only from GetInstance, and its fields carry over
 * from one upload to the next.
 */
class FileUploader private constructor ()
{
    /**
     * Set by GetInstance. A "file" scheme counts as offline mode in pickFile; any other URL is the
     * POST target.
     */
    private var mOmnisUrl: String? = null
    /**
     * Upload limit in bytes. With 0 there is no check, because the test in doInBackground needs
     * the limit to be at least 1.
     */
    private var mMaxSize: Long = 0
    private var mCtrlIDs: IntArray? = null
    /**
     * Text handed to the dialog when the upload ends. It is reset to "" for each upload and set on
     * a size-limit failure or an exception.
     */
    private var mErrorText: String? = null
    /**
     * Reset in uploadFile, so the first progress update of each upload switches the dialog to its
     * started state exactly once.
     */
    private var mUploadStarted: Boolean = false
    /**
     * Kept so cancelUpload can cancel it. cancelUpload needs uploadFile to have started a task
     * first.
     */
    private var mUploadTask: AsyncTask<*, *, *>? = null

    /**
     * A new dialog is created for each upload by openUploadDialog; progress updates and the finish
     * callbacks then use it.
     */
    private var mProgressDialog: UploadDialogFragment? = null

    fun pickFile(activity: Activity, extraInfo: JSONObject, callback: (success: Boolean) -> Unit)
    {
        // The lambda gets a map of grant results. The picker is shown whether or not the camera is
        // granted; only the camera entries depend on the grant.
        OMPermissions.checkAndRequestPermissions(1, activity, arrayOf(Manifest.permission.CAMERA), ResourceRelay.getString(activity,"permission_camera_photo", "Camera access is required for this functionality")) { cameraPermission ->
            if (Uri.parse(mOmnisUrl).scheme == "file")
            {
                // Offline mode shows a message only, and the callback is not called on this path.
                OMDialogs.showLocalisedMessage(activity, "uploadresults_title_fail", "uploadresults_offline_mode")
            }
            else
            {
                // Any MIME type in an openable category lets any document provider offer a file
                // that can be opened as a stream, which the upload needs.
                val openIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                openIntent.type = "*/*"
                openIntent.addCategory(Intent.CATEGORY_OPENABLE)

                val uploadTypes = getUploadTypes(extraInfo)
                if (uploadTypes.isNotEmpty()) {
                    openIntent.putExtra(Intent.EXTRA_MIME_TYPES, uploadTypes)
                }
                val chooserIntent = Intent.createChooser(openIntent, "Upload from...")

                if (cameraPermission[Manifest.permission.CAMERA] == true) {
                    // listOfNotNull drops either intent when OMImages returns null for it.
                    val listIntent = listOfNotNull(OMImages.getPhotoIntent(activity, uploadTypes),OMImages.getVideoIntent(activity, uploadTypes))
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, listIntent.toTypedArray<Parcelable>())
                }

                // On RESULT_OK the returned Uri goes to uploadFile, and it may be null. Any other
                // result reports failure.
                IntentHelper.startActivityForResult(activity, 0, chooserIntent) { identity, result, data ->
                    if (result == Activity.RESULT_OK) {
                        uploadFile(activity, data?.data) { success -> callback(success) }
                    }
                    else
                    {
                        callback(false)
                    }
                }
            }
        }
    }

    private fun getUploadTypes(extraInfo: JSONObject): Array<String> {
        if (extraInfo.has("uploadTypes")) {
            val uploadTypesString = (extraInfo.get("uploadTypes") as? String) ?: ""
            // A value that is not a string counts as empty. Empty pieces from ",," or a trailing
            // comma are dropped, and so are extension entries starting with ".". Pieces are not
            // trimmed, so " image/png" keeps its space.
            return uploadTypesString.split(",").filter { it.isNotEmpty() && !it.startsWith(".")}.toTypedArray()
        }
        return emptyArray()
    }

    fun uploadFile(activity: Activity, fileUri: Uri?, callback: (success: Boolean) -> Unit)
    {
        mErrorText = ""
        mUploadStarted = false

        // A null Uri means the camera wrote to the fixed photo file and returned no data. That
        // file is used only if it exists.
        val uploadUri = if (fileUri == null){
            val photoFile = OMImages.getPhotoFile(activity, OMImages.PHOTO_FILENAME)
            if (!photoFile.exists()) null else Uri.fromFile(photoFile)
        }else fileUri

        // With no file the callback gets false at once and no dialog opens.
        if (uploadUri == null) callback(false)
        else mUploadTask = UploadFilesTask(activity, uploadUri, callback).execute()
    }

    /**
     * cancel(false) does not interrupt the worker thread. The upload loop checks isCancelled after
     * each chunk instead.
     */
    fun cancelUpload()
    {
        mUploadTask!!.cancel(false)
    }

    /**
     * Constructing it opens the connection and sends the file part header. The caller must then
     * write exactly fileLength file bytes and endFilePart, and call finish, because the body
     * length is fixed up front.
     */
    private inner class MultiPartUtility @Throws(IOException::class) constructor
    (activity: Activity, requestURL: String,
     private val charset: String, fileToUploadUri: Uri, fileLength: Long)
    {
        private val boundary: String
        val httpConn: HttpURLConnection
        val writer: PrintWriter
        val outputStream: OutputStream
        var mFirstHeader: Boolean = true

        init
        {
            // creates a unique boundary based on time stamp
            this.boundary = "===" + System.currentTimeMillis() + "==="
            val fileName = getFileName(activity, fileToUploadUri)
            val fileType = getFileType(activity, fileToUploadUri)

            // The header and trailers are built before connecting so their encoded lengths can be
            // added to the file length. For example, a 180-byte header, 10000 file bytes, the
            // 2-byte end part and a 20-byte closing boundary give 10202.
            val start = startFilePart("file", fileName, fileType, fileLength)
            val finish = getFinishPart()
            // total request length: file part header, file data, file part end and closing boundary
            val full = start.toByteArray(Charset.forName(charset)).size.toLong() + fileLength +
                    endFilePart().toByteArray(Charset.forName(charset)).size.toLong() +
                    finish.toByteArray(Charset.forName(charset)).size.toLong()
            val url = URL(requestURL)
            httpConn = url.openConnection() as HttpURLConnection
            httpConn.useCaches = false
            httpConn.doOutput = true    // indicates POST method
            httpConn.doInput = true
            // The body is streamed without buffering and must match full exactly. Bytes added by
            // addFormField or addHeaderField are not counted in it.
            httpConn.setFixedLengthStreamingMode(full)
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary)
            httpConn.setRequestProperty("User-Agent", "Omnis Android Wrapper")
            // The writer autoflushes and wraps the same stream that file bytes are written to
            // directly. Each text part is flushed before the next raw write so the order is kept.
            outputStream = httpConn.outputStream
            writer = PrintWriter(OutputStreamWriter(outputStream, charset),
                    true)

            writer.append(start)
            writer.flush()
        }

        private fun getFinishPart(): String {
            // The closing boundary ends with "--", which marks the last part.
            return "--" + boundary + "--" + LINE_FEED
        }

        /**
         * Adds a form field to the request
         * @param name field name
         * @param value field value
         */
        fun addFormField(name: String, value: String) {
            // Each form field opens its own part: a boundary line, headers, a blank line, then the
            // value.
            writer.append("--" + boundary).append(LINE_FEED)
            writer.append("Content-Disposition: form-data; name=\"$name\"")
                    .append(LINE_FEED)
            writer.append("Content-Type: text/plain; charset=" + charset).append(
                    LINE_FEED)
            writer.append(LINE_FEED)
            writer.append(value).append(LINE_FEED)
            writer.flush()
        }

        /**
         * Builds the header of a file upload section
         * @param fieldName name attribute in &lt;input type="file" name="..." /&gt;
         * @param fileName name of the file to be uploaded
         * @param contentType MIME type of the file
         * @param contentLength length of the file in bytes
         * @throws IOException
         */
        @Throws(IOException::class)
        fun startFilePart(fieldName: String, fileName: String, contentType: String?, contentLength: Long): String {
            // contentType must be non-null here. A null type ends construction with a
            // NullPointerException, which doInBackground reports as a failure.
            return "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"\r\n" +
                    "Content-Type: ${contentType!!}\r\n" +
                    "Content-Length: $contentLength\r\n" +
                    "Content-Transfer-Encoding: binary\r\n\r\n"
        }

        fun endFilePart(): String {
            // This CRLF separates the file data from the closing boundary, and init counts it in
            // the body length.
            return "\r\n"
        }

        /**
         * Adds a header field to the request.
         * @param name - name of the header field
         * @param value - value of the header field
         */
        fun addHeaderField(name: String, value: String) {
            // Only the first header writes the boundary line, so later headers join the same part.
            if (mFirstHeader) {
                writer.append("--" + boundary).append(LINE_FEED)
                mFirstHeader = false
            }
            writer.append("$name: $value")
                    .append(LINE_FEED)
            writer.flush()
        }

        /**
         * Completes the request and receives response from the server.
         * @return a list of Strings as response in case the server returned
         * status OK, otherwise an exception is thrown.
         * @throws IOException
         */
        @Throws(IOException::class)
        fun finish(): List<String> {
            val response = ArrayList<String>()

            // Writing the closing boundary and closing the writer completes the body. responseCode
            // then waits for the server's answer.
            writer.append(getFinishPart())
            writer.flush()
            writer.close()

            // checks server's status code first
            val status = httpConn.responseCode
            val inputStream: InputStream
            // On an error status the body is read from errorStream, which is null for an answer
            // without a body.
            inputStream = if (status == HttpURLConnection.HTTP_OK) {
                httpConn.inputStream
            } else {
                httpConn.errorStream ?: ByteArrayInputStream(ByteArray(0))
            }
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line: String? = reader.readLine()
            while (line != null) {
                response.add(line)
                line = reader.readLine()
            }
            reader.close()
            httpConn.disconnect()

            // For example, status 500 with message "Internal Server Error" and body lines "a" and
            // "b" gives "500 - Internal Server Error \n\na\nb".
            if (status != HttpURLConnection.HTTP_OK) {
                val responseString = httpConn.responseMessage
                val errorText = response.joinToString(separator = "\n", prefix = "\n\n")
                throw IOException("$status - $responseString $errorText")
            }
            return response
        }
    }

    /**
     * Returns -1 when the size cannot be found, for any scheme other than content or file, or for
     * a missing file. Content without a size row is counted byte by byte.
     */
    private fun getFileSize(context: Context, fileUri: Uri): Long {
        var result: Long = -1
        if (fileUri != null) {
            val scheme = fileUri.scheme
            if (scheme == ContentResolver.SCHEME_CONTENT) {
                // Only the size column is requested, and the first row's value is used.
                val cursor = context.contentResolver.query(fileUri, arrayOf(MediaStore.Images.ImageColumns.SIZE),
                        null, null, null)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getLong(0)
                    }
                    cursor.close()
                }
                // A provider that gives no size row: the size is counted from the content itself.
                if (result < 0) context.contentResolver.openInputStream(fileUri)?.use { stream ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var read: Int
                    // With no size row the content is read to its end once just to count it, so it
                    // is read twice in all: here and during the upload.
                    result = 0
                    while (stream.read(buffer).also { read = it } > 0) result += read
                }
            } else if (scheme == ContentResolver.SCHEME_FILE) {
                // A File object is never null, so only its existence decides; a missing file
                // leaves -1.
                val file = File(fileUri.path!!)
                if (file != null) {
                    if (file.exists()) result = file.length()

                }
            }
        }
        return result
    }

    private fun getFileName(context: Context, fileUri: Uri): String {
        var result: String? = null
        if (fileUri != null) {
            val scheme = fileUri.scheme
            if (scheme == ContentResolver.SCHEME_CONTENT) {
                val cursor = context.contentResolver.query(fileUri, null, null, null, null)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The display name from the first row becomes the Content-Disposition
                        // filename and the dialog title. If no name is found, "Unknown File Name"
                        // is used.
                        val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)
                        result = cursor.getString(index)
                    }
                    cursor.close()
                }
            } else if (scheme == ContentResolver.SCHEME_FILE) {
                result = fileUri.lastPathSegment
            }
        }
        return result ?: "Unknown File Name"
    }

    private fun getFileType(context: Context, fileUri: Uri): String? {
        val result: String?
        val scheme = fileUri.scheme
        if (scheme == ContentResolver.SCHEME_CONTENT) {
            result = context.contentResolver.getType(fileUri)
        } else if (scheme == ContentResolver.SCHEME_FILE) {
            // For example, the path "/x/photo.jpg" gives "jpg", which maps to "image/jpeg". Any
            // scheme other than content or file gives null.
            val extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.path)
            result = if (extension != null) {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            } else null

        } else {
            result = null
        }

        return result
    }

    /**
     * Runs on the UI thread from onPreExecute. Back cannot cancel the dialog, so it stays until
     * uploadFinished is called.
     */
    private fun openUploadDialog(context: Activity, fileUri: Uri)
    {
        mProgressDialog = UploadDialogFragment()
        val dialogFragment = mProgressDialog
        val fileName = getFileName(context, fileUri)

        val fragArgs = Bundle()
        fragArgs.putString("filename", fileName)
        dialogFragment!!.arguments = fragArgs
        dialogFragment.isCancelable = false
        dialogFragment.show(context.fragmentManager, "upload")
    }

    private fun updateProgressDialog(bytesDone: Long, bytesTotal: Long)
    {
        // The first progress update of an upload switches the dialog to its started state; later
        // updates set the byte counts only.
        if (!mUploadStarted) {
            mUploadStarted = true
            mProgressDialog!!.setUploadStarted(true)
        }
        mProgressDialog!!.setProgress(bytesDone, bytesTotal)
    }

    /**
     * AsyncTask types: no parameters, progress values as (bytesDone, bytesTotal), and an upload
     * status as the result.
     */
    private inner class UploadFilesTask internal constructor(
        private val mActivity: Activity,
        private val mFileUri: Uri,
        private val callback: (success: Boolean) -> Unit
    ) : AsyncTask<Void?, Long?, UploadDialogFragment.UPLOAD_STATUS>()
    {
        override fun onPreExecute()
        {
            super.onPreExecute()
            openUploadDialog(mActivity, mFileUri)
        }

        override fun doInBackground(vararg params: Void?): UploadDialogFragment.UPLOAD_STATUS
        {
            // Measured on the worker thread because counting may read the whole stream.
            val fileSize = getFileSize(mActivity, mFileUri)

            // This is true when 1 <= mMaxSize < fileSize. A 1000 limit fails a 1500-byte file but
            // passes a file of exactly 1000 bytes; a size of -1 never fails.
            if (mMaxSize in 1 until fileSize) {
                try {
                    // The resource text is formatted with the limit. If its placeholders reject a
                    // long, the raw text is used instead.
                    mErrorText = String.format(ResourceRelay.getString(mActivity, "uploadresults_message_size_exceeded"), mMaxSize)
                }
                catch (e: IllegalFormatException)
                {
                    mErrorText = ResourceRelay.getString(mActivity, "uploadresults_message_size_exceeded")
                }

                return UploadDialogFragment.UPLOAD_STATUS.FAILED
            }

            val charset = "UTF-8"
            var requestURL = mOmnisUrl
            var input: InputStream? = null
            var multipart: MultiPartUtility? = null

            try {
                var buffer = ByteArray(BUFFER_SIZE)
                var bytesRead = 0
                var totalReadBytes: Long = 0
                val scheme = mFileUri.scheme
                if (scheme == ContentResolver.SCHEME_CONTENT) {
                    input = mActivity.contentResolver.openInputStream(mFileUri)
                } else if (scheme == ContentResolver.SCHEME_FILE) {
                    val file = File(mFileUri.path!!)
                    input = FileInputStream(file)
                }
                // If the scheme is neither content nor file, input stays null and the first read
                // fails. That failure is reported through the catch block.
                multipart = MultiPartUtility(mActivity, requestURL!!, charset, mFileUri, fileSize)

                var lastPublish : Long = 0
                // The buffer shrinks to the bytes still to send, so no more than fileSize bytes
                // are sent. For example, 10000 bytes are read as 4096, 4096, then 1808.
                do {
                    val remainingBytes = fileSize - totalReadBytes
                    if (remainingBytes < BUFFER_SIZE) {
                        buffer = ByteArray(remainingBytes.toInt())
                    }

                    // With fileSize 0 the buffer is empty, read returns 0 and the loop ends after
                    // one pass.
                    bytesRead = input!!.read(buffer, 0, buffer.size)
                    totalReadBytes += bytesRead
                    multipart.outputStream.write(buffer, 0, bytesRead)

                    // publish progress at most every 100 ms
                    val nowTime = System.nanoTime()
                    // 100000000 ns is 100 ms. This keeps dialog updates from flooding the UI
                    // thread.
                    if (nowTime - lastPublish > 100000000) {
                        publishProgress(totalReadBytes, fileSize)
                        lastPublish = nowTime
                    }
                } while (bytesRead > 0 && totalReadBytes < fileSize && !isCancelled)

                multipart.outputStream.flush()
                input!!.close()

                val endPart = multipart.endFilePart()
                // Written to the raw stream, after the file bytes, as counted in the fixed length.
                multipart.outputStream.write(endPart.toByteArray(Charset.forName(charset)))
                // This final publish shows the true total even when the last chunk fell inside the
                // 100 ms gap.
                publishProgress(totalReadBytes, fileSize)

                // On cancel the connection is dropped without a closing boundary, so the server
                // never gets a complete request.
                if (!isCancelled) {
                    multipart.finish()
                }
                else
                {
                    multipart.writer.close()
                    multipart.httpConn.disconnect()
                }

                return if (isCancelled) UploadDialogFragment.UPLOAD_STATUS.CANCELLED else UploadDialogFragment.UPLOAD_STATUS.COMPLETE
            } catch (e: Exception) {
                e.printStackTrace()
                mErrorText = e.localizedMessage
                try {
                    if (input != null) input.close()
                    if (multipart != null)
                    {
                        multipart.writer.close()
                        multipart.httpConn.disconnect()
                    }
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }

                return UploadDialogFragment.UPLOAD_STATUS.FAILED
            }
        }

        override fun onProgressUpdate(vararg values: Long?)
        {
            super.onProgressUpdate(*values)
            // The indexes follow the publishProgress order: bytes done, then total.
            updateProgressDialog(values[0]!!, values[1]!!)
        }

        override fun onPostExecute(status: UploadDialogFragment.UPLOAD_STATUS)
        {
            super.onPostExecute(status)

            // The callback runs first, then the dialog shows the final status with any error text.
            if (status == UploadDialogFragment.UPLOAD_STATUS.COMPLETE) {
                callback(true)
            } else {
                callback(false)
            }
            mProgressDialog!!.uploadFinished(status, mErrorText)
        }

        /**
         * Runs instead of onPostExecute once the task is cancelled, so the dialog always gets
         * CANCELLED with no error text.
         */
        override fun onCancelled()
        {
            super.onCancelled()
            mProgressDialog!!.uploadFinished(UploadDialogFragment.UPLOAD_STATUS.CANCELLED, null)
            callback(false)
        }
    }

    companion object
    {
        // The chunk size used both to count content bytes and to stream the upload.
        private const val BUFFER_SIZE = 4096
        private const val LINE_FEED = "\r\n"
        private var mFileUploader: FileUploader? = null

        // A null URL, a negative maxSize or null IDs leave the stored value as it is. So
        // GetInstance() returns the shared instance unchanged, and the first call must supply the
        // URL.
        fun GetInstance(omnisUrl: String?, maxSize: Long, ctrlIDs: IntArray?): FileUploader {
            if (mFileUploader == null)
            {
                mFileUploader = FileUploader()
            }
            if (omnisUrl != null) mFileUploader!!.mOmnisUrl = omnisUrl
            if (maxSize >= 0) mFileUploader!!.mMaxSize = maxSize
            if (ctrlIDs != null) mFileUploader!!.mCtrlIDs = ctrlIDs

            return mFileUploader!!
        }

        fun GetInstance(): FileUploader {
            return GetInstance(null, -1, null)
        }
    }
}
