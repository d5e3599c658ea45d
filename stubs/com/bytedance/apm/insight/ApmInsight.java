// Stand-in for the APMPlus performance SDK's ApmInsight: keeps the application and the config it is
// started with and logs them; no monitor runs and nothing is uploaded.
package com.bytedance.apm.insight;

import android.app.Application;
import android.util.Log;

public class ApmInsight {
    private static final String TAG = "ApmInsight";
    private static final ApmInsight INSTANCE = new ApmInsight();
    private Application application;
    private ApmInsightInitConfig config;

    public static ApmInsight getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
        Log.i(TAG, "init: " + application.getClass().getName());
    }

    public void start(ApmInsightInitConfig config) {
        this.config = config;
        Log.i(TAG, "start: " + config);
    }
}
