// Stands in for com.pf.common.rx.RxActions of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Action;

public final class RxActions {
    private RxActions() {
    }

    public static <T> ActionObserver<T> wrap(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> fromAction(Action onDone) {
        return ActionObserver.of(onDone);
    }
}
