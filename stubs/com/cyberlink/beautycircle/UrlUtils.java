// Stand-in for the social (beauty circle) SDK UrlUtils (not rebuilt): url helpers.
package com.cyberlink.beautycircle;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlUtils {
    private UrlUtils() {
    }

    /** Appends the query parameters of {@code source} to {@code url}, plus the given source and type when set. */
    public static String appendParams(String url, Uri source, String sourceName, String sourceType) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (source != null) {
            for (String name : source.getQueryParameterNames()) {
                builder.appendQueryParameter(name, source.getQueryParameter(name));
            }
        }
        if (sourceName != null) {
            builder.appendQueryParameter("SourceName", sourceName);
        }
        if (sourceType != null) {
            builder.appendQueryParameter("SourceType", sourceType);
        }
        return builder.build().toString();
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
