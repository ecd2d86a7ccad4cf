// Stands in for com.pf.common.concurrent.ThreadUtils of the vendor common library: asserts on the calling thread.
package com.pf.common.concurrent;

import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Throws IllegalStateException when not on the main thread. */
    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Must be called on the main thread, not " + Thread.currentThread().getName());
        }
    }

    public static void checkThread() {
        assertMainThread();
    }

    /** Throws IllegalStateException when on the main thread. */
    public static void assertBackgroundThread() {
        if (isMainThread()) {
            throw new IllegalStateException("Must not be called on the main thread");
        }
    }

    public static void checkBackgroundThread() {
        assertBackgroundThread();
    }
}
