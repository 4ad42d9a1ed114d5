/*
 * Keeps an app's offline web content in a subfolder of the app files directory: two SQLite
 * databases (slot 0 for the library, slot 1 for the base) plus a generated HTML form page in a
 * numbered html folder. initialize must run first, because it sets the paths every other member
 * reads; it then finds or unpacks the databases, checks the library database's encrypted header,
 * builds the server check URLs and writes the form page. checkForScafSync starts a callback chain
 * that downloads the APP database and then the OMNIS database. After the second download, any
 * update moves the html folder to the next number, tells the delegate, rewrites the page and
 * checks the header again.
 */
package net.alrato.omnisinterface.offline

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log
import android.widget.Toast

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Calendar
import java.util.GregorianCalendar

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import net.alrato.omnisinterface.ResourceRelay

class ScafController(context: Context, val delegate: OMScafHandlerDelegate) {


    companion object {

        /**
         * blowfishDecrypt uses the UTF-8 bytes of this string as its key.
         */
        @JvmStatic
        private val BLOWFISH_KEY = "BLOWFISH_KEY_PLACEHOLDER"
        /**
         * Lowercase and case-sensitive; checkDate turns the position of a match into a zero-based
         * month.
         */
        private val MONTHS =
            arrayOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

        /**
         * Plain string joining: subfolder "offline" gives "<filesDir>/offline", with no check that
         * the folder exists.
         */
        private fun getDirectoryForPath(subfolder: String, context: Context): String = context.filesDir.toString() + "/" + subfolder

        /**
         * Returns true only when the folder existed as a directory and its whole tree was removed;
         * a missing folder or any exception gives false.
         */
        fun deleteOfflineFilesAtFolder(subfolder: String, context: Context): Boolean {
            try {
                val folder = File(getDirectoryForPath(subfolder, context))
                if (folder.isDirectory()) {
                    return folder.deleteRecursively()
                }
                return false
            } catch (ex: Exception) {
                return false
            }
        }

        /**
         * Copies rather than moves, so the source stays in place. Because overwrite is false and
         * the onError handler throws, the first failed entry aborts the copy with the cause
         * attached.
         */
        @Throws(Exception::class)
        fun moveOfflineFiles(fromSubfolder: String, toSubfolder: String, context: Context) {
            val fromDir = File(getDirectoryForPath(fromSubfolder, context))
            val toDir = File(getDirectoryForPath(toSubfolder, context))

            if (!fromDir.exists()) {
                throw Exception("Source folder (${fromDir}) does not exist.")
            }

            if (toDir.exists()) {
                throw Exception("Destination folder (${toDir}) already exists.")
            }

            fromDir.copyRecursively(toDir, false) { _, e ->
                throw Exception("Unable to move files to ${toDir}", e)
            }
        }

        /**
         * Looks only in the current html folder, without incrementing. Content counts as present
         * only when that folder holds a directory named "scripts".
         */
        fun offlineFilesExist(inSubfolder: String, context: Context): Boolean {
            val dir = File(getHtmlDirectoryAndIncrement(inSubfolder, context, false))
            var result = false
            if (dir.exists()) {
                val files = dir.listFiles()
                result = files.any { it.isDirectory && it.name == "scripts" }
            }

            return result
        }

        /**
         * Takes the first directory named html or html<number>, in listFiles order. "html"
         * resolves to html, or html1 when incrementing; "html3" resolves to html3, or html4. Names
         * like "htmlx" fail toInt and are skipped. With no match the result is "html", even when
         * incrementing.
         */
        private fun getHtmlDirectoryAndIncrement(inSubfolder: String, context: Context, increment: Boolean): String {
            val docsFolder = File(getDirectoryForPath(inSubfolder, context))
            val docsPath = docsFolder.absolutePath

            for (file in docsFolder.listFiles() ?: emptyArray<File>()) {
                if (file.isDirectory && file.name.startsWith("html")) {
                    if (file.name == "html") {
                        return if (increment) "$docsPath/html1" else "$docsPath/html"
                    }
                    try {
                        val number = file.name.substring(4).toInt()
                        return "$docsPath/html${if (increment) number+1 else number}"
                    } catch (e: Exception) { }
                }
            }

            return "$docsPath/html"
        }
    }


    private val mContext: Context = context

    /**
     * Set by initialize; reading either one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSubfolder: String
    private lateinit var mDocumentsPath: String
    /**
     * Stays empty until initialize, and is replaced by the next numbered folder after a sync that
     * updated a database.
     */
    private var mHtmlPath: String = ""
        
    private var mFormName: String? = null
    private var mLibName: String? = null
    private var mOmnisWebUrl: String? = null
    private var mOmnisServer: String? = null
    private var mOmnisPlugin: String? = null
    private var mForceScafUpdate = false

    /**
     * Index 0 holds the library's "<lib>.db" and index 1 holds "omnis.db"; the path array is
     * filled in checkForLocalScafDatabases.
     */
    private val mScafDatabaseName = arrayOf("", "")
    private val mScafDatabasePath = arrayOf("", "")
    /**
     * One server check URL per slot; rebuilt before each sync so it carries the current local
     * version.
     */
    private val mScafConnectStrings = arrayOfNulls<String>(2)
    /**
     * Error texts for a single sync run; syncScafsWithServer clears it before the chain starts.
     */
    private var mScafUpdateErrors = ArrayList<String>()
    /**
     * Set to true when either download reports SUCCESS; it decides whether the html folder is
     * renumbered.
     */
    private var mScafUpdated = false
    var expectLocalSCAFs: Boolean = false

//    ////////////////////////////////////////////////////////////////////////
//    Gets Data from SCAF
//    ////////////////////////////////////////////////////////////////////////

    val offlineFormUrl: String
        get() = mHtmlPath + "/" + mFormName!!.lowercase() + ".htm"

    /**
     * Gives the app's data directory with a trailing "/". When the lookup throws, the exception is
     * only printed, and the !! then throws on the null.
     */
    private val packageDir: String
        get() {
            val pm = mContext.packageManager
            var dataDir: String? = null
            try {
                dataDir = pm.getApplicationInfo(mContext.packageName, 0).dataDir
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return dataDir!! + "/"
        }

    val offlineFormDir: String
        get() = mHtmlPath + "/" + mLibName!!.lowercase() + "/"

    val stringTableJsonFromScaf: String
        get() {
            val table = SCAFUtils.getStringDataFromScaf(
                "SELECT hdr_stringtable from jsappheader",
                File(mScafDatabasePath[SCAFType.APP.index])
            )
            // Callers get the literal "EMPTY" for both a null column and an empty one.
            return if (!table.isNullOrEmpty()) table else "EMPTY"
        }

    val styleDataFromScaf: String?
        get() = SCAFUtils.getStringDataFromScaf(
            "SELECT hdr_styles FROM jsappheader",
            File(mScafDatabasePath[SCAFType.APP.index])
        )

    val screenSizesFromScaf: String?
        get() = SCAFUtils.getStringDataFromScaf(
            "SELECT hdr_screensizes from jsappheader",
            File(mScafDatabasePath[SCAFType.APP.index])
        )

    /**
     * The order matters: the names and mHtmlPath must be set before checkForLocalScafDatabases
     * builds paths from them, and the paths must exist before the header check and version lookup
     * read the files. The delegate hears of offline mode only when the form page was written.
     */
    fun initialize(
        inSubfolder: String,
        formName: String,
        scafName: String,
        omnisWebUrl: String,
        omnisServer: String? = null,
        omnisPlugin: String? = null
    ) {
        mDocumentsPath = getDirectoryForPath(inSubfolder, mContext)
        // Creates the folder so asset copies into it have a parent directory.
        File(mDocumentsPath).mkdirs()

        mSubfolder = inSubfolder
        mFormName = formName
        mLibName = scafName
        mOmnisWebUrl = omnisWebUrl
        mOmnisServer = omnisServer
        mOmnisPlugin = omnisPlugin

        // Setup our SCAF database names ( omnis.db for the base SCAF and library name for this App )
        mScafDatabaseName[0] = mLibName + ".db"
        mScafDatabaseName[1] = "omnis.db"
        mHtmlPath = getHtmlDirectoryAndIncrement(inSubfolder, mContext, false)

        // Copies bundled databases on first use, then checks the header, which may show a blocking
        // dialog.
        checkForLocalScafDatabases()
        evaluateScafIntegrity()
        createScafSyncConnectStrings()

        if (checkForLocalMainHtml()) { delegate.onOfflineModeConfigured(mHtmlPath) }
    }


    private fun getLocalScafPath(scafType: SCAFType): String {
        return mScafDatabasePath[scafType.index]
    }


    //    ////////////////////////////////////////////////////////////////////////
//
//    Asset Utils
//
//    ////////////////////////////////////////////////////////////////////////
    private fun copyAssets(source: String, dest: String) {
        // Failures are only logged, so the caller cannot tell whether the destination file is
        // complete.
        val assetManager = mContext.assets
        var input: InputStream? = null
        var out: OutputStream? = null
        try {
            input = assetManager.open(source)
            out = FileOutputStream(dest)
            copyFile(input, out)
            input.close()
            out.flush()
            out.close()
        } catch (e: Exception) {
            val message = e.message
            Log.e("tag", if (message != null) message else "Error copying assets")
            // A failed copy still closes both streams.
            input?.close()
            out?.close()
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. It closes neither stream; the caller owns both.
     */
    @Throws(IOException::class)
    private fun copyFile(input: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int
        while (input.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
    }

    /**
     * Rebuilds the page on every call. Each attribute value is filled by inserting text just after
     * its opening quote, so data-omnisclass="" becomes data-omnisclass="<form>". Returns true only
     * when the file was written; an IOException goes to the delegate as CheckLocalHTML.
     */
    private fun checkForLocalMainHtml(): Boolean {
        val formPathAndName = mHtmlPath + "/" + mFormName!!.lowercase() + ".htm"
        val fileToCheck = File(formPathAndName)
        if (fileToCheck.exists()) {
            if (!fileToCheck.delete()) {
                Log.e("OMNIS_INTERFACE", "SCAF checkForLocalMainHtml failed to delete file: " + fileToCheck.name)
            }
        }
        val parentDir = File(mHtmlPath)
        if (!parentDir.exists()) {
            parentDir.mkdirs()
        }
        try {
            val htmlContent = readTemplateHTMFile()
            val screenSizes = screenSizesFromScaf
            // String.replace changes every occurrence in the template, not just the first.
            val htmlContent1 =
                htmlContent.replace("data-omnisclass=\"", "data-omnisclass=\"" + mFormName!!)
            val htmlContent2 = htmlContent1.replace(
                "data-omnislibrary=\"",
                "data-omnislibrary=\"" + mLibName!!
            ).replace(
                "data-webserverurl=\"",
                "data-webserverurl=\"_PS_"
            )
            val htmlContent3 = htmlContent2.replace("data-dss=\"", "data-dss=\"" + (screenSizes ?: ""))
            writeStringToFile(htmlContent3, File(formPathAndName))
            return true
        } catch (x: IOException) {
            val message = x.message
            Log.e("No form template", if (message != null) message else "")
            delegate.onScafHandlerError(x.localizedMessage, ScafAction.CheckLocalHTML)
        }
        return false
    }

    /**
     * Reads the whole asset as UTF-8 text. An IOException is turned into an Error, which the
     * IOException catch in checkForLocalMainHtml does not handle.
     */
    private fun readTemplateHTMFile(): String {
        val assetManager = mContext.assets
        try {
            val inputStream = assetManager.open("jsctempl.htm")
            return inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            Log.e("OMNIS_INTERFACE", e.localizedMessage)
            throw Error("No template file found. Ensure 'jsctempl.htm' exists in your project's assets.")
        }
    }

    /**
     * Makes the parent directories, which it finds by cutting the path at its last separator.
     * PrintWriter truncates any existing content, and println adds a line separator after the
     * text.
     */
    @Throws(IOException::class)
    private fun writeStringToFile(text: String, destination: File) {
        val filePath =
            destination.absolutePath.substring(0, destination.absolutePath.lastIndexOf(File.separator))
        val fileDir = File(filePath)
        fileDir.mkdirs()
        if (!destination.exists()) {
            destination.createNewFile()
        }
        val out = PrintWriter(destination)
        out.println(text)
        out.close()
    }
    //    ////////////////////////////////////////////////////////////////////////
//
//    Scaf utils
//
//    ////////////////////////////////////////////////////////////////////////
    private fun checkForLocalScafDatabases() {
        // Iterate and check for local SCAF versions

        for (i in 0..1) {
            // Every path sits directly in the documents folder, e.g. "<documents>/omnis.db".
            mScafDatabasePath[i] = "$mDocumentsPath/" + mScafDatabaseName[i]

            // False means a bundled copy was just placed on disk, so its contents are unpacked
            // into the html folder; existing or unbundled databases are left alone.
            if (!checkAndCreateScaf(i)) {
                SCAFUtils.extractScafDatabase(File(mScafDatabasePath[i]), SCAFUtils.scafTypeForIndex(i), File(mHtmlPath))
            }

        }
    }

    /**
     * Returns true when there is nothing to copy: the file already exists, or the asset is absent.
     * Returns false after a copy attempt, even if copyAssets failed and only logged it.
     */
    private fun checkAndCreateScaf(dBaseNo: Int): Boolean {
        val fileToCheck = File(mScafDatabasePath[dBaseNo])
        if (fileToCheck.exists()) {
            return true
        }

        //There was no file on disk so we'll try load the resource
        val assetManager = mContext.assets
        var inputStream: InputStream?
        try {
            inputStream = assetManager.open(mScafDatabaseName[dBaseNo])
            inputStream.close()
        } catch (e: IOException) {
            val tag = "Scaf " + mScafDatabaseName[dBaseNo] + " not in resources"
            val message = e.message
            Log.w(tag, if (message != null) message else "")
            return true
        }

        copyAssets(mScafDatabaseName[dBaseNo], mScafDatabasePath[dBaseNo])
        return false
    }

    /**
     * Doubling single quotes keeps the name a single SQL literal, so a'b becomes 'a''b'.
     */
    fun getFormJsonFromScaf(formName: String): String? {
        return SCAFUtils.getStringDataFromScaf(
            "SELECT form_json from jsforms WHERE form_name='" + formName.replace("'", "''") + "'",
            File(mScafDatabasePath[SCAFType.APP.index])
        )
    }

    @Throws(IOException::class)
    fun getResourceContent(path: String, charset: Charset = Charsets.UTF_8): String? {
        // The path is resolved under the current html folder; a path such as "../x" that leaves
        // that folder returns null.
        val file = File("$mHtmlPath/$path")

        if (!isInsideFolder(file, File("$mHtmlPath/"))) {
            return null
        }

        if (file.exists()) {
            var text = file.bufferedReader(charset).use { it.readText() }
            // Only the UTF-8 case is checked for a byte-order mark; other charsets return the text
            // unchanged.
            if (charset == Charsets.UTF_8 && text.startsWith("\uFEFF")) {
                // Strip a leading UTF-8 BOM.
                text = text.replaceFirst("\uFEFF", "")
            }
            return text
        }
        return null
    }

    /**
     * Canonical paths resolve "..". The added separator stops a sibling such as ".../html10" from
     * matching the prefix ".../html1".
     */
    @Throws(IOException::class)
    private fun isInsideFolder(file: File, folder: File): Boolean {
        val folderPath = folder.canonicalPath
        val prefix = if (folderPath.endsWith(File.separator)) folderPath else folderPath + File.separator
        val filePath = file.canonicalPath
        return filePath == folderPath || filePath.startsWith(prefix)
    }

    //    ////////////////////////////////////////////////////////////////////////
//
//    SCAF Sync
//
//    ////////////////////////////////////////////////////////////////////////
    /**
     * Ensures the SCAF is synced with the server
     */
    fun checkForScafSync() {
        // Rebuilt first so the version sent to the server matches the file on disk now.
        createScafSyncConnectStrings()
        syncScafsWithServer()
    }

    /**
     * Slot 0 reads jsappheader and other slots read jsomnisheader, taking hdr_version from the
     * first row. An SQLiteException is logged and gives an empty string.
     */
    private fun getScafVersion(dBaseNo: Int): String {
        var version = ""
        var db: SQLiteDatabase? = null

        try {
            db = SQLiteDatabase.openDatabase(
                mScafDatabasePath[dBaseNo],
                null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY
            )
            var selectQuery = "SELECT * from jsomnisheader"
            if (dBaseNo == 0) {
                selectQuery = "SELECT * from jsappheader"
            }
            val cursor = db!!.rawQuery(selectQuery, null)
            if (cursor != null) {
                cursor.moveToFirst()
                version = cursor.getString(cursor.getColumnIndexOrThrow("hdr_version"))
                cursor.close()
            }
        } catch (e: SQLiteException) {
            Log.e("Error opening database", if (e.message != null) e.message!! else "Unknown error")
        }
        db?.close()
        return version
    }

    //    ////////////////////////////////////////////////////////////////////////
//
//    SCAF Sync Helper
//
//    ////////////////////////////////////////////////////////////////////////
    /**
     * Formats the function string for our SCAF checks
     */
    private fun createScafSyncConnectStrings() {
        val requestURL = arrayOf("", "")
        var omnisServer: String? = ""
        if (!mOmnisServer.isNullOrEmpty()) {
            omnisServer = "OmnisServer=" + mOmnisServer + "&"
        }
        requestURL[0] = "/jsclient?" + omnisServer + "__OmnisCmd=checkappscaf"
        requestURL[1] = "/jsclient?" + omnisServer + "__OmnisCmd=checkomnisscaf"

        for (i in 0..1) {
            var libraryString = ""
            if (i == 0) {
                libraryString = "," + mLibName!!
            }
            val scafPath = getLocalScafPath(SCAFUtils.scafTypeForIndex(i))
            val fileToCheck = File(scafPath)

            if (fileToCheck.exists()) {
                // Get Db version & send it to Omnis
                val version = getScafVersion(i)
                mScafConnectStrings[i] = mOmnisWebUrl + (mOmnisPlugin ?: "") + requestURL[i] + libraryString + "," + version
            } else {
                mScafConnectStrings[i] = mOmnisWebUrl + (mOmnisPlugin ?: "") + requestURL[i] + libraryString
            }
        }
    }

    /**
     * Sends a HEAD request; reading inputStream forces it to run. Returns the Content-Length
     * value, which is -1 when the header is absent or on any IOException; the connection is always
     * disconnected.
     */
    private fun tryGetFileSize(url: URL): Int {
        var conn: HttpURLConnection? = null
        return try {
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.inputStream
            conn.contentLength
        } catch (e: IOException) {
            -1
        } finally {
            conn?.disconnect()
        }
    }

    //    ////////////////////////////////////////////////////////////////////////
//
//    SCAF Async Downloads
//
//    ////////////////////////////////////////////////////////////////////////
    /**
     * Begins the process of syncing the SCAFs with the server, this begins an asynchronous
     * chain of events in order to sync each SCAF individually.
     */
    private fun syncScafsWithServer() {
        //Start off the chain of downloading each SCAF asynchronously
        mScafUpdateErrors.clear()
        // Resetting here makes the final report cover this run only.
        mScafUpdated = false
        downloadSCAF(SCAFType.APP)
    }


    /**
     * The completion lambda continues the chain, so OMNIS starts only after APP finishes. A null
     * connect string is passed on as "".
     */
    private fun downloadSCAF(scafType: SCAFType) {
        // Download this and pass the next with a complete handler
        val task = SCAFDownloadTask(scafType, mScafConnectStrings[scafType.index] ?: "", getLocalScafPath(scafType), mHtmlPath) { type, result ->
            onSCAFDownloadComplete(type, result)
        }
        task.execute()
    }

    /**
     * Results that are neither FAIL nor SUCCESS record nothing, yet the chain still advances.
     */
    private fun onSCAFDownloadComplete(scafType: SCAFType, result: SCAFDownloadResult) {
        if (result.state == SCAFDownloadResultType.FAIL) {
            addUpdateScafError(scafType.index, result.errorText)
        } else if (result.state == SCAFDownloadResultType.SUCCESS) {
            mScafUpdated = true
        }

        if (scafType == SCAFType.APP) {
            // Continue to the next one
            downloadSCAF(SCAFType.OMNIS)
        } else {
            // Finished an SCAF sync
            if (mScafUpdated) {
                // Update the HTML path so we can load offline HTML
                val newPath = getHtmlDirectoryAndIncrement(mSubfolder, mContext, true)
                // Copying before deleting means that when the copy fails, the old folder and path
                // stay in use; the current folder is renamed e.g. html to html1.
                if (File(mHtmlPath).copyRecursively(File(newPath))) {
                    File(mHtmlPath).deleteRecursively()
                    mHtmlPath = newPath
                }
            }

            // Reported before the page is rebuilt, so the delegate already has the new html path.
            delegate.onScafUpdateCompleted(mScafUpdated, mScafUpdateErrors.toTypedArray(), mHtmlPath)

            if (checkForLocalMainHtml()) { delegate.onOfflineModeConfigured(mHtmlPath) }

            evaluateScafIntegrity()
        }
    }

    /**
     * Example: library MyLib with error "timeout" gives "MyLib (timeout)"; a null error gives just
     * "MyLib".
     */
    private fun addUpdateScafError(scafTypeIndex: Int, errorText: String?) {
        val errText = if (errorText == null) "" else " ($errorText)"
        var identifier: String? = null
        if (scafTypeIndex == SCAFType.APP.index) {
            identifier = mLibName
        } else if (scafTypeIndex == SCAFType.OMNIS.index) {
            identifier = "Omnis Base"
        } else {
            identifier = "Unknown File"
        }
        mScafUpdateErrors.add(identifier + errText)
    }

// //////////////////////////////////////////////////////////
//
//     SCAF Integrity Checks
//
// //////////////////////////////////////////////////////////
private fun evaluateScafIntegrity(): Boolean {
    // Call Database Version Compatibility & SCAF integrity

    // If the app DB doesn't exist then we don't proceed.
    val appDBFile = File(mScafDatabasePath[0])
    // Returns true with no checks when the library database is absent. Otherwise codes 1 and 2 get
    // their own messages, and 3 and 4 share the last one. The dialog cannot be dismissed, and OK
    // finishes the activity, so mContext must be an Activity or the cast throws.
    if (!appDBFile.exists()) { return true }

    val errCode = checkScafIntegrity()
    if (errCode > 0) {
        // Error - SCAF not valid!
        var errMessage = ""
        when (errCode) {
            1 -> errMessage = "This application SCAF was generated using a previous version of Omnis SDK. Please contact the application provider."
            2 -> errMessage = "You are no longer authorized to use this application - Please contact the application provider"
            else -> errMessage = "You are not authorized to use this application - Please contact the application provider"
        }
        AlertDialog.Builder(mContext)
            .setTitle("Error $errCode")
            .setMessage(errMessage)
            .setPositiveButton(ResourceRelay.getString(mContext, "ok")) { _, _ ->
                (mContext as Activity).finish()
            }
            .setCancelable(false)
            .show()

        return false
    }

    return true
}

    /**
     * Codes: 0 valid, 1 header unreadable, 4 decryption failed (shown in a Toast), 2 date check
     * failed, 3 library name differs from mLibName.
     */
    private fun checkScafIntegrity(): Int {
        // Ensure we are using the correct database version
        val errCode = 0
        var binary: ByteArray? = null

        try {
            val db = SQLiteDatabase.openDatabase(
                mScafDatabasePath[0],
                null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY
            )
            val selectQuery = "SELECT hdr_binary from jsappheader"
            val cursor = db.rawQuery(selectQuery, null)
            if (cursor != null) {
                cursor.moveToFirst()
                binary = cursor.getBlob(0)
                cursor.close()
                db.close()
            }
        } catch (e: Exception) {
            Log.w("SCAF CONTROLLER", "Unable to read binary header")
            return 1
        }

        val headerSearchStr: String
        try {
            // The first 8 decrypted bytes are dropped before the text is searched.
            headerSearchStr = blowfishDecrypt(binary, 8)
        } catch (e: Exception) {
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show()
            return 4
        }

        // The five characters before the first '*' are the date part and everything after it is
        // the library name, so "...mar24*MyLib" gives "mar24" and "MyLib".
        var date = headerSearchStr.substring(headerSearchStr.indexOf("*") - 5, headerSearchStr.indexOf("*"))

        if (!checkDate(date)) { return 2 }

        var libraryName = headerSearchStr.substring(headerSearchStr.indexOf("*") + 1)
        // Case-insensitive, so "MYLIB" matches a library named "MyLib".
        if (!libraryName.equals(mLibName!!, ignoreCase = true)) return 3
        return errCode
    }

    /**
     * Months are tried in order until one is found; a string with no month name passes. Because
     * monthNo has been incremented past the match, monthNo - 1 is the zero-based month.
     */
    private fun checkDate(dateString: String): Boolean {
        var monthPos: Int = -1
        var monthNo: Int = 0
        while (monthNo < MONTHS.size && monthPos == -1) {
            monthPos = dateString.indexOf(MONTHS[monthNo++])
        }

        if (monthPos == -1) {
            return true
        }

        val year: Int
        // Month first, as in "mar24": the year is what follows the three letters. Otherwise the
        // first two characters are the year.
        if (monthPos == 0) {
            year = dateString.substring(monthPos + 3).toInt()
        } else {
            year = dateString.substring(0, 2).toInt()
        }
        
        // The limit is the first day of the month after the stamped one; the check passes until
        // the current time is after it.
        val timeBomb = GregorianCalendar(year + 2000, monthNo - 1, 1)
        timeBomb.add(Calendar.MONTH, 1)
        val now = GregorianCalendar()

        return !now.after(timeBomb)
    }

    /**
     * ECB without padding needs an input length that is a multiple of 8 bytes, otherwise doFinal
     * throws. Trailing zero bytes are trimmed, the first stripBytes bytes are dropped, and the
     * rest is decoded as UTF-8.
     */
    private fun blowfishDecrypt(bytes: ByteArray?, stripBytes: Int): String {
        val KeyData: ByteArray = BLOWFISH_KEY.toByteArray()
        val KS = SecretKeySpec(KeyData, "Blowfish")
        val cipher = Cipher.getInstance("Blowfish/ECB/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, KS)
        val decrypted: ByteArray = cipher.doFinal(bytes)
        var lastByte = decrypted.size - 1

        // Walks back over zero bytes so that block fill is not part of the returned text.
        while (decrypted[lastByte] == 0.toByte()) { lastByte -= 1 }

        return String(decrypted, stripBytes, lastByte + 1 - stripBytes)
    }
}
