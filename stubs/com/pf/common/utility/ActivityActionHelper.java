// Stands in for com.pf.common.utility.ActivityActionHelper of the vendor common library: whether an activity's actions
// may run.
package com.pf.common.utility;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public final class ActivityActionHelper {
    private static final Map<Activity, Boolean> ENABLED = new WeakHashMap<>();

    private ActivityActionHelper() {
    }

    /** An action run for an activity. */
    public interface Action {
        void run(Activity activity);
    }

    public static synchronized void setActionEnabled(Activity activity, boolean enabled) {
        ENABLED.put(activity, enabled);
    }

    /** Back to the default: enabled. */
    public static synchronized void resetAction(Activity activity) {
        ENABLED.remove(activity);
    }
}
