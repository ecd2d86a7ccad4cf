// Stands in for com.pf.common.futures.Callback of the vendor common library: a callback for a future's outcome.
package com.pf.common.futures;

import com.google.common.util.concurrent.FutureCallback;

public interface Callback<V> extends FutureCallback<V> {
}
