// Stands in for com.pf.common.utility.UrlUtils of the vendor common library: url encoding and parameter copying.
package com.pf.common.utility;

import android.net.Uri;

public final class UrlUtils {
    private UrlUtils() {
    }

    public static String encode(String s) {
        return UrlEncoding.encode(s);
    }

    /** The url with the source uri's query parameters added, and the name=value pair when a name is given. */
    public static String appendParams(String url, Uri source, String name, String value) {
        UrlBuilder b = new UrlBuilder(url);
        if (source != null && !source.isOpaque()) {
            for (String key : source.getQueryParameterNames()) {
                for (String v : source.getQueryParameters(key)) {
                    b.addParameter(key, v);
                }
            }
        }
        if (name != null) {
            b.addParameter(name, value);
        }
        return b.build();
    }
}
