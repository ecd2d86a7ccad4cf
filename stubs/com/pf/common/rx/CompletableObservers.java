// Stands in for com.pf.common.rx.CompletableObservers of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Action;

public final class CompletableObservers {
    private CompletableObservers() {
    }

    public static <T> ActionObserver<T> of(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> a(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> fromAction(Action onDone) {
        return ActionObserver.of(onDone);
    }
}
