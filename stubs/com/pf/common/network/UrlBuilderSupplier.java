// Stands in for com.pf.common.network.UrlBuilderSupplier of the vendor common library: makes the request (url and parameters) of a
// network task when the task runs.
package com.pf.common.network;

public interface UrlBuilderSupplier extends RequestFactory {
}
