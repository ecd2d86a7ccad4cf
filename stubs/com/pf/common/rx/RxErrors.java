// Stands in for com.pf.common.rx.RxErrors of the vendor common library: error consumers for Rx subscriptions.
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class RxErrors {
    private RxErrors() {
    }

    /** Logs the error. */
    public static final Consumer<Throwable> LOG = ErrorConsumers.LOG;
}
