// Stands in for com.pf.common.rx.Observers of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class Observers {
    private Observers() {
    }

    public static <T> ActionObserver<T> ignore() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> ignoreResult() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> fromAction(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> withErrorHandler(Consumer<? super Throwable> onError) {
        return ActionObserver.withErrorHandler(onError);
    }

    public static <T> ActionObserver<T> create(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> create(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }

    public static <T> ActionObserver<T> from(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }
}
