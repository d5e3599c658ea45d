package com.braleza.sdk

import android.content.Intent
import android.net.Uri
import com.obnebex.wanmol.Launch.Companion.call
import com.obnebex.wanmol.Launch.Companion.registerBrowser
import com.obnebex.wanmol.Launch.Companion.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FalcoSdkPluginTest {

    private val activity = start(Intent(Intent.ACTION_MAIN))
    private val application = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * The argument is JSON text, so a URL is passed quoted to arrive as a plain string.
     */
    private fun launch(json: String) = call(activity, "falco_sdk", "launchExternalUrl", json).text

    @Test
    fun aWebUrlOpensInTheBrowser() {
        registerBrowser()
        assertEquals("success: true", launch("\"https://example.com/a\""))
        val started = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.com/a"), started.data)
        // Only the NEW_TASK bit is compared; other flags may be set too.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun anIntentUrlNoAppHandlesFallsBackToItsBrowserUrl() {
        registerBrowser()
        val url = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ffallback;end"
        assertEquals("success: true", launch("\"$url\""))
        assertEquals(Uri.parse("https://example.com/fallback"), application.nextStartedActivity.data)
    }

    @Test
    fun blankArgumentsAndUnhandledUrlsAnswerFalse() {
        // No browser is registered in this test, so even a well-formed https URL answers false.
        assertEquals("success: false", launch("\"  \""))
        assertEquals("success: false", launch("""{"url": "https://example.com"}"""))
        assertEquals("success: false", launch("\"https://example.com\""))
        assertNull(application.nextStartedActivity)
    }
}
