// Stands in for com.pf.common.rx.RxThreadPool of the vendor common library: the shared background Rx scheduler.
package com.pf.common.rx;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class RxThreadPool {
    private RxThreadPool() {
    }

    public static Scheduler get() {
        return Schedulers.io();
    }
}
