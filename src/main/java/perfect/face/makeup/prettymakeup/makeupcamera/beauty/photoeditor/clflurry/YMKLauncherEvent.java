/*
 * Builds YMK_Launcher events that mix per-event builder fields with launcher-wide static state.
 * Callers feed the statics while the launcher is up, through setHasScrolled, setNewBadgeShown,
 * logVisiblePosition and the public fromSavingPage flag. resetSession restarts the clock, the
 * deepest row and the badge flag, but leaves hasScrolled and fromSavingPage alone. Every event
 * reports the three yes/no flags. Only an event built with setLeave adds the deepest row and the
 * seconds since the session started, so resetSession must run before the session's events for
 * those values to be right.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.content.res.Resources;
import android.view.View;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * YMK_Launcher: the launcher shown, a tile clicked, or the launcher left. A launcher session runs
 * from resetSession (the SHOW) to the leave event; it keeps the deepest row seen, whether the list
 * was scrolled and whether a new badge was showing.
 */
public class YMKLauncherEvent extends AnalyticsEvent {

    public enum TileType {
        NONE(""),
        LAUNCHER("launcher"),
        BACK("back"),
        CAM("cam"),
        YMK_CAM("ymk_cam"),
        NATURAL("natural"),
        LOOKS("looks"),
        SKINCARE("skincare"),
        SETTING("setting"),
        BRAND_WALL("brand_wall"),
        BEAUTY_ADVISER("beauty_adviser"),
        ONE_TO_ONE("one_to_one");

        private final String name;

        TileType(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        NONE(""),
        SHOW("show"),
        CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static boolean fromSavingPage;
    private static boolean hasScrolled;
    private static boolean newBadgeShown;
    private static int maxVisiblePosition;
    /**
     * Set when the class loads, so a staytime taken before the first resetSession counts from
     * class load.
     */
    private static long sessionStartMillis = System.currentTimeMillis();

    public static void setHasScrolled(boolean scrolled) {
        hasScrolled = scrolled;
    }

    public static void setNewBadgeShown(boolean shown) {
        newBadgeShown = shown;
    }

    /** Keeps the deepest 1-based row seen in this session; header rows (0 or less) are ignored. */
    public static void logVisiblePosition(int position) {
        // From the start value of 0, positions 5 then 3 leave 5; only resetSession brings the
        // value back to 0.
        if (position > maxVisiblePosition) {
            maxVisiblePosition = position;
        }
    }

    public static void resetSession() {
        sessionStartMillis = System.currentTimeMillis();
        maxVisiblePosition = 0;
        newBadgeShown = false;
    }

    public static final class Builder {
        private final TileType tileType;
        private final Operation operation;
        private boolean firstShow;
        private boolean leave;
        private String shownViews;

        public Builder(TileType tileType, Operation operation) {
            this.tileType = tileType;
            this.operation = operation;
        }

        public Builder markFirstShow() {
            firstShow = true;
            return this;
        }

        public Builder setLeave() {
            leave = true;
            return this;
        }

        /** The views seen, by their id names, comma separated. */
        public Builder setShownViews(Collection<View> views) {
            final List<String> names = new ArrayList<>();
            if (views != null) {
                for (View view : views) {
                    // Views with no id are left out. An id with no resource entry name is sent as
                    // its number instead.
                    if (view != null && view.getId() != View.NO_ID) {
                        try {
                            names.add(view.getResources().getResourceEntryName(view.getId()));
                        } catch (Resources.NotFoundException e) {
                            names.add(String.valueOf(view.getId()));
                        }
                    }
                }
            }
            // A null or empty collection still yields an empty string, so shown_tiles is then sent
            // empty rather than left out.
            shownViews = TextUtils.join(",", names);
            return this;
        }

        public void send() {
            new YMKLauncherEvent(this).send();
        }
    }

    private YMKLauncherEvent(Builder builder) {
        super("YMK_Launcher", "9");
        final Map<String, String> map = createParams();
        // NONE has an empty name, so it is skipped rather than sent as an empty operation; the
        // tile type check below works the same way.
        if (builder.operation != Operation.NONE) {
            map.put("operation", builder.operation.name);
        }
        if (builder.tileType != TileType.NONE) {
            map.put("tile_type", builder.tileType.name);
        }
        if (builder.firstShow) {
            map.put("first_show", "yes");
        }
        map.put("from_savingpage", getYesOrNo(fromSavingPage));
        map.put("new_badge", getYesOrNo(newBadgeShown));
        map.put("scroll", getYesOrNo(hasScrolled));
        if (builder.leave) {
            map.put("leave", "yes");
            map.put("max_position", String.valueOf(maxVisiblePosition));
            // Whole seconds, truncated: 2,999 ms after resetSession gives 2.
            map.put("staytime", String.valueOf((System.currentTimeMillis() - sessionStartMillis) / 1000L));
        }
        if (builder.shownViews != null) {
            map.put("shown_tiles", builder.shownViews);
        }
        setParams(map);
    }
}
