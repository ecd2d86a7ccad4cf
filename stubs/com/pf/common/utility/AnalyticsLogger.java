// Stands in for com.pf.common.utility.AnalyticsLogger of the vendor common library: logs app events with parameters
// (to the log; no analytics service is part of this build).
package com.pf.common.utility;

import java.util.Map;

public final class AnalyticsLogger {
    private static final AnalyticsLogger INSTANCE = new AnalyticsLogger();

    private AnalyticsLogger() {
    }

    public static AnalyticsLogger getInstance() {
        return INSTANCE;
    }

    public void logEvent(String name, Map<String, ?> params) {
        Log.i("AnalyticsLogger", "event: " + name + " " + params);
    }

    public void logEvent(String name, android.os.Bundle params) {
        Log.i("AnalyticsLogger", "event: " + name + " " + params);
    }
}
