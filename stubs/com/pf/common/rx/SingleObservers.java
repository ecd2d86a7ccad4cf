// Stands in for com.pf.common.rx.SingleObservers of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class SingleObservers {
    private SingleObservers() {
    }

    public static <T> ActionObserver<T> a() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> fromConsumer(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }

    public static <T> ActionObserver<T> onSuccess(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }
}
