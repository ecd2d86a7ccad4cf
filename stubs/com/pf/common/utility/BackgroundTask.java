// Stands in for com.pf.common.utility.BackgroundTask of the vendor common library: work run on a background pool whose result or
// error is handed to a callback on the main thread.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

public abstract class BackgroundTask<Params, Progress, Result> {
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
        public void onSuccess(BackgroundTask<?, ?, R> task, R result) {
        }

        public void onDone(BackgroundTask<?, ?, R> task, R result) {
        }

        public void onComplete(BackgroundTask<?, ?, R> task, R result) {
        }

        public void onFailure(BackgroundTask<?, ?, R> task, Throwable error) {
        }

        public void onError(BackgroundTask<?, ?, R> task, Throwable error) throws Throwable {
        }

        void deliver(BackgroundTask<?, ?, R> task, R result) {
            try {
                onSuccess(task, result);
                onDone(task, result);
                onComplete(task, result);
            } catch (RuntimeException e) {
                deliverError(task, e);
            }
        }

        void deliverError(BackgroundTask<?, ?, R> task, Throwable error) {
            onFailure(task, error);
            try {
                onError(task, error);
            } catch (Throwable t) {
                Log.e("BackgroundTask", "onError failed", t);
            }
        }
    }

    public abstract static class TaskCallback<R> extends Callback<R> {
    }
}
