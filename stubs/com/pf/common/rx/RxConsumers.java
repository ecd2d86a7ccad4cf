// Stands in for com.pf.common.rx.RxConsumers of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxConsumers {
    private RxConsumers() {
    }

    public static <T> ActionObserver<T> of(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }

    /** Runs the action when the source completes or succeeds. */
    public static <T> ActionObserver<T> of(Action onDone) {
        return ActionObserver.of(onDone);
    }
}
