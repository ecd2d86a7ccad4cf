// Stands in for com.pf.common.utility.ActivityChecker of the vendor common library: activity liveness checks.
package com.pf.common.utility;

import android.app.Activity;

public final class ActivityChecker {
    private ActivityChecker() {
    }

    public static boolean isAlive(Activity activity) {
        return PromisedTaskUtils.isActivityAlive(activity);
    }

    public static PromisedTaskUtils.TokenTask check(Activity activity) {
        return PromisedTaskUtils.forActivity(activity);
    }
}
