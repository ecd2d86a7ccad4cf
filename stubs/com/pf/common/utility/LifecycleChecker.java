// Stands in for com.pf.common.utility.LifecycleChecker of the vendor common library: liveness tokens.
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;

public final class LifecycleChecker {
    private LifecycleChecker() {
    }

    public static PromisedTaskUtils.TokenTask forActivity(Activity a) {
        return PromisedTaskUtils.forActivity(a);
    }

    public static PromisedTaskUtils.TokenTask forFragment(Fragment f) {
        return PromisedTaskUtils.forFragment(f);
    }

    public static PromisedTaskUtils.TokenTask allOf(com.pf.common.utility.check.TokenTask... t) {
        return PromisedTaskUtils.combine(t);
    }
}
