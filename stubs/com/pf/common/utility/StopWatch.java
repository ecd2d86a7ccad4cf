// Stands in for com.pf.common.utility.StopWatch of the vendor common library: measures elapsed time.
package com.pf.common.utility;

import android.os.SystemClock;

public class StopWatch {
    private long startedAt = -1;
    private long elapsed;

    public void start() {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public void stop() {
        if (startedAt >= 0) {
            elapsed += SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1;
        }
    }

    public void reset() {
        startedAt = -1;
        elapsed = 0;
    }

    /** Milliseconds measured, including a running period. */
    public long getElapsedTime() {
        return elapsed + (startedAt >= 0 ? SystemClock.elapsedRealtime() - startedAt : 0);
    }
}
