// Stands in for com.pf.common.utility.RedirectUrlResolver of the vendor common library: the "RedirectUrl" parameter of
// an action uri.
package com.pf.common.utility;

import android.net.Uri;

public final class RedirectUrlResolver {
    private RedirectUrlResolver() {
    }

    /** The uri's RedirectUrl query parameter, or null. */
    public static String resolve(Uri uri) {
        return uri == null || uri.isOpaque() ? null : uri.getQueryParameter("RedirectUrl");
    }
}
