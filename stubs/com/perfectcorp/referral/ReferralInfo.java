// Stand-in for the vendor service SDK ReferralInfo (not rebuilt): where the install came from; with no referral service it is unknown.
package com.perfectcorp.referral;

public final class ReferralInfo {
    private ReferralInfo() {
    }

    public static String getInitialSource() {
        return "";
    }

    public static String getInitialId() {
        return "";
    }
}
