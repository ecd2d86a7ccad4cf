// Stands in for com.pf.common.network.RequestKeys of the vendor common library: the key type of downloads.
package com.pf.common.network;

public final class RequestKeys {
    private RequestKeys() {
    }

    public interface Key extends NetworkDownload.Key {
    }
}
