// Stands in for com.pf.common.d.CallbackAdapter of the vendor common library: a FutureCallback that does nothing
// unless overridden (the same as com.pf.common.futures.CallbackAdapter).
package com.pf.common.d;

public class CallbackAdapter<V> extends com.pf.common.futures.CallbackAdapter<V> {
}
