// Stands in for com.pf.common.rx.RxErrorConsumers of the vendor common library: the default error consumer for Rx subscriptions.
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class RxErrorConsumers {
    private RxErrorConsumers() {
    }

    /** Logs the error. */
    public static final Consumer<Throwable> DEFAULT = ErrorConsumers.LOG;
}
