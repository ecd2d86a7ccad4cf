// Stands in for com.pf.common.d.FluentFuture2 of the vendor common library: a chainable ListenableFuture (as
// com.pf.common.futures.FluentFuture2).
package com.pf.common.d;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

public final class FluentFuture2<V> extends com.pf.common.futures.FluentFuture2<V> {
    private FluentFuture2(ListenableFuture<V> delegate) {
        super(delegate);
    }

    public static <V> FluentFuture2<V> from(ListenableFuture<V> future) {
        return new FluentFuture2<>(future);
    }

    public static <V> FluentFuture2<V> of(ListenableFuture<V> future) {
        return new FluentFuture2<>(future);
    }

    public <T> com.pf.common.futures.FluentFuture2<T> then(AsyncFunction<? super V, T> function) {
        return transformAsync(function, MoreExecutors.directExecutor());
    }
}
