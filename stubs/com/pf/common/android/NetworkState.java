// Stands in for com.pf.common.android.NetworkState of the vendor common library: whether a network is connected.
package com.pf.common.android;

import com.pf.common.utility.NetworkStateChecker;

public final class NetworkState {
    private NetworkState() {
    }

    public static boolean isAvailable() {
        return NetworkStateChecker.isConnected();
    }
}
