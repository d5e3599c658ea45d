/*
 * Robolectric tests of the toast, file_manager, file_storage, device_management, device_info and
 * launch_source channels, each call sent through Launch.call to a MainActivity from main(). Some
 * tests change the package manager, device policy or screen qualifiers and then start a new
 * activity, so each check sees that state.
 */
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
        // {} is a map without message, so the handler refuses it.
        assertEquals("error: MISSING_MESSAGE 消息参数缺失", call(activity, toast, "showToast", "{}").text)
    }

    @Test
    fun openFileManagerStartsAFolderViewAndNeedsAPath() {
        val activity = main()
        assertEquals("success: true", call(activity, "file_manager", "openFileManager", """{"path": "/sdcard/Download"}""").text)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // Launch.start makes /sdcard the shared storage root, so /sdcard/Download is expected as
        // external/Download under the fileprovider authority.
        assertEquals(Uri.parse("content://com.obnebex.wanmol.fileprovider/external/Download"), started.data)
        assertEquals("resource/folder", started.type)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Both bits are compared; other flags may also be set.
        assertEquals(flags, started.flags and flags)
        assertEquals("error: MISSING_PATH 路径参数缺失", call(activity, "file_manager", "openFileManager", "{}").text)
    }

    @Test
    fun availableBytesAreTheSmallerOfCacheAndDownloads() {
        val activity = main()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // registerStats takes the block count, free blocks and available blocks. The answer is
        // expected to be the smaller available count times BLOCK_SIZE: cache 40 and downloads 10
        // give 10 blocks.
        ShadowStatFs.registerStats(activity.cacheDir, 100, 50, 40)
        ShadowStatFs.registerStats(downloads, 100, 50, 10)
        val storage = "com.obnebex.wanmol/file_storage"
        assertEquals("success: ${10L * ShadowStatFs.BLOCK_SIZE}", call(activity, storage, "getAvailableBytes").text)
        // Dropping the cache to 5 available blocks makes it the smaller side.
        ShadowStatFs.registerStats(activity.cacheDir, 100, 50, 5)
        assertEquals("success: ${5L * ShadowStatFs.BLOCK_SIZE}", call(activity, storage, "getAvailableBytes").text)
    }

    @Test
    fun deviceManagementInfoKnowsTheOwnerAndTheHomeActivity() {
        val info = "com.obnebex.wanmol/device_management"
        val mdm = "com.example.edcationcloud"
        assertEquals(
            "success: {isKnownDeviceOwner=false, isMdmHomeActive=null}",
            call(main(), info, "getDeviceManagementInfo").text,
        )
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(mdm, "$mdm.Admin"))
        // Registers the component as a home screen; CATEGORY_DEFAULT is needed for implicit
        // activity resolution.
        fun home(component: ComponentName) = shadowOf(application.packageManager).run {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        // The owner's package now also has the home activity, so both flags are expected true.
        home(ComponentName(mdm, "$mdm.Home"))
        assertEquals(
            "success: {isKnownDeviceOwner=true, isMdmHomeActive=true}",
            call(main(), info, "getDeviceManagementInfo").text,
        )
        // When home resolves to the system chooser instead, isMdmHomeActive is expected to be
        // null, not false.
        shadowOf(application.packageManager).removeActivity(ComponentName(mdm, "$mdm.Home"))
        home(ComponentName("android", "com.android.internal.app.ResolverActivity"))
        assertEquals(
            "success: {isKnownDeviceOwner=true, isMdmHomeActive=null}",
            call(main(), info, "getDeviceManagementInfo").text,
        )
    }

    @Test
    fun onlyLargeScreensAreTablets() {
        val deviceInfo = "com.obnebex.wanmol/device_info"
        assertEquals("success: false", call(main(), deviceInfo, "isTablet").text)
        // Robolectric's default qualifiers are not large; +large adds the large screen size to
        // them.
        RuntimeEnvironment.setQualifiers("+large")
        assertEquals("success: true", call(main(), deviceInfo, "isTablet").text)
    }

    @Test
    fun launchSourceFollowsTheLaunchingIntent() {
        fun source(activity: MainActivity) = call(activity, "com.obnebex.wanmol/launch_source", "getLaunchSource").text
        // A plain MAIN intent gives normal. A VIEW intent, or MAIN with a from extra, gives other.
        assertEquals("success: normal", source(main()))
        assertEquals("success: other", source(start(Intent(Intent.ACTION_VIEW))))
        assertEquals("success: other", source(start(Intent(Intent.ACTION_MAIN).putExtra("from", "push"))))
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).putExtra("startFromLauncher", "1"),
        ).setup()
        assertEquals("success: normal", source(controller.get()))
        // newIntent delivers a VIEW intent to the running activity, and the source is expected to
        // follow it and become other.
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals("success: other", source(controller.get()))
    }
}
