// Stands in for com.pf.common.rx.RxHelper of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;


public final class RxHelper {
    private RxHelper() {
    }

    public static <T> ActionObserver<T> ignoreResult() {
        return ActionObserver.ignoring();
    }
}
