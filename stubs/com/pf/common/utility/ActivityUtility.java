// Stands in for com.pf.common.utility.ActivityUtility of the vendor common library: per-activity flags.
package com.pf.common.utility;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public final class ActivityUtility {
    private static final Map<Activity, Boolean> FLAGS = new WeakHashMap<>();

    private ActivityUtility() {
    }

    public static synchronized void setActivityFlag(Activity activity, boolean flag) {
        FLAGS.put(activity, flag);
    }
}
