// Stands in for com.pf.common.rx.RxErrorHandler of the vendor common library: the default error consumer for Rx subscriptions.
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class RxErrorHandler {
    private RxErrorHandler() {
    }

    /** Logs the error. */
    public static final Consumer<Throwable> DEFAULT = ErrorConsumers.LOG;
}
