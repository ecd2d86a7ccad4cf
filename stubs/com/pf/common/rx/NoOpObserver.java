// Stands in for com.pf.common.rx.NoOpObserver of the vendor common library: observers for Rx subscriptions that log errors.
package com.pf.common.rx;


public final class NoOpObserver {
    private NoOpObserver() {
    }

    public static <T> ActionObserver<T> create() {
        return ActionObserver.ignoring();
    }
}
