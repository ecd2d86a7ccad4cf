package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.cyberlink.beautycircle.model.network.ServerMetadata;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

/** Helpers of the launcher's tiles. */
public final class LauncherUtility {
    /** The first promotion tile of the launcher. */
    public static final String PROMOTE_TILE_1 = "PROMOTE_TILE_1";
    /** The second promotion tile of the launcher. */
    public static final String PROMOTE_TILE_2 = "PROMOTE_TILE_2";

    private static final String KEY_BRAND_WALL_URL = "LAUNCHER_BRAND_WALL_URL";
    /**
     * Suffix of the tile key: PROMOTE_TILE_1 keeps its URL under "PROMOTE_TILE_1_ACTION_URL".
     */
    private static final String KEY_PROMOTE_TILE_URL = "_ACTION_URL";

    private LauncherUtility() {
    }

    /** What a tap on a promotion tile does. */
    public interface TileAction {
        void execute(Activity activity);
    }

    /** The click listener of a promotion tile: the tile's action is set when the tile is set up. */
    public abstract static class PromoteTileClickListener implements View.OnClickListener {
        /**
         * Starts as a no-op, so getAction gives something that can be run even before
         * setupPromoteTile has set the real action.
         */
        private TileAction action = activity -> {
        };

        public TileAction getAction() {
            return action;
        }

        public void setAction(TileAction action) {
            this.action = action;
        }
    }

    /**
     * Shows the promotion tile of the key when an action URL is stored for it (it then opens that
     * URL), else hides it.
     */
    public static void setupPromoteTile(Activity activity, View tile, PromoteTileClickListener listener, String tileKey) {
        // The listener is not checked here: it must not be null when a URL is stored for the tile.
        if (activity == null || tile == null) {
            return;
        }
        final String url = PreferenceHelper.getString(tileKey + KEY_PROMOTE_TILE_URL, "");
        if (TextUtils.isEmpty(url)) {
            tile.setVisibility(View.GONE);
            return;
        }
        // The URL is captured now. A later change to the stored URL takes effect only at the next
        // setup.
        listener.setAction(a -> openActionUrl(a, url));
        tile.setOnClickListener(listener);
        tile.setVisibility(View.VISIBLE);
    }

    private static void openActionUrl(Activity activity, String url) {
        if (activity == null) {
            return;
        }
        // An action URL opens a screen of the app, and a malformed one is only logged. Any other
        // URL goes to ActivityHelper.openUrl.
        if (ActionUrlHelper.isActionUrl(url)) {
            try {
                ActionUrlHelper.startActivityByActionUrl(url, activity, null);
            } catch (IllegalArgumentException e) {
                Log.e("LauncherUtility", "cannot open " + url, e);
            }
        } else {
            ActivityHelper.openUrl(activity, url);
        }
    }

    /**
     * Whether the server names a brand wall page; its address is kept for {@link #getBrandWallUrl}.
     */
    public static boolean hasBrandWall(ServerMetadata metadata) {
        final String url = metadata != null ? metadata.brandWallUrl : null;
        // Stored even when the server names no URL (as ""), so a brand wall the server dropped is
        // forgotten as well.
        PreferenceHelper.putString(KEY_BRAND_WALL_URL, url != null ? url : "");
        return !TextUtils.isEmpty(url);
    }

    /** The address of the brand wall page that the server last named ("" when none). */
    public static String getBrandWallUrl() {
        return PreferenceHelper.getString(KEY_BRAND_WALL_URL, "");
    }

    /** Whether the "new" badge of the key still shows: until the user has opened what it marks. */
    public static boolean isBadgeNew(String key) {
        // A key never set counts as new, so every badge shows until clearBadge is called for its
        // key.
        return PreferenceHelper.getBoolean(key, true);
    }

    /** The user opened what the badge of the key marks: it no longer shows. */
    public static void clearBadge(String key) {
        PreferenceHelper.setBoolean(key, false);
    }
}
