/*
 * Keeps a launch-source string and returns it to Flutter over a MethodChannel whenever Flutter
 * calls "getLaunchSource". detectLaunchSource sets it to "normal" or "other" from an Intent, and
 * setLaunchSource can store any value. The handler reads the field when each call arrives, so
 * detection can run before or after register.
 */
package com.obnebex.wanmol.channels

import android.content.Intent
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/// 启动来源通道处理器
/// 处理 Flutter 侧关于应用启动来源的通信
class LaunchSourceChannelHandler {
    companion object {
        private const val TAG = "LaunchSource" // 日志标签
        private const val CHANNEL_NAME = "com.obnebex.wanmol/launch_source" // MethodChannel 名称
    }

    /**
     * Assigned only in register and not otherwise read here.
     */
    private var channel: MethodChannel? = null
    /// 当前应用启动来源，默认为正常启动
    private var launchSource: String = "normal"

    /// 注册方法通道，用于监听 Flutter 侧调用
    /// - messenger: BinaryMessenger 实例，用于创建 MethodChannel
    fun register(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL_NAME).apply {
            setMethodCallHandler { call, result ->
                if (call.method == "getLaunchSource") {
                    // 当 Flutter 请求获取启动来源时
                    Log.d(TAG, "Flutter 请求启动来源: $launchSource")
                    // Flutter gets whatever value the field holds at this moment, including later
                    // changes.
                    result.success(launchSource)
                } else {
                    result.notImplemented()
                }
            }
        }
        Log.d(TAG, "LaunchSourceChannel 已注册")
    }

    /// 主动设置启动来源
    /// - source: 启动来源字符串
    fun setLaunchSource(source: String) {
        launchSource = source
        Log.d(TAG, "设置启动来源为: $source")
    }

    /// 根据传入的 Intent 检测并设置启动来源
    /// - intent: 启动时的 Intent
    fun detectLaunchSource(intent: Intent?) {
        // A null Intent resets the value to "normal" instead of keeping an earlier result.
        if (intent == null) {
            launchSource = "normal"
            return
        }

        Log.d(TAG, "检测启动来源的 Intent action ${intent.action} extra: ${intent.extras}")

        // 检查 extras 中是否带有 startFromLauncher 标识
        val extras = intent.extras
        // Bundle.getString gives null when the key is missing or does not hold a String.
        val startFromLauncher = extras?.getString("startFromLauncher")
        val hasFlutterExtra = startFromLauncher != null
        if (startFromLauncher != null) {
            Log.d(TAG, "检测到特定启动来源信息: $startFromLauncher")
        }

        // Action 为 ACTION_MAIN，且没有 extras 或带有 startFromLauncher 标识时，视为正常启动
        if (intent.action == Intent.ACTION_MAIN && (extras == null || hasFlutterExtra)) {
            launchSource = "normal"
            Log.d(TAG, "默认为正常启动")

            return
        }

        // 其他情况视为非正常启动
        Log.d(TAG, "检测到非正常启动来源")
        // Any action other than ACTION_MAIN is "other", whatever its extras.
        launchSource = "other"

    }

    /// 获取当前启动来源
    /// - return: 当前启动来源字符串
    fun getLaunchSource(): String = launchSource
}
