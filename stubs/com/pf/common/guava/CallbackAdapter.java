// Stands in for com.pf.common.guava.CallbackAdapter of the vendor common library: a FutureCallback that does nothing
// unless overridden (the same as com.pf.common.futures.CallbackAdapter).
package com.pf.common.guava;

public class CallbackAdapter<V> extends com.pf.common.futures.CallbackAdapter<V> {
}
