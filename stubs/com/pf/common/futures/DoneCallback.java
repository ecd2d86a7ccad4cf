// Stands in for com.pf.common.futures.DoneCallback of the vendor common library: a FutureCallback that does nothing unless overridden.
package com.pf.common.futures;

public class DoneCallback<V> extends com.pf.common.futures.CallbackAdapter<V> {
}
