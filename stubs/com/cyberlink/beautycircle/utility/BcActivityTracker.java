// Stand-in for the social (beauty circle) SDK BcActivityTracker (not rebuilt): counts the service's screens; none are open here.
package com.cyberlink.beautycircle.utility;

public final class BcActivityTracker {
    private BcActivityTracker() {
    }

    public static void reset() {
    }
}
