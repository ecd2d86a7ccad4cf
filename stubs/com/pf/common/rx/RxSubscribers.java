// Stands in for com.pf.common.rx.RxSubscribers of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxSubscribers {
    private RxSubscribers() {
    }

    public static <T> ActionObserver<T> ignore() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> onComplete(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> onSuccess(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }
}
