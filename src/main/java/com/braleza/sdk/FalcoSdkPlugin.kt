package com.braleza.sdk

import android.content.Context
import android.content.Intent
import android.net.Uri

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.net.URISyntaxException

/**
 * Falco Flutter 嵌入 SDK 插件。
 *
 * 提供与 Flutter 宿主进行通信的能力，
 * 宿主应用可通过 MethodChannel 调用本插件。
 */
class FalcoSdkPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /** 方法通道 */
    private lateinit var channel: MethodChannel

    /** 应用上下文 */
    private var applicationContext: Context? = null

    // -------------------------------------------------------------------------
    // FlutterPlugin 生命周期
    // -------------------------------------------------------------------------

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "falco_sdk")
        channel.setMethodCallHandler(this)
    }

    /**
     * channel is lateinit, so this assumes onAttachedToEngine ran first on this instance.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        applicationContext = null
    }

    // -------------------------------------------------------------------------
    // MethodChannel 处理
    // -------------------------------------------------------------------------

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "launchExternalUrl" -> {
                // Non-string or blank arguments become null. For example, an argument of 42
                // answers false without launching anything.
                val url = (call.arguments as? String)?.takeIf { it.isNotBlank() }
                result.success(url?.let(::launchExternalUrl) ?: false)
            }
            else -> result.notImplemented()
        }
    }

    // -------------------------------------------------------------------------
    // 私有方法
    // -------------------------------------------------------------------------

    private fun launchExternalUrl(url: String): Boolean {
        val context = applicationContext ?: return false
        return try {
            if (url.startsWith("intent://", ignoreCase = true)) {
                launchIntentUrl(context, url)
            } else {
                launchViewIntent(
                    context,
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                )
            }
        } catch (_: Exception) {
            false
        }
    }

    @Throws(URISyntaxException::class)
    private fun launchIntentUrl(context: Context, url: String): Boolean {
        // The component and selector are cleared, so only activities matched by intent filter in
        // the browsable category can receive it. URI-grant flags are also masked out of the parsed
        // flags.
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            component = null
            selector = null
            flags = flags and (
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                ).inv()
        }
        if (launchViewIntent(context, intent)) {
            return true
        }
        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
        // The fallback goes back through launchExternalUrl, so it gets the same scheme check and
        // exception handling as the original URL.
        return !fallbackUrl.isNullOrBlank() && launchExternalUrl(fallbackUrl)
    }

    private fun launchViewIntent(context: Context, intent: Intent): Boolean {
        if (intent.resolveActivity(context.packageManager) == null) {
            return false
        }
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }
}
