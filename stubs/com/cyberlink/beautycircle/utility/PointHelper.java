// Stand-in for the social (beauty circle) SDK PointHelper (not rebuilt): the service's reward points; there is no point system here.
package com.cyberlink.beautycircle.utility;

import android.util.Log;

public final class PointHelper {
    public static final PointHelper INSTANCE = new PointHelper();

    private PointHelper() {
    }

    public static boolean isPointSystemEnabled() {
        return false;
    }

    public void recordAction(PointActionSetting action, long time, boolean notify) {
        Log.d("PointHelper", "no point system; " + action + " not recorded");
    }
}
