// Stands in for com.pf.common.futures.FluentFuture2 of the vendor common library: a ListenableFuture with chaining
// methods whose executor defaults to the completing thread.
package com.pf.common.futures;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FluentFuture2<V> implements ListenableFuture<V> {
    private final ListenableFuture<V> delegate;

    protected FluentFuture2(ListenableFuture<V> delegate) {
        this.delegate = delegate;
    }

    public static <V> FluentFuture2<V> from(ListenableFuture<V> future) {
        return future instanceof FluentFuture2 ? (FluentFuture2<V>) future : new FluentFuture2<>(future);
    }

    public <T> FluentFuture2<T> transform(Function<? super V, T> function) {
        return transform(function, MoreExecutors.directExecutor());
    }

    public <T> FluentFuture2<T> transform(Function<? super V, T> function, Executor executor) {
        return new FluentFuture2<>(Futures.transform(delegate, function, executor));
    }

    public <T> FluentFuture2<T> transformAsync(AsyncFunction<? super V, T> function) {
        return transformAsync(function, MoreExecutors.directExecutor());
    }

    public <T> FluentFuture2<T> transformAsync(AsyncFunction<? super V, T> function, Executor executor) {
        return new FluentFuture2<>(Futures.transformAsync(delegate, function, executor));
    }

    public <X extends Throwable> FluentFuture2<V> catching(Class<X> type, Function<? super X, ? extends V> fallback) {
        return catching(type, fallback, MoreExecutors.directExecutor());
    }

    public <X extends Throwable> FluentFuture2<V> catching(Class<X> type, Function<? super X, ? extends V> fallback,
                                                        Executor executor) {
        return new FluentFuture2<>(Futures.catching(delegate, type, fallback, executor));
    }

    public FluentFuture2<V> addCallback(FutureCallback<? super V> callback) {
        return addCallback(callback, MoreExecutors.directExecutor());
    }

    public FluentFuture2<V> addCallback(FutureCallback<? super V> callback, Executor executor) {
        Futures.addCallback(delegate, callback, executor);
        return this;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        delegate.addListener(listener, executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, unit);
    }
}
