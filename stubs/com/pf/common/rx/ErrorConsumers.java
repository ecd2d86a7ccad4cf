// Stands in for com.pf.common.rx.ErrorConsumers of the vendor common library: error consumers for Rx subscriptions.
package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

public final class ErrorConsumers {
    private ErrorConsumers() {
    }

    /** Logs the error. */
    public static final Consumer<Throwable> LOG = t -> Log.e("RxError", "Rx subscription failed", t);
    public static final Consumer<Throwable> DEFAULT = LOG;
    /** Drops the error silently. */
    public static final Consumer<Throwable> IGNORE = t -> {
    };
}
