package com.tencent.cloud.tts.plugin.tts_plugin;

public final class R {
    private R() {
    }
}
