// Stands in for com.pf.common.network.key.NetworkKey of the vendor common library: identifies a download.
package com.pf.common.network.key;

import com.pf.common.network.NetworkDownload;

public interface NetworkKey extends NetworkDownload.Key {
}
