// Stands in for com.pf.common.utility.IntervalTimer of the vendor common library: runs a task on the main thread every
// interval while started.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

public class IntervalTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long intervalMillis;
    private Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running && task != null) {
                task.run();
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    public IntervalTimer(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void setTask(Runnable task) {
        this.task = task;
    }

    /** The task runs one interval from now, and every interval after. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, intervalMillis);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /** Counts the interval from now again. */
    public void reset() {
        handler.removeCallbacks(tick);
        if (running) {
            handler.postDelayed(tick, intervalMillis);
        }
    }
}
