// Stands in for com.pf.common.utility.PromisedTask of the vendor common library: a task run off the main thread whose
// result (or error) is handed on to the tasks chained after it.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PromisedTask<Param, Progress, Result> {
    private static final AtomicInteger THREADS = new AtomicInteger();

    /** The pool the tasks run on. */
    public static final Executor BACKGROUND_EXECUTOR = Executors.newCachedThreadPool(
            r -> new Thread(r, "PromisedTask-" + THREADS.incrementAndGet()));

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The error a task ends with. */
    public static class TaskError extends Exception {
        public int errorCode;
        private String message;

        public TaskError() {
        }

        public TaskError(Throwable cause) {
            super(cause);
        }

        public TaskError setMessage(String message) {
            this.message = message;
            return this;
        }

        public TaskError setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        @Override
        public String getMessage() {
            return message != null ? message : super.getMessage();
        }
    }

    private final List<PromisedTask<? super Result, ?, ?>> next = new ArrayList<>();
    private volatile boolean cancelled;
    private boolean finished;
    private Result result;
    private TaskError error;
    private TaskError reported;

    /**
     * The work of the task; runs on {@link #BACKGROUND_EXECUTOR} (callbacks: on the main thread). A task overrides this,
     * {@link #doInBackground} or {@link #process}.
     */
    protected Result run(Param param) throws TaskError {
        return doInBackground(param);
    }

    protected Result doInBackground(Param param) throws TaskError {
        return process(param);
    }

    public Result process(Param param) throws TaskError {
        throw new UnsupportedOperationException("a PromisedTask overrides run, doInBackground or process");
    }

    /** Ends the task with this error instead of its result. */
    protected void reportError(TaskError e) {
        reported = e;
    }

    /** Called when the task or one before it failed; reports the error code, then hands the error on. */
    protected void onTaskError(TaskError e) {
        onError(e.errorCode);
        fail(e);
    }

    /** Called with the error code when the task or one before it failed. */
    protected void onError(int errorCode) {
    }

    /** Called on the main thread with the task's result once it succeeded (before later tasks get it). */
    protected void onDone(Result result) {
    }

    /** Called when the task was cancelled. */
    protected void onCancelled() {
    }

    /** Where {@link #run} is called: the background pool, or the main thread for callbacks. */
    Executor executor() {
        return BACKGROUND_EXECUTOR;
    }

    public PromisedTask<Param, Progress, Result> execute(final Param param) {
        executor().execute(() -> {
            if (cancelled) {
                onCancelled();
                return;
            }
            Result r;
            try {
                r = run(param);
            } catch (TaskError e) {
                onTaskError(e);
                return;
            } catch (RuntimeException e) {
                onTaskError(new TaskError(e));
                return;
            }
            if (reported != null) {
                onTaskError(reported);
            } else {
                succeed(r);
            }
        });
        return this;
    }

    /** Runs the task with no parameter and waits for its result; the task's error is thrown. */
    public Result execute() throws TaskError {
        return execute(null).get();
    }

    private void succeed(Result r) {
        List<PromisedTask<? super Result, ?, ?>> targets;
        synchronized (this) {
            finished = true;
            result = r;
            targets = new ArrayList<>(next);
        }
        if (cancelled) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onDone(r);
        } else {
            MAIN.post(() -> onDone(r));
        }
        for (PromisedTask<? super Result, ?, ?> t : targets) {
            t.execute(r);
        }
    }

    private void fail(TaskError e) {
        List<PromisedTask<? super Result, ?, ?>> targets;
        synchronized (this) {
            finished = true;
            error = e;
            targets = new ArrayList<>(next);
        }
        if (cancelled) {
            return;
        }
        for (PromisedTask<? super Result, ?, ?> t : targets) {
            t.deliverError(e);
        }
    }

    private void deliverError(TaskError e) {
        executor().execute(() -> onTaskError(e));
    }

    /** Runs the given task with this task's result once it is there; returns that task for chaining. */
    public <T extends PromisedTask<? super Result, ?, ?>> T then(T task) {
        boolean done;
        Result r;
        TaskError e;
        synchronized (this) {
            done = finished;
            r = result;
            e = error;
            if (!done) {
                next.add(task);
            }
        }
        if (done) {
            PromisedTask<? super Result, ?, ?> t = task;
            if (e != null) {
                t.deliverError(e);
            } else {
                t.execute(r);
            }
        }
        return task;
    }

    public <T extends PromisedTask<? super Result, ?, ?>> T done(T task) {
        return then(task);
    }

    public <T extends PromisedTask<? super Result, ?, ?>> T addCallback(T task) {
        return then(task);
    }

    public boolean cancel(boolean mayInterrupt) {
        boolean was = cancelled;
        cancelled = true;
        return !was;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Hands the result or error to the given consumers on the thread that finishes this task. */
    private void listen(final java.util.function.Consumer<Result> onResult,
                        final java.util.function.Consumer<TaskError> onError) {
        then(new PromisedTask<Result, Void, Void>() {
            @Override
            Executor executor() {
                return Runnable::run;
            }

            @Override
            protected Void run(Result r) {
                onResult.accept(r);
                return null;
            }

            @Override
            protected void onTaskError(TaskError e) {
                onError.accept(e);
            }
        });
    }

    /** A Single of this task's result (a null result fails it). */
    public io.reactivex.Single<Result> toSingle() {
        return io.reactivex.Single.create(emitter -> listen(r -> {
            if (r == null) {
                emitter.tryOnError(new NullPointerException("PromisedTask result is null"));
            } else {
                emitter.onSuccess(r);
            }
        }, emitter::tryOnError));
    }

    /** Shrunk name of {@link #toSingle()}. */
    public io.reactivex.Single<Result> g() {
        return toSingle();
    }

    public io.reactivex.Single<Result> toSource() {
        return toSingle();
    }

    public io.reactivex.Observable<Result> toObservable() {
        return toSingle().toObservable();
    }

    /** Waits for the result; the task's error is thrown. */
    public Result get() throws TaskError {
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        final Object[] outcome = new Object[2];
        listen(r -> {
            outcome[0] = r;
            latch.countDown();
        }, e -> {
            outcome[1] = e;
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TaskError(e);
        }
        if (outcome[1] != null) {
            throw (TaskError) outcome[1];
        }
        @SuppressWarnings("unchecked") Result r = (Result) outcome[0];
        return r;
    }

    /** The end of a chain: gets the result or the error on the main thread. */
    public abstract static class Callback<R> extends PromisedTask<R, Void, R> {
        @Override
        Executor executor() {
            return command -> {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    command.run();
                } else {
                    MAIN.post(command);
                }
            };
        }

        /** onDone follows once the task succeeded (see {@link PromisedTask#onDone}). */
        @Override
        protected final R run(R r) {
            onSuccess(r);
            onResult(r);
            return r;
        }

        @Override
        protected void onDone(R result) {
        }

        protected void onSuccess(R result) {
        }

        protected void onResult(R result) {
        }

        @Override
        protected void onTaskError(TaskError e) {
            onError(e);
            onError(e.errorCode);
            onFailure(e.errorCode);
        }

        protected void onError(TaskError error) {
        }

        protected void onError(int errorCode) {
        }

        /** Called with the error code when the chain failed, after {@link #onError(int)}. */
        protected void onFailure(int errorCode) {
        }
    }

    public abstract static class TaskCallback<R> extends Callback<R> {
        /** Ends the task with the error code, as a failed request would. */
        protected void fail(int errorCode) {
            final TaskError error = new TaskError();
            error.errorCode = errorCode;
            onTaskError(error);
        }
    }

    public abstract static class ResultCallback<R> extends Callback<R> {
    }

    public abstract static class DoneCallback<R> extends Callback<R> {
    }

    public abstract static class ResultHandler<R> extends Callback<R> {
    }
}
