// Stands in for com.pf.common.rx.schedulers.MoreSchedulers of the vendor common library: shared Rx schedulers.
package com.pf.common.rx.schedulers;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class MoreSchedulers {
    private MoreSchedulers() {
    }

    /** For background (I/O-bound) work. */
    public static Scheduler background() {
        return Schedulers.io();
    }
}
