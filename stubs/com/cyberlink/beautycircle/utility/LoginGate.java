// Stand-in for the social (beauty circle) SDK LoginGate (not rebuilt): no screen demands a sign-in here, so the gate never shows and lets the caller go on.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

public final class LoginGate {
    private LoginGate() {
    }

    public static void check(Activity activity) {
    }

    /** Runs {@code onAccepted}: no sign-in is demanded. */
    public static void check(Activity activity, Runnable onAccepted, Runnable onRejected) {
        onAccepted.run();
    }

    public static boolean isShowing() {
        return false;
    }
}
