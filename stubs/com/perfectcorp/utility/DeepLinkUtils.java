// Stand-in for the vendor service SDK DeepLinkUtils (not rebuilt): reads the parameters of a deep link.
package com.perfectcorp.utility;

import android.net.Uri;

public final class DeepLinkUtils {
    private DeepLinkUtils() {
    }

    public static final class DeepLinkInfo {
        public String backTarget;
    }

    public static DeepLinkInfo parse(Uri uri) {
        DeepLinkInfo info = new DeepLinkInfo();
        info.backTarget = uri.isHierarchical() ? uri.getQueryParameter("BackTarget") : null;
        return info;
    }
}
