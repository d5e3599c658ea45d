/*
 * Test-side helpers shared by the Robolectric tests, plus run, which replays a file of calls.
 * start builds MainActivity with shared storage at /sdcard and StrictMode's file-URI check on.
 * call turns JSON text into plain maps, lists and values and sends it over the activity's engine
 * with a Reply that records the answer. registerBrowser gives the package manager an http and
 * https viewer. Callers read the outcome from Reply.text right after call returns.
 */
package com.obnebex.wanmol

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.StrictMode
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Paths

/**
 * The start: Android launches App and MainActivity under Robolectric, and this class plays the
 * Dart side, sending each call of the file named by -Dcalls (`CHANNEL METHOD [JSON]` a line).
 * `mvn -q test -Dtest=Launch -Dcalls=FILE [-Daction=ACTION]`
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun run() {
        // Lines logged while the app started, before the stream was set, are printed first; from
        // then on ShadowLog writes straight to standard output.
        ShadowLog.getLogs().forEach { println("${level(it.type)}/${it.tag}: ${it.msg}") }
        ShadowLog.stream = System.out
        registerBrowser()
        val activity = start(Intent(System.getProperty("action") ?: Intent.ACTION_MAIN))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The calls property is required, since File cannot take a null path; blank lines are
        // skipped.
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            // At most three parts, so spaces inside the JSON survive: `com.obnebex.wanmol/toast
            // showToast {"message": "a b"}` splits into the channel, the method and the whole
            // JSON. Each line needs at least a channel and a method.
            val parts = line.trim().split(Regex("\\s+"), 3)
            val toasts = ShadowToast.shownToastCount()
            // The Reply is printed as soon as send returns, so a call whose handler answers later
            // prints as no answer yet.
            println("${parts[0]} ${parts[1]} -> ${call(activity, parts[0], parts[1], parts.getOrNull(2))}")
            generateSequence { app.nextStartedActivity }.forEach { println("  started activity: $it") }
            if (ShadowToast.shownToastCount() > toasts) {
                println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            }
        }
    }

    /** The Dart side's view of one call: its answer, once the handler has given one. */
    class Reply : MethodChannel.Result {
        var text: String? = null

        override fun success(result: Any?) { text = "success: $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            text = "error: $errorCode $errorMessage"
        }
        override fun notImplemented() { text = "notImplemented" }
        override fun toString() = text ?: "no answer yet"
    }

    companion object {
        /**
         * Indexes the letters by priority counted from Log.VERBOSE: Log.WARN is 5, and 5 − 2 = 3
         * gives W. A type outside VERBOSE to ASSERT gives ?.
         */
        private fun level(type: Int) = "VDIWEA".getOrElse(type - Log.VERBOSE) { '?' }

        /** Starts MainActivity as Android does, with this launching intent. */
        fun start(intent: Intent): MainActivity {
            // A phone has shared storage (Environment.isExternalStorageManager looks at it), at /sdcard.
            ShadowEnvironment.addExternalDir("emulated/0")
            ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"))
            // As Android does for apps that target 24 or later: a file:// URI leaving the app throws.
            StrictMode.enableDeathOnFileUriExposure()
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        }

        /** Sends one call over the activity's engine; json, when given, becomes its arguments. */
        fun call(activity: MainActivity, channel: String, method: String, json: String? = null): Reply {
            // JSONTokener.nextValue reads one JSON value: \"x\" becomes the String x, {} an empty
            // map, and 2 an Integer. With no json the call carries null arguments.
            val arguments = json?.let { toArguments(JSONTokener(it).nextValue()) }
            return Reply().also {
                activity.flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it)
            }
        }

        /**
         * Rebuilt recursively into Kotlin maps and lists, with JSONObject.NULL as null, so
         * handlers see plain values rather than org.json types.
         */
        private fun toArguments(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { toArguments(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { toArguments(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }

        /** A web browser, as a phone has one. */
        fun registerBrowser() {
            val browser = ComponentName("com.android.browser", "com.android.browser.BrowserActivity")
            val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            packageManager.addActivityIfNotPresent(browser)
            // DEFAULT is added alongside BROWSABLE because an implicit intent sent with
            // startActivity resolves only to activities whose filter has DEFAULT.
            packageManager.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            })
        }
    }
}
