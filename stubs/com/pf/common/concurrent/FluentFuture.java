// Stands in for com.pf.common.concurrent.FluentFuture of the vendor common library: a chainable ListenableFuture (as
// com.pf.common.futures.FluentFuture2).
package com.pf.common.concurrent;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.futures.FluentFuture2;

public final class FluentFuture<V> extends FluentFuture2<V> {
    private FluentFuture(ListenableFuture<V> delegate) {
        super(delegate);
    }

    public static <V> FluentFuture<V> from(ListenableFuture<V> future) {
        return new FluentFuture<>(future);
    }

    public static <V> FluentFuture<V> of(ListenableFuture<V> future) {
        return new FluentFuture<>(future);
    }

    public <T> FluentFuture2<T> then(AsyncFunction<? super V, T> function) {
        return transformAsync(function, MoreExecutors.directExecutor());
    }
}
