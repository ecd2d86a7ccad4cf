// Stand-in for the social (beauty circle) SDK VipHelper (not rebuilt): the type of the check the app hands over to tell whether the user counts as a VIP.
package com.cyberlink.beautycircle.utility;

public final class VipHelper {
    private VipHelper() {
    }

    public interface VipChecker {
        boolean isVip();
    }
}
