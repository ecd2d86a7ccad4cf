// Stands in for com.pf.common.futures.CallbackBinder of the vendor common library: binds callbacks to futures, by
// default on the main thread, and calls a CallbackAdapter's completion hooks.
package com.pf.common.futures;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.android.Releasable;
import com.pf.common.concurrent.CallingThread;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import io.reactivex.Single;

public class CallbackBinder {
    protected CallbackBinder() {
    }

    /** Adds the callback, run on the given executor; returns the future. */
    public static <V, F extends ListenableFuture<V>> F addCallback(F future, FutureCallback<? super V> callback,
                                                                  Executor executor) {
        Futures.addCallback(future, withHooks(callback), executor);
        return future;
    }

    public static <V, F extends ListenableFuture<V>> F addCallback(F future, FutureCallback<? super V> callback) {
        return addCallback(future, callback, CallingThread.MAIN.executor());
    }

    public static <V, F extends ListenableFuture<V>> F addCallback(F future, FutureCallback<? super V> callback,
                                                                  CallingThread thread) {
        return addCallback(future, callback, thread.executor());
    }

    public static <V, F extends ListenableFuture<V>> F addCallbackOnThread(F future, FutureCallback<? super V> callback,
                                                                          CallingThread thread) {
        return addCallback(future, callback, thread.executor());
    }

    public static <V, F extends ListenableFuture<V>> F addCallbackOn(F future, FutureCallback<? super V> callback) {
        return addCallback(future, callback);
    }

    /** Binds no callback of the caller's: the future runs on, and its outcome is only observed. */
    public static <V, F extends ListenableFuture<V>> F bind(F future) {
        return addCallback(future, new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    public static <V, F extends ListenableFuture<V>> F bind(F future, FutureCallback<? super V> callback) {
        return addCallback(future, callback);
    }

    public static <V, F extends ListenableFuture<V>> F bind(F future, FutureCallback<? super V> callback,
                                                           CallingThread thread) {
        return addCallback(future, callback, thread.executor());
    }

    public static <V, F extends ListenableFuture<V>> F bindOn(F future, FutureCallback<? super V> callback) {
        return addCallback(future, callback);
    }

    public static <V, F extends ListenableFuture<V>> F bindOn(F future, FutureCallback<? super V> callback,
                                                             CallingThread thread) {
        return addCallback(future, callback, thread.executor());
    }

    public static <V, F extends ListenableFuture<V>> F addCallbackOn(F future, FutureCallback<? super V> callback,
                                                                    CallingThread thread) {
        return addCallback(future, callback, thread.executor());
    }

    /** Shrunk name of {@link #addCallback(ListenableFuture, FutureCallback)}. */
    public static <V, F extends ListenableFuture<V>> F a(F future, FutureCallback<? super V> callback) {
        return addCallback(future, callback);
    }

    /** Waits for the single's value. */
    public static <T> T blockingGet(Single<T> single) {
        return single.blockingGet();
    }

    /** Releases what the object holds, when it can be released. */
    public static void release(Object holder) {
        if (holder instanceof Releasable) {
            ((Releasable) holder).release();
        }
    }

    /** Wraps a CallbackAdapter so that its completion hooks follow onSuccess / onFailure. */
    static <V> FutureCallback<V> withHooks(final FutureCallback<V> callback) {
        if (!(callback instanceof CallbackAdapter)) {
            return callback;
        }
        final CallbackAdapter<?> adapter = (CallbackAdapter<?>) callback;
        return new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                try {
                    callback.onSuccess(result);
                } finally {
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                try {
                    callback.onFailure(t);
                    if (t instanceof CancellationException) {
                        adapter.onCancelled();
                        adapter.onCancel();
                    }
                } finally {
                    finish();
                }
            }

            private void finish() {
                adapter.onFinish();
                adapter.onComplete();
                adapter.onDone();
                adapter.onFinally();
            }
        };
    }
}
