// Stands in for com.pf.common.rx.b_2 of the vendor common library (shrunk name): the error consumer that logs.
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class b_2 {
    private b_2() {
    }

    /** Logs the error. */
    public static final Consumer<Throwable> a = ErrorConsumers.LOG;
}
