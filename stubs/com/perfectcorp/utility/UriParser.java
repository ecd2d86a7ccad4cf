// Stand-in for the vendor service SDK UriParser (not rebuilt): splits a service link (scheme://host/action/id) into its parts.
package com.perfectcorp.utility;

import android.net.Uri;

import java.util.List;

public final class UriParser {
    private UriParser() {
    }

    /** The parts of a link. */
    public static final class Uri_Info {
        public String host;
        public String action;
        public long id;
    }

    public static Uri_Info parse(Uri uri) {
        Uri_Info info = new Uri_Info();
        info.host = uri.getHost() != null ? uri.getHost() : "";
        List<String> segments = uri.getPathSegments();
        info.action = !segments.isEmpty() ? segments.get(0) : "";
        if (segments.size() > 1) {
            try {
                info.id = Long.parseLong(segments.get(1));
            } catch (NumberFormatException e) {
                info.id = 0L;
            }
        }
        return info;
    }
}
