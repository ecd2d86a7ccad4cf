// Stands in for com.pf.common.concurrent.FutureHelper of the vendor common library: binds callbacks to futures (as
// com.pf.common.futures.CallbackBinder does) and waits for them.
package com.pf.common.concurrent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class FutureHelper extends com.pf.common.futures.CallbackBinder {
    private FutureHelper() {
    }

    /** Waits for the future's value; a failure is thrown unchecked. */
    public static <V> V await(ListenableFuture<V> future) {
        return Futures.getUnchecked(future);
    }
}
