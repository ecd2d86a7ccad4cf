// Stands in for com.pf.common.debug.DebugTimer of the vendor common library: logs how long sections of code take.
package com.pf.common.debug;

import android.os.SystemClock;

import com.pf.common.utility.Log;

public final class DebugTimer {
    private static final String TAG = "DebugTimer";
    private static long lastCheckpoint = SystemClock.elapsedRealtime();

    private final boolean enabled;
    private final String name;

    private DebugTimer(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static DebugTimer create(boolean enabled, String name) {
        return new DebugTimer(enabled, name);
    }

    /** Logs the time since the previous checkpoint. */
    public static synchronized void checkpoint(String label) {
        long now = SystemClock.elapsedRealtime();
        Log.d(TAG, label + ": " + (now - lastCheckpoint) + " ms since last checkpoint");
        lastCheckpoint = now;
    }

    /** Starts timing one run of the section; closing the token logs its duration. */
    public Token start() {
        return new Token();
    }

    public final class Token implements AutoCloseable {
        private final long startNanos = System.nanoTime();

        @Override
        public void close() {
            if (enabled) {
                Log.d(TAG, name + ": " + (System.nanoTime() - startNanos) / 1000 + " us");
            }
        }
    }
}
