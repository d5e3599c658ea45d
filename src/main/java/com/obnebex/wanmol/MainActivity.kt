/*
 * Hosts the Flutter UI and wires native channel handlers into its engine. The handlers are lazy,
 * so each is built with this activity on first use. configureFlutterEngine registers all of them
 * on one binary messenger and adds two engine plugins. The launch-source handler inspects the
 * first intent and every later one, and the media scanner handler gets the first chance to handle
 * activity results.
 */
package com.obnebex.wanmol

import android.content.Intent
import android.os.Bundle

import com.braleza.sdk.FalcoSdkPlugin
import com.obnebex.wanmol.apm.APMPlusFlutterBridgePlugin
import com.obnebex.wanmol.channels.DeviceInfoChannelHandler
import com.obnebex.wanmol.channels.DeviceManagementChannelHandler
import com.obnebex.wanmol.channels.FileManagerChannelHandler
import com.obnebex.wanmol.channels.FileStorageChannelHandler
import com.obnebex.wanmol.channels.LaunchSourceChannelHandler
import com.obnebex.wanmol.channels.MediaScannerChannelHandler
import com.obnebex.wanmol.channels.ToastChannelHandler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterActivity() {

    // 获取处理器实例（延迟初始化，每个处理器在需要时创建）
    private val toastHandler by lazy { ToastChannelHandler(this) }
    private val fileManagerHandler by lazy { FileManagerChannelHandler(this) }
    private val mediaScannerHandler by lazy { MediaScannerChannelHandler(this) }
    private val fileStorageHandler by lazy { FileStorageChannelHandler(this) }
    private val deviceManagementHandler by lazy { DeviceManagementChannelHandler(this) }
    private val deviceInfoHandler by lazy { DeviceInfoChannelHandler(this) }
    /**
     * Unlike the other handlers, this one takes no activity reference.
     */
    private val launchSourceHandler by lazy { LaunchSourceChannelHandler() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchSourceHandler.detectLaunchSource(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent rather than the one the activity was
        // created with.
        setIntent(intent)
        launchSourceHandler.detectLaunchSource(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A true return means the media scanner handler consumed this result, so super, which
        // forwards results to Flutter plugins, is skipped.
        if (mediaScannerHandler.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // super registers the app's generated plugins, and the handlers below are added on top of
        // them.
        super.configureFlutterEngine(flutterEngine)

        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger

        // 注册 Toast 通道处理器
        toastHandler.register(binaryMessenger)

        // 注册文件管理通道处理器
        fileManagerHandler.register(binaryMessenger)

        // 注册多媒体文件扫描通道处理器
        mediaScannerHandler.register(binaryMessenger)

        // 注册文件存储通道处理器
        fileStorageHandler.register(binaryMessenger)

        // 注册设备管理通道处理器
        deviceManagementHandler.register(binaryMessenger)

        // 注册设备信息通道处理器
        deviceInfoHandler.register(binaryMessenger)

        // 注册启动来源通道处理器
        launchSourceHandler.register(binaryMessenger)

        // 注册 Flutter 端 APMPlus 桥接插件
        flutterEngine.plugins.add(APMPlusFlutterBridgePlugin())
        // Adding the plugin triggers its onAttachedToEngine, which opens the falco_sdk channel.
        flutterEngine.plugins.add(FalcoSdkPlugin())
    }
}
