// Stands in for com.pf.common.debug.Profiler of the vendor common library: logs how long sections of code take.
package com.pf.common.debug;

import com.pf.common.utility.Log;

public final class Profiler {
    private final boolean enabled;
    private final String name;

    private Profiler(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static Profiler create(boolean enabled, String name) {
        return new Profiler(enabled, name);
    }

    public Section start() {
        return new Section();
    }

    public final class Section implements AutoCloseable {
        private final long startNanos = System.nanoTime();

        @Override
        public void close() {
            if (enabled) {
                Log.d("Profiler", name + ": " + (System.nanoTime() - startNanos) / 1000 + " us");
            }
        }
    }
}
