// Stands in for com.pf.common.utility.EventLogger of the vendor common library: logs app events (to the log; no
// analytics service is part of this build).
package com.pf.common.utility;

public final class EventLogger {
    private static final EventLogger INSTANCE = new EventLogger();

    private EventLogger() {
    }

    public static EventLogger getInstance() {
        return INSTANCE;
    }

    public void logEvent(String name) {
        Log.i("EventLogger", "event: " + name);
    }

    public static void logCode(String code) {
        Log.i("EventLogger", "code: " + code);
    }
}
