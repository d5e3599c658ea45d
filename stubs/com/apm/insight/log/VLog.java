// Stand-in for the APMPlus SDK's VLog: writes each line to android.util.Log at its level under its
// tag; nothing is stored or uploaded.
package com.apm.insight.log;

import android.content.Context;
import android.util.Log;

public class VLog {
    public static void init(Context context, int maxSizeMb) {
        Log.i("VLog", "init: maxSizeMb=" + maxSizeMb);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
