package com.obnebex.wanmol.channels

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import com.obnebex.wanmol.Launch.Companion.call
import com.obnebex.wanmol.Launch.Companion.start
import com.obnebex.wanmol.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChannelHandlersTest {

    private fun main() = start(Intent(Intent.ACTION_MAIN))

    @Test
    fun showToastShowsTheMessageAndNeedsOne() {
        val activity = main()
        val toast = "com.obnebex.wanmol/toast"
        assertEquals("success: null", call(activity, toast, "showToast", """{"message": "已保存"}""").text)
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertEquals("error: MISSING_MESSAGE 消息参数缺失", call(activity, toast, "showToast", "{}").text)
    }

    @Test
    fun launchSourceFollowsTheLaunchingIntent() {
        fun source(activity: MainActivity) = call(activity, "com.obnebex.wanmol/launch_source", "getLaunchSource").text
        assertEquals("success: normal", source(main()))
        assertEquals("success: other", source(start(Intent(Intent.ACTION_VIEW))))
        assertEquals("success: other", source(start(Intent(Intent.ACTION_MAIN).putExtra("from", "push"))))
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).putExtra("startFromLauncher", "1"),
        ).setup()
        assertEquals("success: normal", source(controller.get()))
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals("success: other", source(controller.get()))
    }
}
