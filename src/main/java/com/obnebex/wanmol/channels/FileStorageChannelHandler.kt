/*
 * Returns to Dart, over a method channel, the free bytes of the app cache directory or of the
 * public Downloads directory, whichever is smaller, so the value bounds both locations. A failure
 * from either StatFs call, such as an unreadable path, is returned as STORAGE_ERROR with the
 * exception message.
 */
package com.obnebex.wanmol.channels

import android.content.Context
import android.os.Environment
import android.os.StatFs
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlin.math.min

class FileStorageChannelHandler(
    private val context: Context,
) {
    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            when (call.method) {
                "getAvailableBytes" -> {
                    try {
                        val internalAvailable =
                            StatFs(context.cacheDir.path).availableBytes
                        val externalDownloads =
                            Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS,
                            )
                        val externalAvailable =
                            StatFs(externalDownloads.path).availableBytes
                        // Example: 5 GB free for the cache and 2 GB free in Downloads returns 2
                        // GB.
                        result.success(min(internalAvailable, externalAvailable))
                    } catch (e: Exception) {
                        result.error("STORAGE_ERROR", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    companion object {
        private const val CHANNEL_NAME = "com.obnebex.wanmol/file_storage"
    }
}
