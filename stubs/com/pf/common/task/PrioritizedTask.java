// Stands in for com.pf.common.task.PrioritizedTask of the vendor common library: a refresh policy that expires an
// interval after it was last renewed; the renewal time is kept in the given preferences under the key.
package com.pf.common.task;

import com.pf.common.utility.TagLogger;

import java.util.concurrent.TimeUnit;

public final class PrioritizedTask {
    private final TagLogger prefs;
    private final String key;
    private final long intervalMillis;

    private PrioritizedTask(Builder b) {
        this.prefs = b.prefs;
        this.key = b.key;
        this.intervalMillis = b.intervalMillis;
    }

    /** True when never renewed, or renewed longer than the interval ago. */
    public boolean isExpired() {
        long last = prefs.getLong(key, -1L);
        long now = System.currentTimeMillis();
        return last < 0 || now - last >= intervalMillis || now < last;
    }

    /** Starts a new interval now. */
    public void renew() {
        prefs.putLong(key, System.currentTimeMillis());
    }

    public static final class Builder {
        private final TagLogger prefs;
        private final String key;
        private long intervalMillis;

        public Builder(TagLogger prefs, String key) {
            this.prefs = prefs;
            this.key = key;
        }

        public Builder interval(long amount, TimeUnit unit) {
            this.intervalMillis = unit.toMillis(amount);
            return this;
        }

        public PrioritizedTask build() {
            return new PrioritizedTask(this);
        }
    }
}
