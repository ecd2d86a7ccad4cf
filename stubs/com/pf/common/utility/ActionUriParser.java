// Stands in for com.pf.common.utility.ActionUriParser of the vendor common library: parses action uris.
package com.pf.common.utility;

import android.net.Uri;

public final class ActionUriParser {
    private ActionUriParser() {
    }

    public static Uri parse(String uri) {
        return Uri.parse(uri);
    }
}
