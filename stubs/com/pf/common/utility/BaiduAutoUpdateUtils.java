// Stands in for com.pf.common.utility.BaiduAutoUpdateUtils of the vendor common library: the app-update check of the
// Baidu market builds. The Baidu update SDK is not part of this build, so a check only logs that.
package com.pf.common.utility;

import android.app.Activity;

public final class BaiduAutoUpdateUtils {
    public static final BaiduAutoUpdateUtils INSTANCE = new BaiduAutoUpdateUtils();

    private BaiduAutoUpdateUtils() {
    }

    public void checkUpdate(Activity activity) {
        Log.i("BaiduAutoUpdateUtils", "no update service in this build; nothing checked");
    }
}
