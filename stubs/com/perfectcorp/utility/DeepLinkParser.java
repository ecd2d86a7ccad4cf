// Stand-in for the vendor service SDK DeepLinkParser (not rebuilt): reads the post id of a post deep link.
package com.perfectcorp.utility;

import android.net.Uri;

import java.util.List;

public final class DeepLinkParser {
    private DeepLinkParser() {
    }

    public static final class Result {
        public String postId;
    }

    /** The last path segment of the link is taken as the post id. */
    public static Result parse(Uri uri) {
        Result result = new Result();
        if (uri != null) {
            List<String> segments = uri.getPathSegments();
            result.postId = !segments.isEmpty() ? segments.get(segments.size() - 1) : null;
        }
        return result;
    }
}
