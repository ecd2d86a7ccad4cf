// Stands in for com.pf.common.utility.DimenUtils of the vendor common library: dimension resources in pixels.
package com.pf.common.utility;

public final class DimenUtils {
    private DimenUtils() {
    }

    public static int getPixelSize(int resId) {
        return ResourceUtils.getDimensionPixelSize(resId);
    }
}
