/*
 * Runs once at process start and initialises two SDKs before any activity: first a map SDK found
 * by reflection, then QtConfigure. Each step has its own try/catch, so a failure is only logged
 * and startup continues.
 */
package com.obnebex.wanmol

import android.content.Context
import android.util.Log

import com.quick.qt.commonsdk.QtConfigure

import io.flutter.app.FlutterApplication

class App: FlutterApplication() {

    companion object {
        private const val TAG = "App"
    }

    override fun onCreate() {
        super.onCreate()
        
        // 初始化百度地图 SDK
        try {
            // 使用反射调用 SDKInitializer.initialize((Context))
            val sdkInitializerClass = Class.forName("com.baidu.mapapi.SDKInitializer")
            val initializeMethod = sdkInitializerClass.getMethod(
                "initialize",
                Context::class.java
            )
            // The receiver is null because initialize is static. The Application itself is passed
            // as the Context.
            initializeMethod.invoke(null, this)
            Log.d(TAG, "百度地图 SDK 初始化成功")
        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "百度地图 SDKInitializer 类未找到，可能由 Flutter 插件自动初始化", e)
        } catch (e: Exception) {
            Log.e(TAG, "百度地图 SDK 初始化失败", e)
        }


        // 初始化 QtConfigure
        initQtConfigure()
    }

    /**
     * 初始化QtConfigure
     * 设置自定义域名并预初始化
     */
    private fun initQtConfigure() {
        try {
            val customDomain = "https://quickaplus-server-api-cn-zhangjiakou.aliyuncs.com"
            val customEndpoint = ""
            
            // This is set before preInit. An exception from either call skips the remaining steps
            // and is logged below.
            QtConfigure.setCustomDomain(customDomain, customEndpoint)
            Log.d(TAG, "QtConfigure.setCustomDomain 调用成功: domain=$customDomain")
            
            // 预初始化
            val appKey = "YOUR_QT_APP_KEY"
            val downloadChannel = "appstore"
            QtConfigure.preInit(this, appKey, downloadChannel)
            
            Log.d(TAG, "QtConfigure.preInit 调用成功: appKey=$appKey, channel=$downloadChannel")
        } catch (e: Exception) {
            Log.e(TAG, "QtConfigure.preInit 调用失败", e)
        }
    }
}
