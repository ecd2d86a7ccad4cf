// Stands in for com.pf.common.rx.Subscribers of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class Subscribers {
    private Subscribers() {
    }

    public static <T> ActionObserver<T> of(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }
}
