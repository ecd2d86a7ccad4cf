// Stand-in for the social (beauty circle) SDK BcPageSource (not rebuilt): the page source kept for analytics.
package com.cyberlink.beautycircle.controller.clflurry;

public final class BcPageSource {
    public static String value;
    public static String source;

    private BcPageSource() {
    }
}
