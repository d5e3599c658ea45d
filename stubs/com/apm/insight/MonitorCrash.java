// Stand-in for the APMPlus crash SDK's MonitorCrash: keeps its config and the custom errors it is
// given and logs them; nothing is uploaded.
package com.apm.insight;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MonitorCrash {
    private static final String TAG = "MonitorCrash";
    private final Config config;
    private final List<String> reports = new ArrayList<>();

    private MonitorCrash(Config config) {
        this.config = config;
    }

    public static MonitorCrash init(Context context, Config config) {
        Log.i(TAG, "init: " + config);
        return new MonitorCrash(config);
    }

    public Config config() {
        return config;
    }

    public void reportCustomErr(String message, String logType, Throwable throwable,
                                Map<String, String> metricExtra) {
        String report = "reportCustomErr: type=" + logType + ", message=" + message
                + ", throwable=" + throwable + ", extra=" + metricExtra;
        reports.add(report);
        Log.i(TAG, report);
    }

    /** The crash monitor's settings; each setter returns the config itself. */
    public static class Config {
        private final String appId;
        private String token;
        private String channel;
        private ExitType exitType;
        private boolean apmPlusLog;
        private boolean autoStart;
        private boolean debugMode;
        private String uid;

        private Config(String appId) {
            this.appId = appId;
        }

        public static Config app(String appId) {
            return new Config(appId);
        }

        public Config token(String token) {
            this.token = token;
            return this;
        }

        public Config channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Config exitType(ExitType exitType) {
            this.exitType = exitType;
            return this;
        }

        public Config enableApmPlusLog(boolean enable) {
            this.apmPlusLog = enable;
            return this;
        }

        public Config autoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public Config debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Config build() {
            return this;
        }

        public void setUID(String uid) {
            this.uid = uid;
            Log.i(TAG, "setUID: " + uid);
        }

        @Override
        public String toString() {
            return "appId=" + appId + ", token=" + token + ", channel=" + channel
                    + ", exitType=" + exitType + ", apmPlusLog=" + apmPlusLog
                    + ", autoStart=" + autoStart + ", debugMode=" + debugMode + ", uid=" + uid;
        }
    }
}
