// Stand-in for the social (beauty circle) SDK BC_CreatePost_From_UsageEvent (not rebuilt): the post source kept for analytics.
package com.cyberlink.beautycircle.controller.clflurry;

public final class BC_CreatePost_From_UsageEvent {
    public static String from;

    private BC_CreatePost_From_UsageEvent() {
    }
}
