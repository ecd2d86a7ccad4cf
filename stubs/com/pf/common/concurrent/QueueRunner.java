// Stands in for com.pf.common.concurrent.QueueRunner of the vendor common library: drains a queue of runnables.
package com.pf.common.concurrent;

import java.util.Queue;

public final class QueueRunner {
    private QueueRunner() {
    }

    /** Takes and runs each runnable of the queue, in order, until it is empty. */
    public static void runAll(Queue<Runnable> queue) {
        Runnable r;
        while ((r = queue.poll()) != null) {
            r.run();
        }
    }
}
