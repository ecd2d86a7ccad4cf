// Stands in for com.pf.common.guava.SuccessCallback of the vendor common library: a FutureCallback that only cares for
// success; a failure is logged.
package com.pf.common.guava;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.Log;

public abstract class SuccessCallback<V> implements FutureCallback<V> {
    public abstract void onSuccess();

    @Override
    public void onSuccess(V result) {
        onSuccess();
    }

    @Override
    public void onFailure(Throwable t) {
        Log.e("SuccessCallback", "future failed", t);
    }
}
