// Stands in for com.pf.common.futures.CallbackAdapter of the vendor common library: a FutureCallback whose methods
// all do nothing unless overridden, with hooks that the binders call once the future has settled.
package com.pf.common.futures;

import com.google.common.util.concurrent.FutureCallback;

public class CallbackAdapter<V> implements Callback<V> {
    @Override
    public void onSuccess(V result) {
    }

    @Override
    public void onFailure(Throwable t) {
    }

    /** Called when the future was cancelled, after {@link #onFailure}. */
    public void onCancelled() {
    }

    /** Called when the future was cancelled, right after {@link #onCancelled()}. */
    public void onCancel() {
    }

    /** Called after success or failure, first of the completion hooks. */
    protected void onFinish() {
    }

    /** Called after success or failure. */
    public void onComplete() {
    }

    /** Called after success or failure. */
    public void onDone() {
    }

    /** Called last, after success or failure. */
    public void onFinally() {
    }

    /**
     * This adapter as a plain callback that runs the completion hooks after onSuccess / onFailure,
     * for callers that call it directly rather than through a binder.
     */
    public FutureCallback<V> toCallback() {
        return CallbackBinder.withHooks(this);
    }
}
