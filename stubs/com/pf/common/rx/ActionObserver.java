// Stands in for com.pf.common.rx.ActionObserver of the vendor common library: an observer of any Rx source that hands
// values to a consumer, runs an action on completion or success, and logs errors.
package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.CompletableObserver;
import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class ActionObserver<T> implements Observer<T>, SingleObserver<T>, MaybeObserver<T>, CompletableObserver {
    private static final String TAG = "ActionObserver";

    private final Consumer<? super T> onValue;
    private final Action onDone;
    private final Consumer<? super Throwable> onError;

    protected ActionObserver(Consumer<? super T> onValue, Action onDone) {
        this(onValue, onDone, null);
    }

    protected ActionObserver(Consumer<? super T> onValue, Action onDone, Consumer<? super Throwable> onError) {
        this.onValue = onValue;
        this.onDone = onDone;
        this.onError = onError;
    }

    /** Ignores values and hands errors to the handler. */
    public static <T> ActionObserver<T> withErrorHandler(Consumer<? super Throwable> onError) {
        return new ActionObserver<>(null, null, onError);
    }

    /** Runs the action when the source completes or succeeds. */
    public static <T> ActionObserver<T> of(Action onDone) {
        return new ActionObserver<>(null, onDone);
    }

    /** Hands each value (or the success value) to the consumer. */
    public static <T> ActionObserver<T> ofConsumer(Consumer<? super T> onValue) {
        return new ActionObserver<>(onValue, null);
    }

    /** Ignores values; only errors are logged. */
    public static <T> ActionObserver<T> ignoring() {
        return new ActionObserver<>(null, null);
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        accept(t);
    }

    @Override
    public void onSuccess(T t) {
        accept(t);
        onComplete();
    }

    @Override
    public void onComplete() {
        if (onDone != null) {
            try {
                onDone.run();
            } catch (Exception e) {
                onError(e);
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        if (onError != null) {
            try {
                onError.accept(e);
                return;
            } catch (Exception inner) {
                Log.e(TAG, "error handler failed", inner);
            }
        }
        Log.e(TAG, "Rx source failed", e);
    }

    private void accept(T t) {
        if (onValue != null) {
            try {
                onValue.accept(t);
            } catch (Exception e) {
                onError(e);
            }
        }
    }
}
