// Stands in for com.pf.common.push.PushProvider of the vendor common library: the service a push came through.
package com.pf.common.push;

public interface PushProvider {
    /** The service's name, as logged. */
    String name();
}
