// Stands in for com.pf.common.guava.SimpleFutureCallback of the vendor common library: a FutureCallback that does nothing unless overridden.
package com.pf.common.guava;

public class SimpleFutureCallback<V> extends com.pf.common.futures.CallbackAdapter<V> {
}
