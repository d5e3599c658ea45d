/*
 * Answers the Flutter media_scanner channel. Its scanFile method asks Android's media scanner to
 * index one path and replies true once the scan is requested. On Android 11 and later, when the
 * app lacks all-files access, the call is parked in pendingPath and pendingResult. The settings
 * page for that access is then opened for a result, and onActivityResult later scans or refuses.
 * The hosting activity has to pass its activity results to onActivityResult, or a parked call is
 * never answered.
 */
package com.obnebex.wanmol.channels

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MediaScannerChannelHandler(
    private val activity: Activity
) {

    private var channel: MethodChannel? = null
    // The call waiting for the all-files access page to return.
    private var pendingPath: String? = null
    private var pendingResult: MethodChannel.Result? = null

    fun register(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "scanFile" -> {
                        handleScanFile(call, result)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
        Log.d(TAG, "MediaScannerChannel 已注册")
    }

    private fun handleScanFile(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        if (path == null) {
            result.error("MISSING_PATH", "路径参数缺失", null)
            return
        }
        // isExternalStorageManager exists only from Android 11 (R), so older versions skip the
        // check and scan directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // The call is answered in onActivityResult, once the user has left the settings page.
            pendingPath = path
            pendingResult = result
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            )
            // The request code lets onActivityResult tell this page's return apart from the
            // results of other requests.
            activity.startActivityForResult(intent, REQUEST_CODE_ALL_FILES_ACCESS)
            return
        }
        scanFile(path)
        // True only means the scan was requested, not that it has finished.
        result.success(true)
    }

    private fun scanFile(path: String) {
        // With null MIME types the scanner infers each type from the file extension. The callback
        // only logs, so the scanned URI never reaches the Dart side.
        MediaScannerConnection.scanFile(activity, arrayOf(path), null) { scannedPath, uri ->
            Log.d(TAG, "扫描完成: $scannedPath -> $uri")
        }
    }

    /**
     * Returns false for any other request code so the caller can pass that result on. The pending
     * fields are cleared before answering, so a repeated result answers nothing twice. resultCode
     * is ignored: the outcome rests on whether access is held now, so RESULT_CANCELED after
     * granting still scans.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE_ALL_FILES_ACCESS) {
            return false
        }
        val path = pendingPath
        val result = pendingResult
        pendingPath = null
        pendingResult = null
        if (path != null && result != null) {
            // Called without an SDK check because a call is only parked on Android 11 or later.
            if (Environment.isExternalStorageManager()) {
                scanFile(path)
                result.success(true)
            } else {
                result.error("PERMISSION_DENIED", "未授予所有文件访问权限", null)
            }
        }
        return true
    }

    companion object {
        private const val CHANNEL_NAME = "com.obnebex.wanmol/media_scanner"
        private const val TAG = "MediaScannerChannel"
        private const val REQUEST_CODE_ALL_FILES_ACCESS = 4001
    }
}
