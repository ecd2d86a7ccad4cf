package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

/** Helpers of the launcher's tiles. */
public final class LauncherUtility {
    private LauncherUtility() {
    }

    /** Whether the "new" badge of the key still shows: until the user has opened what it marks. */
    public static boolean isBadgeNew(String key) {
        return PreferenceHelper.getBoolean(key, true);
    }

    /** The user opened what the badge of the key marks: it no longer shows. */
    public static void clearBadge(String key) {
        PreferenceHelper.setBoolean(key, false);
    }
}
