// Stand-in for the analytics SDK UMA (not rebuilt): analytics send nothing; what they are handed is only logged.
package com.cyberlink.uma;

import android.util.Log;

public final class UMA {
    private UMA() {
    }

    public static void reportError(String error) {
        Log.w("UMA", "reportError: " + error);
    }

    /** An analytics event with its parameters: only logged, nothing is sent. */
    public static void logEvent(String name, java.util.Map<String, String> params) {
        Log.d("UMA", "logEvent: " + name + " " + params);
    }

    /** Nothing is queued, so there is nothing to send. */
    public static void flush() {
    }

    public static void flushEvents() {
        flush();
    }
}
