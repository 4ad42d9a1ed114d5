/*
 * A Robolectric test helper. settings stores preferences, and start then builds MainActivity
 * through its full lifecycle. The other helpers read the WebView shadow, dialogs and menu. The
 * main looper runs queued work only when idle, waitFor or scripts drive it, so each action has to
 * be followed by one of them.
 */
package net.alrato.android

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider

import net.alrato.android.settings.OMSettings
import net.alrato.omnisinterface.JSBridge
import net.alrato.omnisinterface.webview.OMWebContainer

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as Android does, with chosen settings, and plays the page's side through the JS bridge.
 */
object AppHarness {
    /**
     * Each test gets a fresh Application, so it is read on every use rather than held.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Stores settings as the settings screen does (values as text, typed by settings.xml). */
    fun settings(vararg values: Pair<String, Any?>) {
        // The settings are loaded before writing. Null values are passed on as null rather than as
        // the text "null".
        OMSettings.loadSettings(app)
        for ((id, value) in values) OMSettings.setSetting(id, value?.toString(), app)
    }

    fun start(intent: Intent? = null): MainActivity {
        // Each test has a new Application, but the view model factory keeps the first one it saw in a static.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // FileProvider caches each authority's roots, and each test has a new files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // setup runs create, start, postCreate, resume and visible; idle then runs whatever those
        // steps posted.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    /** Creates the manifest's content providers whose names start with prefix, as Android does when the app starts (Robolectric doesn't). */
    fun createProviders(prefix: String) {
        @Suppress("UNCHECKED_CAST")
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            .filter { it.name.startsWith(prefix) }
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until done() while real threads and HTTP are at work; fails after timeoutMs. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // The deadline uses wall-clock time, since the work being waited for runs on real threads.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            // The deadline is checked after done(), so work that finishes on the last pass still
            // counts.
            check(System.currentTimeMillis() < end) { "Timed out" }
            // The short sleep gives background threads time to post back.
            Thread.sleep(10)
        }
    }

    fun webView(activity: Activity): WebView = activity.findViewById<OMWebContainer>(R.id.omweb_container).webView

    fun bridge(activity: Activity): JSBridge =
        shadowOf(webView(activity)).getJavascriptInterface(JSBridge.INTERFACE_NAME) as JSBridge

    /** Sends a message to the bridge as the page does, and runs what it posts to the main thread. */
    fun send(activity: Activity, id: String, data: Any? = null, returnFunction: String? = "pageCallback") {
        // Builds the JSON the bridge reads, with ID, Data and ReturnFunction. org.json drops a key
        // whose value is null, so a null Data or ReturnFunction leaves that key out.
        bridge(activity).sendMessage(JSONObject().put("ID", id).put("Data", data).put("ReturnFunction", returnFunction).toString())
        idle()
    }

    /** The last script the app ran in the page. */
    fun lastScript(activity: Activity): String? = shadowOf(webView(activity)).lastEvaluatedJavascript

    /** Title and message of the dialog on screen, or null. */
    fun dialog(): Pair<String?, String?>? {
        // Only a dialog that is showing counts, so a dismissed one gives null.
        val dialog: Dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return null
        // AppCompat dialogs use their own title id; the platform id is the fallback.
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
            ?: dialog.findViewById(android.R.id.title)
        return title?.text?.toString() to dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    /** The titles of the action bar's visible menu items. */
    fun visibleMenuItems(activity: Activity): List<String> {
        // Idling first lets pending menu invalidations reach the toolbar's menu.
        idle()
        val menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    /**
     * Runs the main thread task by task until count scripts starting with prefix have run in the page (or timeoutMs
     * has passed), and returns them in order.
     */
    fun scripts(activity: Activity, prefix: String, count: Int, timeoutMs: Long = 20000): List<String> {
        val web = shadowOf(webView(activity))
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = mutableListOf<String>()
        // The shadow keeps only the last script. A new one is spotted by a change of reference,
        // and the looper runs one task at a time so that each script is seen in turn.
        var last = web.lastEvaluatedJavascript
        val end = System.currentTimeMillis() + timeoutMs
        while (scripts.size < count && System.currentTimeMillis() < end) {
            // Sleeping while idle lets real threads post more tasks before the deadline.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            val script = web.lastEvaluatedJavascript
            if (script !== last) {
                if (script?.startsWith(prefix) == true) scripts += script
                last = script
            }
        }
        // Holds fewer than count scripts when time runs out; no error is raised.
        return scripts
    }
}
