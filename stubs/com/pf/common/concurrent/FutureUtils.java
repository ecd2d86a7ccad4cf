// Stands in for com.pf.common.concurrent.FutureUtils of the vendor common library: binds callbacks to futures (as
// com.pf.common.futures.CallbackBinder does) and waits for them.
package com.pf.common.concurrent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class FutureUtils extends com.pf.common.futures.CallbackBinder {
    private FutureUtils() {
    }

    /** Waits for the future's value; a failure is thrown unchecked. */
    public static <V> V await(ListenableFuture<V> future) {
        return Futures.getUnchecked(future);
    }
}
