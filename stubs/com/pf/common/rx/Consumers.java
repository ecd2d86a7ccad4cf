// Stands in for com.pf.common.rx.Consumers of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class Consumers {
    private Consumers() {
    }

    public static <T> ActionObserver<T> wrap(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }
}
