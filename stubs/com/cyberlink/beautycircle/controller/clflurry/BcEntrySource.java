// Stand-in for the social (beauty circle) SDK BcEntrySource (not rebuilt): where the user entered the service from, kept for analytics.
package com.cyberlink.beautycircle.controller.clflurry;

public final class BcEntrySource {
    public static String value;

    private BcEntrySource() {
    }
}
