/*
 * Drives the bridge between the page and a started MainActivity under Robolectric, sending
 * messages by ID through AppHarness and checking what comes back. Most tests call send and then
 * answered, which expects the last script evaluated in the web view to be the callbackFromWrapper
 * call for pageCallback. Intents, dialogs, the print manager, vibrator and media player are
 * observed through Robolectric shadows or Mockito mocks rather than through the system. The
 * activity is created on first use, once per test.
 */
package net.alrato.android

import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.os.Vibrator
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.ValueCallback

import androidx.appcompat.app.AlertDialog

import java.io.File

import net.alrato.android.settings.OMSettings
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.webview.OMWebContainer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.any
import org.mockito.Mockito.eq
import org.mockito.Mockito.isNull
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val activity by lazy { AppHarness.start() }

    /**
     * returnFunction defaults to the name that answered expects; passing null sends a message that
     * asks for no answer.
     */
    private fun send(id: String, data: Any? = null, returnFunction: String? = "pageCallback") =
        AppHarness.send(activity, id, data, returnFunction)

    /**
     * The comparison is exact: the whole last script must equal the callbackFromWrapper call with
     * result and pageCallback, each in single quotes.
     */
    private fun answered(result: String) = assertEquals("callbackFromWrapper('$result', 'pageCallback')", AppHarness.lastScript(activity))

    @Test
    fun pageLearnsIdFormAddressFeaturesSettingsLocaleAndSize() {
        send("getID")
        // DEVICE_ID must be non-null here, and the bridge answers with the same value that
        // OmnisInterface holds.
        answered(OmnisInterface.DEVICE_ID!!)
        send("GetFormAddress")
        answered("http://localhost:8088/jschtml/main.htm")
        // An unknown ID, or a message without a return function, gets no answer.
        send("noSuchAction", "x")
        send("getID", returnFunction = null)
        // The form address is still the last script, which shows that neither of the two messages
        // before it produced an answer.
        answered("http://localhost:8088/jschtml/main.htm")

        val bridge = AppHarness.bridge(activity)
        // Features are only checked for containment, so other feature names may also be present.
        assertTrue(listOf("PRINT_PDF", "SHOW_PDF", "PREFERRED_LOCALE", "STORED_PREFS").all { it in bridge.getFeatures() })
        // Settings come back as strings, and DEBUG_WEBVIEW reads "false" in a freshly started app.
        assertEquals("false", bridge.getSetting("DEBUG_WEBVIEW"))
        send("setPreferredLocale", "de_AT")
        assertEquals("de_AT", bridge.getPreferredLocale())

        // Laying the container out at 320 by 200 makes it report its size to the page; idle lets
        // posted work run before the script is read, and contains allows for code around the call.
        activity.findViewById<OMWebContainer>(R.id.omweb_container).layout(0, 0, 320, 200)
        AppHarness.idle()
        assertTrue(AppHarness.lastScript(activity)!!.contains("sizeChanged(320, 200)"))
    }

    @Test
    fun callReturnFunctionRunsTheFunctionTextWithItsParams() {
        val handler = ValueCallback<String> {}
        AppHarness.bridge(activity).callReturnFunction("function(a, b) { return a + b; }", arrayOf("1", "it's"), handler)
        AppHarness.idle()
        val webView = shadowOf(AppHarness.webView(activity))
        // The function text is wrapped in parentheses and called with each parameter as a
        // double-quoted string, so the apostrophe in it's passes through unchanged. The handler
        // must reach the web view as the same object.
        assertEquals("(function(a, b) { return a + b; })(\"1\",\"it's\");", webView.lastEvaluatedJavascript)
        assertSame(handler, webView.lastEvaluatedJavascriptCallback)
    }

    @Test
    fun loadAndSavePrefGoThroughTheCommsDelegateToSettings() {
        // The savePref key carries a _SETTING_ prefix that is absent when the value is read back.
        // Settings are reloaded from the app first, so the saved value is seen.
        send("savePref", JSONObject().put("key", "_SETTING_LocalDBName").put("value", "forms.db"))
        OMSettings.loadSettings(AppHarness.app)
        assertEquals("forms.db", OMSettings.getSettingString("LocalDBName"))

        send("loadPref", JSONObject().put("key", "_SETTING_LocalDBName").put("omnisIndex", "1").put("formIndex", "2").put("dataIndex", "x"))
        // loadPref answers through setInstanceVar rather than callbackFromWrapper: omnisIndex and
        // formIndex go in as bare numbers, while dataIndex and the stored value go in as quoted
        // strings.
        assertEquals("window.wrapperInterface.setInstanceVar(1, 2, \"x\", \"forms.db\");", AppHarness.lastScript(activity))
    }

    @Test
    fun showDialogAnswersThePressedButtonsId() {
        val buttons = JSONArray().put(JSONObject().put("id", 7).put("type", "POSITIVE").put("text", "Yes"))
            .put(JSONObject().put("id", 8).put("type", "NEGATIVE").put("text", "No"))
        send("showDialog", JSONObject().put("title", "Delete").put("message", "Sure?").put("buttons", buttons))
        assertEquals("Delete" to "Sure?", AppHarness.dialog())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHarness.idle()
        // Pressing NEGATIVE answers that button's own id, 8, not its position or its text.
        answered("8")
    }

    @Test
    fun urlCallEmailSmsAndPdfStartTheirIntents() {
        // The file sits under filesDir, so showPDF can share it through the app's file provider as
        // a content URI.
        val pdf = File(activity.filesDir, "doc.pdf").apply { writeText("%PDF-1.4") }
        send("ShowUrl", "https://localhost/help")
        send("makeCall", "0123")
        send("sendEmail", JSONObject().put("to", "a@b.c").put("subject", "Hi"))
        send("sendSms", JSONObject().put("number", "0456").put("body", "Hello"))
        send("showPDF", pdf.path)
        // generateSequence stops at the first null, when no started activity is left. Reversing
        // the list puts the intents in the order their messages were sent.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()
        assertEquals(listOf("${Intent.ACTION_VIEW} https://localhost/help", "${Intent.ACTION_DIAL} tel:0123",
            "${Intent.ACTION_SENDTO} mailto:", "${Intent.ACTION_SENDTO} smsto:0456",
            "${Intent.ACTION_VIEW} content://net.alrato.sevenminuteguitarworkout.fileprovider/files/doc.pdf"),
            started.map { "${it.action} ${it.dataString}" })
        // The email intent's data is only the mailto scheme; the address travels in EXTRA_EMAIL,
        // the SMS text travels in sms_body, and the PDF intent carries its MIME type.
        assertEquals("a@b.c Hello application/pdf", "${started[2].getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single()} " +
            "${started[3].getStringExtra("sms_body")} ${started[4].type}")
    }

    /** Sends printPDF for a local report.pdf to a print manager that stands in for the system's; returns its adapter. */
    private fun printReport(): PrintDocumentAdapter {
        val pdf = File(activity.filesDir, "report.pdf").apply { writeText("%PDF-1.4 report") }
        val printManager = mock(PrintManager::class.java)
        var base: Context = activity
        // Walks down the ContextWrapper chain to the ContextImpl at its base, whose shadow can be
        // given a replacement system service. The activity then gets the mock when it asks for
        // PRINT_SERVICE.
        while (base is ContextWrapper) base = base.baseContext
        Shadow.extract<ShadowContextImpl>(base).setSystemService(Context.PRINT_SERVICE, printManager)
        send("printPDF", pdf.path)
        answered("OK")

        val adapter = ArgumentCaptor.forClass(PrintDocumentAdapter::class.java)
        // The print job is named after the file, and the attributes argument is null.
        verify(printManager).print(eq("report.pdf"), adapter.capture(), isNull())
        return adapter.value
    }

    @Test
    fun printPdfWritesTheNamedFileIntoThePrintDestination() {
        val adapter = printReport()
        val out = File(activity.cacheDir, "printed.pdf")
        val callback = mock(PrintDocumentAdapter.WriteResultCallback::class.java)
        // Any AsyncTask the adapter starts runs at once on the calling thread, so the copy has
        // finished before the callback is checked.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES),
            ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY),
            CancellationSignal(), callback)
        AppHarness.idle()
        verify(callback).onWriteFinished(any())
        // The print destination receives an exact copy of the named file's bytes.
        assertEquals("%PDF-1.4 report", out.readText())
    }

    @Test
    fun aPrintDismissedBeforeAnyWriteLetsTheNextPrintStart() {
        printReport().onFinish() // the print dialog closed without asking for the document
        // The second printReport passes only if the first print's onFinish left the bridge ready
        // to take another printPDF, which again answers OK.
        printReport().onFinish()
    }

    @Test
    fun vibrateAndBeepUseTheDevice() {
        send("vibrate", JSONObject().put("time", 300))
        // The time value is passed to the vibrator as milliseconds.
        assertEquals(300L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)

        // Robolectric's media player needs media info registered for the beep resource's URI
        // before it can be prepared. The create listener captures the shadow of the player that
        // beep makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${activity.packageName}/${R.raw.beep}"),
            ShadowMediaPlayer.MediaInfo(200, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        send("beep")
        // STARTED shows that beep both prepared the player and started it.
        assertEquals(ShadowMediaPlayer.State.STARTED, player?.state)
    }
}
