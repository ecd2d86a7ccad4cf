// Stands in for com.pf.common.callback.CallbackBinder of the vendor common library: binds callbacks to futures (the same as
// com.pf.common.futures.CallbackBinder).
package com.pf.common.callback;

public final class CallbackBinder extends com.pf.common.futures.CallbackBinder {
    private CallbackBinder() {
    }
}
