// Stand-in for the social (beauty circle) SDK ActivityUtils (not rebuilt): activity state helpers.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** Whether the activity exists and is neither finishing nor destroyed. */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
