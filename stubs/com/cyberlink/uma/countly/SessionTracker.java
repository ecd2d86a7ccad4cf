// Stand-in for the analytics SDK SessionTracker (not rebuilt): the listener type of analytics sessions.
package com.cyberlink.uma.countly;

public final class SessionTracker {
    private SessionTracker() {
    }

    public interface SessionListener {
        void onSessionStart(String key, String value);

        void onSessionUpdate(String key, String value);
    }
}
