// Stands in for com.pf.common.concurrent.CallbackAdapter of the vendor common library: a FutureCallback that does nothing
// unless overridden (the same as com.pf.common.futures.CallbackAdapter).
package com.pf.common.concurrent;

public class CallbackAdapter<V> extends com.pf.common.futures.CallbackAdapter<V> {
}
