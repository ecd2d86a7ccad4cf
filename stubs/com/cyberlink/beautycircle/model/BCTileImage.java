// Stand-in for the social (beauty circle) SDK BCTileImage (not rebuilt): the post shared into the service's tile; kept until the service asks for it.
package com.cyberlink.beautycircle.model;

public final class BCTileImage {
    private static volatile Post sharedPost;

    private BCTileImage() {
    }

    public static void setSharedPost(Post post) {
        sharedPost = post;
    }
}
