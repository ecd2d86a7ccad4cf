// Stands in for com.pf.common.rx.RxUtils of the vendor common library: error consumers and observers for Rx
// subscriptions.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxUtils {
    private RxUtils() {
    }

    /** Each of these logs the error. */
    public static final Consumer<Throwable> ERROR_CONSUMER = ErrorConsumers.LOG;
    public static final Consumer<Throwable> ERROR_HANDLER = ErrorConsumers.LOG;
    public static final Consumer<Throwable> ON_ERROR = ErrorConsumers.LOG;
    public static final Consumer<Throwable> LOG_ERROR = ErrorConsumers.LOG;
    public static final Consumer<Throwable> LOG_ERRORS = ErrorConsumers.LOG;
    public static final Consumer<Throwable> ERROR_LOGGER = ErrorConsumers.LOG;
    public static final Consumer<Throwable> logError = ErrorConsumers.LOG;
    public static final Consumer<Throwable> errorConsumer = ErrorConsumers.LOG;
    public static final Consumer<Throwable> scheduler = ErrorConsumers.LOG;
    public static final Consumer<Throwable> DEFAULT_SCHEDULER = ErrorConsumers.LOG;
    /** These drop the error. */
    public static final Consumer<Throwable> IGNORE_ERROR = ErrorConsumers.IGNORE;
    public static final Consumer<Throwable> IGNORE_ERROR_HANDLER = ErrorConsumers.IGNORE;

    public static <T> ActionObserver<T> emptyObserver() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> ignore() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> noOp() {
        return ActionObserver.ignoring();
    }

    public static <T> ActionObserver<T> completeObserver(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> onComplete(Action onDone) {
        return ActionObserver.of(onDone);
    }

    public static <T> ActionObserver<T> consumer(Consumer<? super T> onValue) {
        return ActionObserver.ofConsumer(onValue);
    }

    /** An observer that runs the action when the source completes (or succeeds) and logs errors. */
    public static <T> ActionObserver<T> consumer(Action onDone) {
        return ActionObserver.of(onDone);
    }
}
