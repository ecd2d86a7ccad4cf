// Stands in for com.pf.common.utility.PrioritizedTask of the vendor common library: work run on a background pool whose result or
// error is handed to a callback on the main thread.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

public abstract class PrioritizedTask<Params, Progress, Result> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The work; by default {@link #doInBackground}. */
    @SuppressWarnings("unchecked")
    protected Result run(Params... params) throws Throwable {
        return doInBackground(params);
    }

    /** The work, for subclasses that override this instead of {@link #run}. */
    @SuppressWarnings("unchecked")
    protected Result doInBackground(Params... params) throws Throwable {
        throw new UnsupportedOperationException("override run or doInBackground");
    }

    /** Runs the work on {@link PromisedTask#BACKGROUND_EXECUTOR}; the callback hears on the main thread. */
    @SafeVarargs
    public final void execute(final Callback<Result> callback, final Params... params) {
        PromisedTask.BACKGROUND_EXECUTOR.execute(() -> {
            try {
                final Result r = run(params);
                MAIN.post(() -> callback.deliver(this, r));
            } catch (final Throwable t) {
                MAIN.post(() -> callback.deliverError(this, t));
            }
        });
    }

    @SafeVarargs
    public final void executeAsync(Callback<Result> callback, Params... params) {
        execute(callback, params);
    }

    @SafeVarargs
    public final void executeWithCallback(Callback<Result> callback, Params... params) {
        execute(callback, params);
    }

    /** Hears the result ({@link #onSuccess}, {@link #onDone}, then {@link #onComplete}) or the error. */
    public abstract static class Callback<R> {
        public void onSuccess(PrioritizedTask<?, ?, R> task, R result) {
        }

        public void onDone(PrioritizedTask<?, ?, R> task, R result) {
        }

        public void onComplete(PrioritizedTask<?, ?, R> task, R result) {
        }

        public void onFailure(PrioritizedTask<?, ?, R> task, Throwable error) {
        }

        public void onError(PrioritizedTask<?, ?, R> task, Throwable error) throws Throwable {
        }

        /** Runs last, after the result or the error was handed over (result null on error). */
        public void onFinish(PrioritizedTask<?, ?, R> task, R result) {
        }

        void deliver(PrioritizedTask<?, ?, R> task, R result) {
            try {
                onSuccess(task, result);
                onDone(task, result);
                onComplete(task, result);
            } catch (RuntimeException e) {
                deliverError(task, e);
                return;
            }
            onFinish(task, result);
        }

        void deliverError(PrioritizedTask<?, ?, R> task, Throwable error) {
            onFailure(task, error);
            try {
                onError(task, error);
            } catch (Throwable t) {
                Log.e("PrioritizedTask", "onError failed", t);
            }
            onFinish(task, null);
        }
    }

    public abstract static class TaskCallback<R> extends Callback<R> {
    }
}
