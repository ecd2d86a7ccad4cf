// Stands in for com.pf.common.MainThread of the vendor common library: posts work to the main thread.
package com.pf.common;

public final class MainThread {
    private MainThread() {
    }

    public static void post(Runnable r) {
        AppContext.post(r);
    }
}
