// Stand-in for the APMPlus performance SDK's ApmInsightAgent: keeps the events it is given and logs
// them; nothing is uploaded.
package com.bytedance.apm.insight;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApmInsightAgent {
    private static final List<String> events = new ArrayList<>();

    public static void monitorEvent(String eventName, Map<String, String> attributes,
                                    Map<String, Double> metrics) {
        String event = "monitorEvent: " + eventName + ", attributes=" + attributes
                + ", metrics=" + metrics;
        events.add(event);
        Log.i("ApmInsightAgent", event);
    }
}
