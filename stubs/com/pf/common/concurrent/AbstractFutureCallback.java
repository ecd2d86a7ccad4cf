// Stands in for com.pf.common.concurrent.AbstractFutureCallback of the vendor common library: a FutureCallback that does nothing unless overridden.
package com.pf.common.concurrent;

public class AbstractFutureCallback<V> extends com.pf.common.futures.CallbackAdapter<V> {

    /** Called last, after success or failure: the place to release what the task held. */
    public void onCleanup() {
    }

    @Override
    public void onFinally() {
        onCleanup();
    }
}
