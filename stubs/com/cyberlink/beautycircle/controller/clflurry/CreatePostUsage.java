// Stand-in for the social (beauty circle) SDK CreatePostUsage (not rebuilt): the create-post sources kept for analytics.
package com.cyberlink.beautycircle.controller.clflurry;

public final class CreatePostUsage {
    public static String source;
    public static String sourceId;
    public static String sourceType;
    public static String sourcePage;
    public static String postSource;

    private CreatePostUsage() {
    }
}
