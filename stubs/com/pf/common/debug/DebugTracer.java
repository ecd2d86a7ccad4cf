// Stands in for com.pf.common.debug.DebugTracer of the vendor common library: traces sections of code (systrace and log).
package com.pf.common.debug;

import android.os.Trace;

import com.pf.common.utility.Log;

public final class DebugTracer {
    private final boolean enabled;
    private final String name;

    private DebugTracer(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static DebugTracer create(boolean enabled, String name) {
        return new DebugTracer(enabled, name);
    }

    public TraceSection begin() {
        return new TraceSection();
    }

    public final class TraceSection implements AutoCloseable {
        private final long startNanos = System.nanoTime();

        TraceSection() {
            if (enabled) {
                Trace.beginSection(name);
            }
        }

        @Override
        public void close() {
            if (enabled) {
                Trace.endSection();
                Log.d("DebugTracer", name + ": " + (System.nanoTime() - startNanos) / 1000 + " us");
            }
        }
    }
}
