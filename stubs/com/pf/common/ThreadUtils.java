// Stands in for com.pf.common.ThreadUtils of the vendor common library: main-thread helpers.
package com.pf.common;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void runOnMainThread(Runnable r) {
        AppContext.runOnMainThread(r);
    }
}
