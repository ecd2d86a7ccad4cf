// Stands in for com.pf.common.rx.RxConsumers of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class RxConsumers {
    private RxConsumers() {
    }

    public static <T> ActionObserver<T> of(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }
}
