// Stand-in for the Quick Tracking analytics SDK's QtConfigure: keeps the domain and the
// pre-initialisation it is given and logs them; nothing is uploaded.
package com.quick.qt.commonsdk;

import android.content.Context;
import android.util.Log;

public class QtConfigure {
    private static final String TAG = "QtConfigure";
    private static String domain;
    private static String endpoint;
    private static String appKey;
    private static String channel;

    public static void setCustomDomain(String domain, String endpoint) {
        QtConfigure.domain = domain;
        QtConfigure.endpoint = endpoint;
        Log.i(TAG, "setCustomDomain: domain=" + domain + ", endpoint=" + endpoint);
    }

    public static void preInit(Context context, String appKey, String channel) {
        QtConfigure.appKey = appKey;
        QtConfigure.channel = channel;
        Log.i(TAG, "preInit: appKey=" + appKey + ", channel=" + channel + ", domain=" + domain);
    }
}
