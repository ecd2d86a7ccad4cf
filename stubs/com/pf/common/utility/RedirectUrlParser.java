// Stands in for com.pf.common.utility.RedirectUrlParser of the vendor common library: the "RedirectUrl" parameter of
// an action url.
package com.pf.common.utility;

public final class RedirectUrlParser {
    private RedirectUrlParser() {
    }

    /** The url's RedirectUrl parameter, or null. */
    public static String parse(String url) {
        return new UrlBuilder(url).getParameter("RedirectUrl");
    }
}
