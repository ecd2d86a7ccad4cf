// Stands in for com.pf.common.concurrent.CallbackBinder of the vendor common library: binds callbacks to futures (the same as
// com.pf.common.futures.CallbackBinder).
package com.pf.common.concurrent;

public final class CallbackBinder extends com.pf.common.futures.CallbackBinder {
    private CallbackBinder() {
    }
}
