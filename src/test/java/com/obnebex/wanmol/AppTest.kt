/*
 * Checks that Robolectric starts the application as App and that its start-up writes at least one
 * warning under the App tag. It also checks that QtConfigure receives exactly two calls,
 * setCustomDomain and then preInit, with preInit seeing the same domain.
 */
package com.obnebex.wanmol

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startWarnsOfTheMissingMapSdkAndPreInitialisesQtConfigure() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertTrue(ShadowLog.getLogsForTag("App").any { it.type == Log.WARN })
        val domain = "https://quickaplus-server-api-cn-zhangjiakou.aliyuncs.com"
        assertEquals(
            listOf(
                "setCustomDomain: domain=$domain, endpoint=",
                "preInit: appKey=YOUR_QT_APP_KEY, channel=appstore, domain=$domain",
            ),
            ShadowLog.getLogsForTag("QtConfigure").map { it.msg },
        )
    }
}
