// Stands in for com.pf.common.concurrent.ThreadAssert of the vendor common library: checks the calling thread.
package com.pf.common.concurrent;

public final class ThreadAssert {
    private ThreadAssert() {
    }

    /** Throws IllegalStateException on the main thread. */
    public static void ensureNotMainThread() {
        ThreadUtils.assertBackgroundThread();
    }
}
