// Stand-in for the social (beauty circle) SDK LiveFragments (not rebuilt): the live-show banners; with no live service a banner is a plain image page.
package com.cyberlink.beautycircle.controller.fragment.live;

import android.net.Uri;
import android.support.v4.app.Fragment;

public final class LiveFragments {
    private LiveFragments() {
    }

    /** A live banner page; returns null, as there is no live show to show. */
    public static Fragment newInstance(Uri image, String clickUrl, boolean video) {
        return null;
    }

    public static boolean isLiveVideo(Fragment fragment) {
        return false;
    }

    public static Long getLiveId(Fragment fragment) {
        return 0L;
    }
}
