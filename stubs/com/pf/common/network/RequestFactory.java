// Stands in for com.pf.common.network.RequestFactory of the vendor common library: makes the request (url and
// parameters) of a network task when the task runs.
package com.pf.common.network;

import com.pf.common.utility.UrlBuilder;

public interface RequestFactory {
    UrlBuilder get();
}
