/*
 * Reports over a Flutter method channel whether the fixed MDM_PACKAGE is device owner and whether
 * it is the current home launcher. Each check runs inside runCatching, so a thrown exception turns
 * that value into null instead of failing the call. Dart therefore receives a two-key map whose
 * values are each true, false or null. The map is logged before it is returned.
 */
package com.obnebex.wanmol.channels

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class DeviceManagementChannelHandler(
    private val context: Context,
) {
    private var channel: MethodChannel? = null

    fun register(messenger: BinaryMessenger) {
        channel =
            MethodChannel(messenger, CHANNEL_NAME).apply {
                setMethodCallHandler { call, result ->
                    when (call.method) {
                        "getDeviceManagementInfo" -> {
                            result.success(getDeviceManagementInfo())
                        }

                        else -> {
                            result.notImplemented()
                        }
                    }
                }
            }
    }

    @Suppress("DEPRECATION")
    private fun getDeviceManagementInfo(): Map<String, Any?> {
        // The service lookup is nullable, and the safe call below makes isDeviceOwner null rather
        // than false when no DevicePolicyManager is available.
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val isDeviceOwner =
            runCatching {
                dpm?.isDeviceOwnerApp(MDM_PACKAGE)
            }.getOrNull()

        val launcherComponent =
            runCatching {
                val intent =
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                // MATCH_DEFAULT_ONLY asks for the activity that would handle a plain home intent.
                // A result owned by the "android" package is treated like no match at all, and the
                // launcher stays null.
                val resolveInfo =
                    context.packageManager.resolveActivity(
                        intent,
                        PackageManager.MATCH_DEFAULT_ONLY,
                    )
                val activityInfo = resolveInfo?.activityInfo
                if (resolveInfo != null &&
                    activityInfo != null &&
                    activityInfo.packageName == "android"
                ) {
                    null
                } else if (resolveInfo != null && activityInfo != null) {
                    ComponentName(activityInfo.packageName, activityInfo.name)
                } else {
                    null
                }
            }.getOrNull()

        // isMdmHomeActive is null when the launcher could not be determined. Otherwise it is true
        // only when the resolved home package equals MDM_PACKAGE exactly.
        val map =
            mapOf(
                "isKnownDeviceOwner" to isDeviceOwner,
                "isMdmHomeActive" to launcherComponent?.packageName?.let { it == MDM_PACKAGE },
            )

        Log.i(TAG, "Managed mode check: $map")
        return map
    }

    companion object {
        private const val CHANNEL_NAME = "com.obnebex.wanmol/device_management"
        private const val TAG = "DeviceManagement"
        private const val MDM_PACKAGE = "com.example.edcationcloud"
    }
}
