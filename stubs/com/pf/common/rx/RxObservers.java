// Stands in for com.pf.common.rx.RxObservers of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxObservers {
    private RxObservers() {
    }

    public static <T> ActionObserver<T> defaultObserver() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> empty() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> silent() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> noOp() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> completableObserver() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> onComplete(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> fromAction(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> observer(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> of(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }

    public static <T> ActionObserver<T> from(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }

    public static <T> ActionObserver<T> fromConsumer(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }
}
