/*
 * Answers one Flutter method-channel query, "isTablet", by reading the screen-size class from the
 * context's current resource configuration. Any other method name gets notImplemented, and
 * register must run before Dart calls can arrive.
 */
package com.obnebex.wanmol.channels

import android.content.Context
import android.content.res.Configuration
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class DeviceInfoChannelHandler(
    private val context: Context
) {

    private var channel: MethodChannel? = null

    fun register(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "isTablet" -> {
                        result.success(isTablet())
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Masking keeps only the size bits of screenLayout. The size constants rise from small through
     * normal and large to xlarge, so >= LARGE counts both large and xlarge screens as tablets.
     */
    private fun isTablet(): Boolean {
        return (context.resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    companion object {
        private const val CHANNEL_NAME = "com.obnebex.wanmol/device_info"
    }
}
