/*
 * Tests library pieces the app builds on: FileUploader's pick-and-upload flow against a
 * StubServer, BackgroundTaskManager's background runs, the web view's chrome client for
 * geolocation prompts and full-screen views, and protobuf parameter extraction. upload drives a
 * whole upload. It starts pickFile, grants the camera permission FileUploader asks for, answers
 * the document chooser with a local file and waits for the result callback. Outcomes are read from
 * the result alert dialog and from the server's stored files. Each test gets a new stub server,
 * which is stopped after it.
 */
package net.alrato.android

import android.Manifest
import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.serialization.SerialId
import kotlinx.serialization.internal.SerialClassDescImpl
import kotlinx.serialization.protobuf.ProtoNumberType
import kotlinx.serialization.protobuf.ProtoType
import kotlinx.serialization.protobuf.extractParameters

import net.alrato.omnisinterface.BackgroundTaskManager
import net.alrato.omnisinterface.FileUpload.FileUploader
import net.alrato.omnisinterface.webview.OMWebContainer
import net.alrato.stubs.StubServer

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Port 0 picks a free port, and each test instance gets its own server.
     */
    private val server = StubServer.start(0)
    /**
     * 20000 bytes of a repeating pattern, so a partial or reordered upload differs from the
     * original.
     */
    private val data = ByteArray(20000) { (it * 31 % 251).toByte() }
    /**
     * The last chooser intent from upload, kept so that tests can check what it offered.
     */
    private var chooser: Intent? = null

    @After
    fun stop() = server.stop()

    /** Answers FileUploader's camera permission request as the user does: granted. */
    private fun grantCamera(activity: MainActivity) {
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // Consumes the activity started for the permission request, so the next read yields the
        // chooser.
        shadowOf(activity).nextStartedActivityForResult // the system's permission screen
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    /** Picks "report.pdf" (bytes) in the document chooser for an upload to url; returns the callback's value. */
    private fun upload(activity: MainActivity, url: String, maxSize: Long = 0, bytes: ByteArray = data,
                       extraInfo: JSONObject = JSONObject(), afterPick: () -> Unit = {}): Boolean? {
        val file = File(activity.filesDir, "report.pdf").apply { writeBytes(bytes) }
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf") // Robolectric's is empty
        var result: Boolean? = null
        // A maxSize of 0 does not block the 20000-byte upload; the callback stores its Boolean for
        // the wait below.
        FileUploader.GetInstance(url, maxSize, null).pickFile(activity, extraInfo) { result = it }
        grantCamera(activity)
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // Choosing the file starts the upload. afterPick runs right after the choice, before the
        // wait for the callback with a 20_000 limit.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        afterPick()
        AppHarness.waitFor(20_000) { result != null }
        return result
    }

    private fun resultDialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).let { "${it.title}: ${it.message}" }

    @Test
    fun aPickedFileIsUploadedWithProgressAndSuccess() {
        val activity = AppHarness.start()
        val types = JSONObject().put("uploadTypes", "application/pdf,.pdf,image/png")
        assertEquals(true, upload(activity, server.url() + "/upload", extraInfo = types))
        val open = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // uploadTypes mixes MIME types and an extension, and only the MIME entries reach
        // EXTRA_MIME_TYPES.
        assertArrayEquals(arrayOf("application/pdf", "image/png"), open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertArrayEquals(data, server.uploads.stored("report.pdf").readBytes())

        // The progress dialog lives in a fragment tagged "upload".
        val progress = (activity.fragmentManager.findFragmentByTag("upload") as DialogFragment).dialog
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.uploadFilesProg).progress)
        assertEquals("100%", progress.findViewById<TextView>(R.id.uploadFilesProgMessage).text.toString())
        // Sizes are shown in whole KB: 20000 bytes is 20000 / 1024 = 19.53 KB, shown as 19.
        assertEquals("Uploaded 19 KB of 19 KB", progress.findViewById<TextView>(R.id.uploadFilesMessage).text.toString())
        assertEquals("report.pdf", progress.findViewById<TextView>(R.id.uploadFilesFileName).text.toString())
        assertEquals("Upload complete: report.pdf was uploaded.", resultDialog())
    }

    @Test
    fun aFileOverTheLimitIsNotSent() {
        val activity = AppHarness.start()
        // An 11-byte file is over the 10-byte limit, so the callback gets false, the message
        // states the limit and nothing is stored.
        assertEquals(false, upload(activity, server.url() + "/upload", maxSize = 10, bytes = ByteArray(11)))
        assertEquals("Upload failed: report.pdf could not be uploaded.\n\nThe file is larger than the limit of 10 bytes.", resultDialog())
        assertFalse(server.uploads.stored("report.pdf").exists())
    }

    @Test
    fun anOfflineUrlShowsTheOfflineMessage() {
        val activity = AppHarness.start()
        // A file URL counts as offline: after the permission is granted no chooser is started, and
        // a dialog explains why.
        FileUploader.GetInstance("file:///data/offline/upload", 0, null).pickFile(activity, JSONObject()) { }
        grantCamera(activity)
        AppHarness.idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("Upload failed" to "Files cannot be uploaded in offline mode.", AppHarness.dialog())
    }

    @Test
    fun aServerErrorFailsWithTheServersMessage() {
        server.uploads.stored("report.pdf").mkdirs() // the server can't store a file under that name
        val activity = AppHarness.start()
        assertEquals(false, upload(activity, server.url() + "/upload"))
        val message = resultDialog()
        // The message carries the server's status line and its own error text.
        assertTrue(message, message.startsWith("Upload failed: report.pdf could not be uploaded.\n\n500 - Internal Server Error"))
        assertTrue(message, message.contains("Cannot store report.pdf"))
    }

    @Test
    fun aCancelledUploadEndsAsCancelled() {
        val activity = AppHarness.start()
        // cancelUpload is called on the instance from GetInstance with no arguments, right after
        // the pick, and the result ends as false.
        assertEquals(false, upload(activity, server.url() + "/upload") { FileUploader.GetInstance().cancelUpload() })
        assertEquals("Upload failed: The upload of report.pdf was cancelled.", resultDialog())
    }

    @Test
    fun aBackgroundTaskResultReachesItsContinuationOnTheMainThread() {
        var worker: Thread? = null
        var result: Any? = null
        var onMain = false
        // The task receives 21 and returns 42 on a worker thread, and the continuation receives
        // the result on the main looper.
        BackgroundTaskManager.runInBackground({ worker = Thread.currentThread(); (it as Int) * 2 }, 21) {
            result = it
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
        AppHarness.waitFor(20_000) { result != null }
        assertEquals(42, result)
        assertTrue(onMain)
        assertNotEquals(Looper.getMainLooper().thread, worker)
        // The running count drops back to 0 once the task has completed.
        assertEquals(0, BackgroundTaskManager.runningTaskCount)
    }

    @Test
    fun aCancelledBackgroundTaskIsDropped() {
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        var delivered = false
        // The latches keep the task running until after it is cancelled, and cancelTask lowers the
        // running count at once.
        val task = BackgroundTaskManager.runInBackground({ started.countDown(); release.await(); "late" }) { delivered = true }
        assertTrue(started.await(20, TimeUnit.SECONDS))
        assertEquals(1, BackgroundTaskManager.runningTaskCount)
        BackgroundTaskManager.cancelTask(task)
        assertEquals(0, BackgroundTaskManager.runningTaskCount)
        release.countDown()
        AppHarness.waitFor(20_000) { task.status == AsyncTask.Status.FINISHED }
        // After the task finishes, idle runs any posted work, and the continuation must still not
        // have run.
        AppHarness.idle()
        assertFalse(delivered)
    }

    @Test
    fun aGeolocationPromptAsksForLocationThenAllowsTheOrigin() {
        val activity = AppHarness.start()
        val chrome = shadowOf(AppHarness.webView(activity)).webChromeClient
        var allowed: Triple<String?, Boolean, Boolean>? = null
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:8088") { origin, allow, retain -> allowed = Triple(origin, allow, retain) }
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // The callback stays uncalled until the location permission is granted; after that it
        // allows the origin without retaining the choice.
        assertNull(allowed)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(Triple("http://localhost:8088", true, false), allowed)
    }

    @Test
    fun theFullScreenViewCoversTheWebContainerUntilHidden() {
        val activity = AppHarness.start()
        val container = activity.findViewById<OMWebContainer>(R.id.omweb_container)
        val chrome = shadowOf(container.webView).webChromeClient
        val fullScreen = FrameLayout(activity).apply { addView(View(activity)) }
        var hidden = false
        chrome.onShowCustomView(fullScreen, WebChromeClient.CustomViewCallback { hidden = true })
        // onShowCustomView adds the view as the container's last child and hides the web view.
        assertEquals(container, fullScreen.parent)
        assertEquals(fullScreen, container.getChildAt(container.childCount - 1))
        assertEquals(View.GONE, container.webView.visibility)

        chrome.onHideCustomView()
        assertNull(fullScreen.parent)
        assertEquals(View.VISIBLE, container.webView.visibility)
        // onHideCustomView removes the view, shows the web view again and calls the callback.
        assertTrue(hidden)
    }

    @Test
    fun extractParametersGivesTheAnnotatedTagAndTypeOrTheDefaults() {
        val desc = SerialClassDescImpl("Message").apply {
            addElement("id"); pushAnnotation(SerialId(7)); pushAnnotation(ProtoType(ProtoNumberType.FIXED))
            addElement("name")
        }
        assertEquals(7 to ProtoNumberType.FIXED, extractParameters(desc, 0))
        // The first element carries SerialId 7 and FIXED. The second has no annotations, so it
        // gets tag 2, one more than its index of 1, and the DEFAULT number type.
        assertEquals(2 to ProtoNumberType.DEFAULT, extractParameters(desc, 1))
    }
}
