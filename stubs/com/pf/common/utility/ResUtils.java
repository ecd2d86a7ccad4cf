// Stands in for com.pf.common.utility.ResUtils of the vendor common library: reads the app's resources.
package com.pf.common.utility;

public final class ResUtils {
    private ResUtils() {
    }

    public static String getString(int resId) {
        return ResourceUtils.getString(resId);
    }

    public static float getDimension(int resId) {
        return ResourceUtils.getDimension(resId);
    }
}
