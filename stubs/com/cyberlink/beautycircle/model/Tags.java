// Stand-in for the social (beauty circle) SDK Tags (not rebuilt): tag data of posts.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public final class Tags {
    private Tags() {
    }

    /** Posts related to a tag. */
    public static class RelatedPosts extends Model {
    }
}
