// Stands in for com.pf.common.utility.ClickThrottle of the vendor common library: drops clicks (and other events) that
// come within a short interval of the previous one, so a double tap acts once.
package com.pf.common.utility;

import android.os.SystemClock;
import android.view.View;

import java.util.concurrent.TimeUnit;

public class ClickThrottle {
    /** The interval of wrapped listeners, as the callers use for back presses. */
    private static final long DEFAULT_INTERVAL_MS = 400L;

    private long lastEventTime = -1;
    private long blockedUntil = -1;

    /** Has a throttle. */
    public interface Owner {
        ClickThrottle getPageTracker();
    }

    public interface Host {
        ClickThrottle getCallbacks();
    }

    public interface Provider {
        ClickThrottle getClickThrottle();
    }

    public interface ThrottleAware {
        ClickThrottle getThrottle();
    }

    /** True (and the event is dropped) when the previous event was within the interval; else records this one. */
    public synchronized boolean isThrottled(long interval, TimeUnit unit, View view) {
        long now = SystemClock.elapsedRealtime();
        if (now < blockedUntil || lastEventTime >= 0 && now - lastEventTime < unit.toMillis(interval)) {
            return true;
        }
        lastEventTime = now;
        return false;
    }

    public boolean dispatch(long interval, TimeUnit unit, View view) {
        return isThrottled(interval, unit, view);
    }

    /** Same as {@link #isThrottled}: true when the event comes too soon after the previous one. */
    public boolean shouldBlockClick(long interval, TimeUnit unit, View view) {
        return isThrottled(interval, unit, view);
    }

    /** Forgets the previous event. */
    public synchronized void reset() {
        lastEventTime = -1;
        blockedUntil = -1;
    }

    /** Drops every event for the interval from now, then runs the runnable (if any) on the main thread. */
    public void runAfter(long interval, TimeUnit unit, Runnable then) {
        synchronized (this) {
            blockedUntil = SystemClock.elapsedRealtime() + unit.toMillis(interval);
        }
        if (then != null) {
            com.pf.common.AppContext.postDelayed(then, unit.toMillis(interval));
        }
    }

    public View.OnClickListener wrap(final long interval, final TimeUnit unit, final View.OnClickListener l) {
        return v -> {
            if (!isThrottled(interval, unit, v)) {
                l.onClick(v);
            }
        };
    }

    public View.OnClickListener wrap(View.OnClickListener l) {
        return wrap(DEFAULT_INTERVAL_MS, TimeUnit.MILLISECONDS, l);
    }

    public View.OnClickListener throttle(View.OnClickListener l) {
        return wrap(l);
    }

    public View.OnLongClickListener wrap(final View.OnLongClickListener l) {
        return v -> !isThrottled(DEFAULT_INTERVAL_MS, TimeUnit.MILLISECONDS, v) && l.onLongClick(v);
    }
}
