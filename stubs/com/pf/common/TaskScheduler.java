// Stands in for com.pf.common.TaskScheduler of the vendor common library: runs work on the main thread after a delay.
package com.pf.common;

public final class TaskScheduler {
    private TaskScheduler() {
    }

    public static void schedule(Runnable r, long delayMillis) {
        AppContext.postDelayed(r, delayMillis);
    }
}
