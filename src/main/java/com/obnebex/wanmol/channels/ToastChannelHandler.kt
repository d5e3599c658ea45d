/*
 * Answers the Flutter toast channel. showToast shows its message argument as a short Android toast
 * and replies null. A call without a message gets MISSING_MESSAGE, and any other method gets
 * notImplemented. register has to run on the engine's messenger before calls can arrive.
 */
package com.obnebex.wanmol.channels

import android.content.Context
import android.util.Log
import android.widget.Toast
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ToastChannelHandler(
    private val context: Context
) {

    private var channel: MethodChannel? = null

    fun register(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "showToast" -> {
                        handleShowToast(call, result)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
        Log.d(TAG, "ToastChannel 已注册")
    }

    private fun handleShowToast(call: MethodCall, result: MethodChannel.Result) {
        val message = call.argument<String>("message")
        if (message != null) {
            // success is sent as soon as show() queues the toast, not once the toast has been
            // seen.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            result.success(null)
        } else {
            result.error("MISSING_MESSAGE", "消息参数缺失", null)
        }
    }

    companion object {
        private const val CHANNEL_NAME = "com.obnebex.wanmol/toast"
        private const val TAG = "ToastChannel"
    }
}
