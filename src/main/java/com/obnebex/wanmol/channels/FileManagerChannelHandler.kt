/*
 * Opens a path in an external viewer when Dart asks over the "file_manager" channel. The path is
 * wrapped in a content URI from this app's FileProvider authority, which is the package name plus
 * ".fileprovider". It is then sent as an ACTION_VIEW intent with read permission granted, and the
 * Boolean outcome goes back to Dart. A missing path argument is reported as a MISSING_PATH error
 * instead.
 */
package com.obnebex.wanmol.channels

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class FileManagerChannelHandler(
    private val context: Context
) {

    private var channel: MethodChannel? = null

    fun register(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "openFileManager" -> {
                        handleOpenFileManager(call, result)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
        Log.d(TAG, "FileManagerChannel 已注册")
    }

    private fun handleOpenFileManager(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        if (path != null) {
            val success = openFileManager(path)
            result.success(success)
        } else {
            result.error("MISSING_PATH", "路径参数缺失", null)
        }
    }

    /**
     * Any exception yields false, so Dart sees false rather than a platform error. Examples are a
     * path outside the FileProvider's configured roots, where getUriForFile throws, or no activity
     * matching the intent.
     */
    private fun openFileManager(path: String): Boolean {
        try {
            val file = File(path)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file), "resource/folder")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The context need not be an Activity, and starting an activity from a non-activity
            // context requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "打开文件管理器失败: ${e.message}")
            return false
        }
    }

    companion object {
        private const val CHANNEL_NAME = "file_manager"
        private const val TAG = "FileManagerChannel"
    }
}
