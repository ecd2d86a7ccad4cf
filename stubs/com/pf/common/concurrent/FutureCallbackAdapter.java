// Stands in for com.pf.common.concurrent.FutureCallbackAdapter of the vendor common library: a FutureCallback that does nothing unless overridden.
package com.pf.common.concurrent;

public class FutureCallbackAdapter<V> extends com.pf.common.futures.CallbackAdapter<V> {
}
