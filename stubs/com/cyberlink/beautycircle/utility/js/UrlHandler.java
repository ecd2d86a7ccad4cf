// Stand-in for the social (beauty circle) SDK UrlHandler (not rebuilt): takes the urls of a web page that it handles.
package com.cyberlink.beautycircle.utility.js;

import android.net.Uri;

public interface UrlHandler {
    /** Returns true when the url was handled. */
    boolean handle(Uri uri);
}
