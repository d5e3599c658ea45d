// Stand-in for the APMPlus performance SDK's init config: the builder keeps each setting by name.
package com.bytedance.apm.insight;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApmInsightInitConfig {
    private final Map<String, Object> settings;

    private ApmInsightInitConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return settings.toString();
    }

    public static class Builder {
        private final Map<String, Object> settings = new LinkedHashMap<>();

        private Builder set(String name, Object value) {
            settings.put(name, value);
            return this;
        }

        public Builder aid(String aid) { return set("aid", aid); }
        public Builder token(String token) { return set("token", token); }
        public Builder channel(String channel) { return set("channel", channel); }
        public Builder debugMode(boolean on) { return set("debugMode", on); }
        public Builder blockDetect(boolean on) { return set("blockDetect", on); }
        public Builder seriousBlockDetect(boolean on) { return set("seriousBlockDetect", on); }
        public Builder fpsMonitor(boolean on) { return set("fpsMonitor", on); }
        public Builder enableHybridMonitor(boolean on) { return set("enableHybridMonitor", on); }
        public Builder memoryMonitor(boolean on) { return set("memoryMonitor", on); }
        public Builder batteryMonitor(boolean on) { return set("batteryMonitor", on); }
        public Builder cpuMonitor(boolean on) { return set("cpuMonitor", on); }
        public Builder diskMonitor(boolean on) { return set("diskMonitor", on); }
        public Builder trafficMonitor(boolean on) { return set("trafficMonitor", on); }
        public Builder operateMonitor(boolean on) { return set("operateMonitor", on); }
        public Builder startMonitor(boolean on) { return set("startMonitor", on); }
        public Builder pageMonitor(boolean on) { return set("pageMonitor", on); }
        public Builder netMonitor(boolean on) { return set("netMonitor", on); }
        public Builder enableLogRecovery(boolean on) { return set("enableLogRecovery", on); }
        public Builder enableAPMPlusLocalLog(boolean on) { return set("enableAPMPlusLocalLog", on); }

        public ApmInsightInitConfig build() {
            return new ApmInsightInitConfig(new LinkedHashMap<>(settings));
        }
    }
}
