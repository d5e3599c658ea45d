/*
 * Connects a Flutter method channel to the APM Plus crash and performance SDK on Android. When the
 * plugin is attached, it registers itself on the channel, and onMethodCall sends each method name
 * to a private handler. Each handler reads its arguments from a map and calls the SDK.
 * initializeApm must run first: it stores the MonitorCrash instance that setUserID and
 * reportCustomError depend on, and it starts performance monitoring and VLog. Handlers catch their
 * own exceptions and only log them, so Flutter gets success for most calls even when nothing
 * reaches the SDK.
 */
package com.obnebex.wanmol.apm

import android.app.Application
import android.content.Context
import android.util.Log
import com.apm.insight.ExitType
import com.apm.insight.MonitorCrash
import com.apm.insight.log.VLog
import com.bytedance.apm.insight.ApmInsight
import com.bytedance.apm.insight.ApmInsightAgent
import com.bytedance.apm.insight.ApmInsightInitConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * 字节跳动 APM Plus SDK Flutter 桥接插件
 * 
 * 通过 MethodChannel 向 Flutter 提供：
 * - 初始化（崩溃监控与性能监控配置）
 * - 错误上报（自定义错误）
 * - 日志系统（日志记录）
 * - 用户管理（用户 ID 设置）
 * - 自定义事件上报
 */
class APMPlusFlutterBridgePlugin : FlutterPlugin, MethodCallHandler {
    
    /**
     * Assigned in onAttachedToEngine. onDetachedFromEngine reads it, so detaching before attaching
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * The application context from the binding. initializeApm stops early unless it is an
     * Application instance.
     */
    private lateinit var context: Context
    /**
     * Null until initializeApm reaches MonitorCrash.init. While null, setUserID and
     * reportCustomError do nothing because of their safe calls.
     */
    private var mMonitorCrash: MonitorCrash? = null
    /**
     * Becomes true only after every initialization step finishes without an exception. A rejected
     * or failed attempt can therefore be retried by a later initialize call.
     */
    private var isInitialized = false
    
    companion object {
        private const val TAG = "APMPlusFlutterBridge"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must use the same channel name, or its calls never arrive here.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "apmplus_flutter_bridge")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        Log.d(TAG, "APM Flutter Bridge Plugin attached")
    }

    /**
     * Each branch answers the result exactly once.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> {
                // as? only checks that the argument is a Map. Key and value types are not checked
                // at runtime.
                val config = call.arguments as? Map<String, Any>
                if (config != null) {
                    initializeApm(config)
                    // Success is sent even when initializeApm returns early. This happens after a
                    // previous initialization, with a missing appID or appToken, with a
                    // non-Application context, or after an exception.
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Config is null", null)
                }
            }
            "setUserID" -> {
                // A missing or non-String userId, for example a number, gives INVALID_ARGUMENT.
                val userId = (call.arguments as? Map<*, *>)?.get("userId") as? String
                if (userId != null) {
                    setUserID(userId)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "User ID is null", null)
                }
            }
            "reportCustomError" -> {
                val errorInfo = call.arguments as? Map<String, Any>
                // A null or non-Map argument is passed on as null. The handler logs it and
                // returns, but Flutter still gets success.
                reportCustomError(errorInfo)
                result.success(null)
            }
            "reportCustomEvent" -> {
                val eventInfo = call.arguments as? Map<String, Any>
                reportCustomEvent(eventInfo)
                result.success(null)
            }
            "log" -> {
                val logInfo = call.arguments as? Map<String, Any>
                log(logInfo)
                result.success(null)
            }
            else -> {
                // Dart sees an unknown method name as MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * 初始化 APMPlus SDK
     * 配置所有监控功能
     */
    private fun initializeApm(config: Map<String, Any>) {
        // Repeated calls are ignored, so the first accepted configuration stays in effect.
        if (isInitialized) {
            Log.w(TAG, "APM SDK 已初始化，跳过重复初始化")
            return
        }
        
        try {
            val appId = config["appID"] as? String
            val appToken = config["appToken"] as? String
            // This local channel hides the MethodChannel field inside this method.
            val channel = (config["channel"] as? String) ?: "flutter_channel"
            // Only a real Boolean counts. A string such as "true" falls back to false.
            val enableDebug = (config["enableDebug"] as? Boolean) ?: false
            
            // Both values must be Strings. An empty string still passes this check.
            if (appId == null || appToken == null) {
                Log.e(TAG, "appID 或 appToken 为空，初始化失败")
                return
            }
            
            // Returning here leaves isInitialized false, so initialization can be tried again
            // later.
            val application = context as? Application
            if (application == null) {
                Log.e(TAG, "Context is not Application, APM 初始化失败")
                return
            }
            
            // 1. 初始化崩溃监控
            val crashMonitorConfig = MonitorCrash.Config.app(appId)
                .token(appToken)
                .channel(channel)
                .exitType(ExitType.EXCEPTION)
                .enableApmPlusLog(true)
                .autoStart(true)
                .debugMode(enableDebug)
                .build()
            
            // Stored before the performance steps run, so setUserID and reportCustomError can work
            // even if a later step throws.
            mMonitorCrash = MonitorCrash.init(application, crashMonitorConfig)
            Log.d(TAG, "APM 崩溃监控初始化成功")
            
            // 2. 初始化性能监控
            ApmInsight.getInstance().init(application)
            // The log handler writes through VLog, which is set up here.
            VLog.init(context, 20)
            Log.d(TAG, "APM 性能监控初始化成功")
            
            // 3. 构建完整的 Config（包含所有监控功能）
            val initConfig = ApmInsightInitConfig.builder()
                .aid(appId)
                .token(appToken)
                .channel(channel)
                .debugMode(enableDebug)
                // 性能监控配置
                .blockDetect(config["blockDetect"] as? Boolean ?: false)
                .seriousBlockDetect(config["seriousBlockDetect"] as? Boolean ?: false)
                .fpsMonitor(config["fpsMonitor"] as? Boolean ?: false)
                .enableHybridMonitor(config["enableHybridMonitor"] as? Boolean ?: false)
                .memoryMonitor(config["memoryMonitor"] as? Boolean ?: false)
                .batteryMonitor(config["batteryMonitor"] as? Boolean ?: false)
                .cpuMonitor(config["cpuMonitor"] as? Boolean ?: false)
                .diskMonitor(config["diskMonitor"] as? Boolean ?: false)
                .trafficMonitor(config["trafficMonitor"] as? Boolean ?: false)
                .operateMonitor(config["operateMonitor"] as? Boolean ?: false)
                .startMonitor(config["startMonitor"] as? Boolean ?: false)
                .pageMonitor(config["pageMonitor"] as? Boolean ?: false)
                .netMonitor(config["netMonitor"] as? Boolean ?: false)
                // 日志恢复
                .enableLogRecovery(config["enableLogRecovery"] as? Boolean ?: false)
                .enableAPMPlusLocalLog(true)
                .build()
            
            // Each monitor flag above becomes false when it is missing or not a Boolean, so only
            // monitors Flutter enables explicitly are turned on. APM Plus local logging is always
            // on.
            ApmInsight.getInstance().start(initConfig)
            
            isInitialized = true
            Log.i(TAG, "APM SDK 初始化完成: appID=$appId, channel=$channel")
        } catch (e: Exception) {
            // Any exception in the steps above ends up here and leaves isInitialized false.
            Log.e(TAG, "APM SDK 初始化失败", e)
        }
    }
    
    /**
     * 设置用户 ID
     */
    private fun setUserID(userId: String) {
        try {
            // Before initialization, mMonitorCrash is null, so the UID is dropped while the
            // success message is still logged.
            mMonitorCrash?.config()?.setUID(userId)
            Log.d(TAG, "设置用户ID成功: $userId")
        } catch (e: Exception) {
            Log.e(TAG, "设置用户ID失败", e)
        }
    }
    
    /**
     * 上报自定义错误
     */
    private fun reportCustomError(args: Map<String, Any>?) {
        if (args == null) {
            Log.w(TAG, "reportCustomError: args is null")
            return
        }
        
        try {
            // Missing fields get defaults. For example, {"message":"x"} gives type
            // "unknown_error", severity "error", no tags and no extras.
            val errorType = (args["type"] as? String) ?: "unknown_error"
            val message = (args["message"] as? String) ?: ""
            val stack = args["stack"] as? String
            val severity = (args["severity"] as? String) ?: "error"
            @Suppress("UNCHECKED_CAST")
            val tags = (args["tags"] as? Map<String, String>) ?: emptyMap()
            // Extras may hold values of any type. They are converted to strings below.
            val extras = (args["extras"] as? Map<*, *>) ?: emptyMap<Any, Any>()
            
            // 合并 tags 和 extras 到 metricExtra
            val metricExtra = mutableMapOf<String, String>()
            // Tags go in first, then severity, then extras, so later entries replace earlier ones.
            // With tags {severity: low}, severity "warn" and extras {severity: 3}, the stored
            // value is "3".
            metricExtra.putAll(tags)
            metricExtra["severity"] = severity
            for ((k, v) in extras) {
                // Null extras are skipped. A non-String key makes the cast throw, and the catch
                // below then drops the whole report.
                if (v != null) metricExtra[k as String] = v.toString()
            }
            
            // 创建 Throwable 对象（APMPlus SDK 需要）
            val throwable: Throwable = if (stack != null && stack.isNotBlank()) {
                // 如果有堆栈信息，尝试创建异常
                RuntimeException(stack)
            } else {
                // 否则创建一个包含消息的异常
                RuntimeException(message)
            }
            
            // 使用 APMPlus SDK 的 reportCustomErr 方法
            // 参数顺序：(message, logType, throwable, metricExtra)
            mMonitorCrash?.reportCustomErr(message, errorType, throwable, metricExtra)
            
            // This is logged even when mMonitorCrash is null and nothing was sent.
            Log.d(TAG, "上报自定义错误: $errorType - $message")
        } catch (e: Exception) {
            Log.e(TAG, "上报自定义错误失败", e)
        }
    }
    
    /**
     * 上报自定义事件
     */
    private fun reportCustomEvent(args: Map<String, Any>?) {
        if (args == null) {
            Log.w(TAG, "reportCustomEvent: args is null")
            return
        }
        
        try {
            // A missing or non-String eventName ends the call without reporting anything.
            val eventName = args["eventName"] as? String
            if (eventName == null) {
                Log.w(TAG, "reportCustomEvent: eventName is null")
                return
            }
            
            // attributes and metrics are null when they are missing or not maps, and they are
            // passed to monitorEvent as they are. The element types are not checked.
            @Suppress("UNCHECKED_CAST")
            val attributes = args["attributes"] as? Map<String, String>
            @Suppress("UNCHECKED_CAST")
            val metrics = args["metrics"] as? Map<String, Double>
            
            // 使用 APMPlus 的 ApmInsightAgent 上报事件
            ApmInsightAgent.monitorEvent(eventName, attributes, metrics)
            
            Log.d(TAG, "上报自定义事件: $eventName")
        } catch (e: Exception) {
            Log.e(TAG, "上报自定义事件失败", e)
        }
    }
    
    /**
     * 记录日志
     */
    private fun log(args: Map<String, Any>?) {
        if (args == null) {
            Log.w(TAG, "log: args is null")
            return
        }
        
        try {
            // The level picks the VLog method. Any other value, such as "verbose" or a missing
            // level, is written with VLog.i.
            val level = (args["level"] as? String) ?: "info"
            val tag = (args["tag"] as? String) ?: "FlutterLog"
            val message = (args["message"] as? String) ?: ""
            
            // 使用 APMPlus 的 VLog 记录日志
            when (level) {
                "error" -> VLog.e(tag, message)
                "warn" -> VLog.w(tag, message)
                "info" -> VLog.i(tag, message)
                "debug" -> VLog.d(tag, message)
                else -> VLog.i(tag, message)
            }
        } catch (e: Exception) {
            Log.e(TAG, "记录日志失败", e)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the channel handler is removed. The SDK keeps running, and isInitialized and
        // mMonitorCrash keep their values.
        channel.setMethodCallHandler(null)
        Log.d(TAG, "APM Flutter Bridge Plugin detached")
    }
}
