// Stand-in for the social (beauty circle) SDK BcLib (not rebuilt): the service's settings, with its pages as plain placeholders.
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.util.Log;

import com.cyberlink.beautycircle.controller.fragment.DiscoverPageFragment;
import com.cyberlink.beautycircle.controller.fragment.PageFragment;
import com.cyberlink.beautycircle.controller.fragment.YcsShopFragment;

public final class BcLib {
    private static final String TAG = "BcLib";
    private static volatile boolean showLongPressTutorial = true;

    private BcLib() {
    }

    /** The service's page classes; each is a plain placeholder page. */
    public static Class<? extends PageFragment> getHomeFragmentClass() {
        return DiscoverPageFragment.class;
    }

    public static Class<? extends PageFragment> getSearchFragmentClass() {
        return PageFragment.class;
    }

    public static Class<? extends PageFragment> getShopFragmentClass() {
        return YcsShopFragment.class;
    }

    public static Class<? extends PageFragment> getNotificationsFragmentClass() {
        return PageFragment.class;
    }

    public static Class<? extends PageFragment> getMeFragmentClass() {
        return PageFragment.class;
    }

    public static boolean shouldShowLongPressTutorial() {
        return showLongPressTutorial;
    }

    public static void setShowLongPressTutorial(boolean show) {
        showLongPressTutorial = show;
    }

    /** Called before the service's sign-in screens open; there are none here. */
    public static void f() {
        Log.d(TAG, "no service screens");
    }

    public static String getServerName() {
        return "none";
    }

    /** There is only the offline server; the callback runs at once. */
    public static void selectServer(Activity activity, Runnable onSelected) {
        if (onSelected != null) {
            onSelected.run();
        }
    }

    public static boolean isMessagingEnabled() {
        return false;
    }

    public static boolean isDebugInfoEnabled() {
        return false;
    }

    public static String getVersionName() {
        return "0";
    }
}
