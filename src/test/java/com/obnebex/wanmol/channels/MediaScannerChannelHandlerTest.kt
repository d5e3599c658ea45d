/*
 * Tests MediaScannerChannelHandler through its channel. All-files access is switched on and off by
 * setting this app's MANAGE_EXTERNAL_STORAGE app-op mode, which
 * Environment.isExternalStorageManager consults. What the scanner received is read from
 * ShadowMediaScannerConnection's saved paths.
 */
package com.obnebex.wanmol.channels

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import com.obnebex.wanmol.Launch.Companion.call
import com.obnebex.wanmol.Launch.Companion.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
class MediaScannerChannelHandlerTest {

    private val channel = "com.obnebex.wanmol/media_scanner"
    private val activity = start(Intent(Intent.ACTION_MAIN))

    /**
     * MODE_ERRORED makes access refused and MODE_ALLOWED makes it granted.
     */
    private fun allFilesAccess(mode: Int) = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName, mode)

    @Test
    fun scanFileHandsThePathToTheMediaScannerAndNeedsOne() {
        // No mode is set yet, and the scan is expected to run straight away.
        assertEquals("success: true", call(activity, channel, "scanFile", """{"path": "/sdcard/DCIM/a.jpg"}""").text)
        assertEquals(setOf("/sdcard/DCIM/a.jpg"), ShadowMediaScannerConnection.getSavedPaths())
        assertEquals("error: MISSING_PATH 路径参数缺失", call(activity, channel, "scanFile", "{}").text)
    }

    @Test
    fun withoutAccessTheSettingsPageDecidesTheCall() {
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        val denied = call(activity, channel, "scanFile", """{"path": "/sdcard/a.mp4"}""")
        // No text means the call is still waiting: the handler opened the settings page instead of
        // answering.
        assertNull(denied.text)
        val page = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.intent.action)
        assertEquals(Uri.parse("package:com.obnebex.wanmol"), page.intent.data)

        // A result for another request goes on to FlutterActivity and leaves the call waiting.
        val other = Intent("other")
        activity.startActivityForResult(other, 7)
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, null)
        assertTrue(ShadowLog.getLogsForTag("FlutterActivity").any { it.msg.contains("requestCode=7") })
        assertNull(denied.text)

        // Access is still refused, so returning from the settings page answers PERMISSION_DENIED
        // and nothing is scanned.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        assertEquals("error: PERMISSION_DENIED 未授予所有文件访问权限", denied.text)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty())

        val granted = call(activity, channel, "scanFile", """{"path": "/sdcard/b.mp4"}""")
        // Access is granted after the call was parked but before the page returns. The handler
        // checks again on return, so the parked path is scanned and only b.mp4 appears among the
        // saved paths.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("success: true", granted.text)
        assertEquals(setOf("/sdcard/b.mp4"), ShadowMediaScannerConnection.getSavedPaths())
    }
}
