// Stands in for com.pf.common.rx.RxCallbacks of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Action;

public final class RxCallbacks {
    private RxCallbacks() {
    }

    public static <T> ActionObserver<T> empty() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> whenComplete(Action onDone) {
        return ActionObserver.of(onDone);
    }
}
