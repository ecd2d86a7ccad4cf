// Stands in for com.pf.common.async.CallbackAdapter of the vendor common library: a FutureCallback that does nothing
// unless overridden (the same as com.pf.common.futures.CallbackAdapter).
package com.pf.common.async;

public class CallbackAdapter<V> extends com.pf.common.futures.CallbackAdapter<V> {
}
