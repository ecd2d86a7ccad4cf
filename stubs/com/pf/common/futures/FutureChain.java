// Stands in for com.pf.common.futures.FutureChain of the vendor common library: a chainable ListenableFuture (as
// com.pf.common.futures.FluentFuture2).
package com.pf.common.futures;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.futures.FluentFuture2;

public final class FutureChain<V> extends FluentFuture2<V> {
    private FutureChain(ListenableFuture<V> delegate) {
        super(delegate);
    }

    public static <V> FutureChain<V> from(ListenableFuture<V> future) {
        return new FutureChain<>(future);
    }

    public static <V> FutureChain<V> of(ListenableFuture<V> future) {
        return new FutureChain<>(future);
    }

    public <T> FluentFuture2<T> then(AsyncFunction<? super V, T> function) {
        return transformAsync(function, MoreExecutors.directExecutor());
    }
}
