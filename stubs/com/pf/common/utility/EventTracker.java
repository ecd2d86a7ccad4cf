// Stands in for com.pf.common.utility.EventTracker of the vendor common library: logs app events (to the log; no
// analytics service is part of this build).
package com.pf.common.utility;

public final class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void logEvent(String name) {
        Log.i("EventTracker", "event: " + name);
    }

    public void trackCode(String code) {
        Log.i("EventTracker", "code: " + code);
    }
}
