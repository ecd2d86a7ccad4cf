// Stands in for com.pf.common.android.AssetUtils of the vendor common library: the same helpers as com.pf.common.utility.AssetUtils.
package com.pf.common.android;

public final class AssetUtils extends com.pf.common.utility.AssetUtils {
    private AssetUtils() {
    }
}
