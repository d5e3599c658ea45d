/*
 * Drives the apmplus_flutter_bridge channel through Launch.call. It checks what reached
 * MonitorCrash, ApmInsight, ApmInsightAgent and VLog by reading the lines they log under their
 * tags. Each test starts its own MainActivity.
 */
package com.obnebex.wanmol.apm

import android.content.Intent
import android.util.Log
import com.obnebex.wanmol.Launch.Companion.call
import com.obnebex.wanmol.Launch.Companion.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class APMPlusFlutterBridgePluginTest {

    private val activity = start(Intent(Intent.ACTION_MAIN))
    private val channel = "apmplus_flutter_bridge"

    private fun apm(method: String, json: String? = null) = call(activity, channel, method, json).text

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    private fun initialize() = apm("initialize", """{"appID": "1001", "appToken": "tok"}""")

    @Test
    fun initializeStartsTheMonitorsOnceAndOnlyWithAppIdAndToken() {
        assertEquals("error: INVALID_ARGUMENT Config is null", apm("initialize"))
        // appID without appToken still answers success but, as the next check shows, starts
        // neither monitor.
        assertEquals("success: null", apm("initialize", """{"appID": "1001"}"""))
        assertTrue(logs("MonitorCrash").isEmpty() && logs("ApmInsight").isEmpty())

        assertEquals("success: null", initialize())
        // A repeated initialize answers success again, yet each monitor logs its start only once.
        assertEquals("success: null", initialize())
        assertEquals(1, logs("MonitorCrash").count { it.startsWith("init: appId=1001, token=tok") })
        // Only a prefix is compared: the config's toString lists settings in the order the builder
        // set them, aid and token first.
        assertEquals(1, logs("ApmInsight").count { it.startsWith("start: {aid=1001, token=tok") })
    }

    @Test
    fun setUserIdReachesTheMonitorConfig() {
        initialize()
        assertEquals("success: null", apm("setUserID", """{"userId": "u42"}"""))
        assertEquals("setUID: u42", logs("MonitorCrash").last())
        // A bare string argument instead of a map is refused with INVALID_ARGUMENT.
        assertEquals("error: INVALID_ARGUMENT User ID is null", apm("setUserID", "\"u42\""))
    }

    @Test
    fun reportCustomErrorMergesTagsThenSeverityThenExtras() {
        initialize()
        apm("reportCustomError", """{"type": "net", "message": "boom", "severity": "warn",
            "tags": {"severity": "a", "page": "home"}}""")
        // tags are merged first, then severity overrides the tag of that name: tags {severity=a,
        // page=home} with severity warn give {severity=warn, page=home}.
        assertTrue(logs("MonitorCrash").last().endsWith("extra={severity=warn, page=home}"))
        apm("reportCustomError", """{"type": "net", "message": "boom", "severity": "warn",
            "tags": {"severity": "a"}, "extras": {"severity": 2}}""")
        assertTrue(logs("MonitorCrash").last().startsWith("reportCustomErr: type=net, message=boom"))
        // extras are merged last and win: severity a from tags, then warn, then 2 from extras,
        // leaves {severity=2}.
        assertTrue(logs("MonitorCrash").last().endsWith("extra={severity=2}"))
    }

    @Test
    fun reportCustomEventReachesTheAgent() {
        assertEquals("success: null", apm("reportCustomEvent",
            """{"eventName": "pay", "attributes": {"plan": "pro"}, "metrics": {"ms": 1.5}}"""))
        assertEquals(listOf("monitorEvent: pay, attributes={plan=pro}, metrics={ms=1.5}"), logs("ApmInsightAgent"))
    }

    @Test
    fun logMapsLevelsToVLog() {
        for (level in listOf("error", "warn", "info", "debug", "trace")) {
            apm("log", """{"level": "$level", "tag": "Dart", "message": "m"}""")
        }
        // trace has no level of its own and is written as INFO.
        assertEquals(
            listOf(Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.INFO),
            ShadowLog.getLogsForTag("Dart").map { it.type },
        )
    }
}
