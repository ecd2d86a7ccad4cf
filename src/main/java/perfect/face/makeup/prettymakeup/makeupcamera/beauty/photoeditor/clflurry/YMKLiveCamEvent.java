package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.content.Intent;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;

/**
 * YMK_LiveCam: what the user does in the makeup camera, with the camera mode, the tab, the
 * category picked last and where the camera was opened from.
 */
public class YMKLiveCamEvent extends AnalyticsEvent {

    /**
     * writeTo and fromIntent share this key; if either one changes, the source is lost.
     */
    private static final String EXTRA_SOURCE = "YMK_LIVE_CAM_SOURCE";

    public enum Operation {
        EFFECT("effect"),
        EFFECT_CLICK("effect_click"),
        EFFECT_SLIP("effect_slip"),
        FEATURE_CLICK("feature_click"),
        FEATURE_SLIP("feature_slip"),
        COLOR_INTENSITY("color_intensity"),
        SHINE_INTENSITY("shine_intensity"),
        LONG_PRESS_TO_FAVORITE("long_press_to_favorite"),
        REMOVE_FROM_FAVORITE("remove_from_favorite"),
        TAB_PAGE_SHOW("tab_page_show"),
        MORE_PREMIUM("more_premium"),
        SCAN_PRODUCT("scan_product"),
        BUY_NOW("buy_now"),
        ADD_TO_CART("add_to_cart"),
        ADD_TO_CART_ON_BALL("add_to_cart_on_ball"),
        ONE_TO_ONE_ICON("one_to_one_icon"),
        ONE_TO_ONE_LINK("one_to_one_link");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Mode {
        NONE(""),
        CAMERA("camera");

        private final String name;

        Mode(String name) {
            this.name = name;
        }
    }

    /** Which shop button layout the look showed. */
    public enum ButtonRoute {
        A, B, C
    }

    public enum Source {
        LAUNCHER("launcher"),
        PREVIEW_PAGE("preview_page"),
        AI_CAM("ai_cam"),
        ALBUM_CAM("album_cam"),
        BARCODE_SCAN("barcode_scan"),
        ONE_TO_ONE_HISTORY("one_to_one_history");

        private final String name;

        Source(String name) {
            this.name = name;
        }

        /** Marks the intent as opening the camera from this source. */
        public void writeTo(Intent intent) {
            // This writes the logged value, which fromIntent matches back.
            intent.putExtra(EXTRA_SOURCE, name);
        }

        /** Takes the source the intent carries, if it carries one. */
        public static void fromIntent(Intent intent) {
            // A null intent or no extra yields null, which matches nothing, and the source then
            // stays as it was.
            final String value = intent != null ? intent.getStringExtra(EXTRA_SOURCE) : null;
            for (Source each : values()) {
                if (each.name.equals(value)) {
                    setSource(each);
                    return;
                }
            }
        }
    }

    /** When the last event was built, in milliseconds. */
    public static long timestamp;

    /**
     * These fields are static, so every later event carries them until they are changed.
     */
    private static Source source;
    private static String category;
    private static boolean applied;
    private static boolean logged;
    private static boolean tabLogged;

    public static void setSource(Source source) {
        YMKLiveCamEvent.source = source;
    }

    /** The category picked last, reported with the following events. */
    public static void logCategoryEvent(String eventName) {
        category = eventName;
    }

    /** Whether a look was applied in the camera; cleared when the camera opens. */
    public static void setApplied(boolean applied) {
        YMKLiveCamEvent.applied = applied;
    }

    /** A feature change was logged. */
    public static void markLogged(boolean logged) {
        YMKLiveCamEvent.logged = logged;
    }

    /** A tab was picked by the user. */
    public static void markTabLogged(boolean logged) {
        tabLogged = logged;
    }

    public YMKLiveCamEvent(Operation operation, Mode mode, LiveCategoryCtrl.TabCategory tab) {
        super("YMK_LiveCam");
        // This is set when the event is constructed, even if it is never sent.
        timestamp = System.currentTimeMillis();
        final Map<String, String> map = createParams("12", operation.name);
        // Null or NONE for mode and tab leaves the key out.
        if (mode != null && mode != Mode.NONE) {
            map.put("mode", mode.name);
        }
        if (tab != null && tab != LiveCategoryCtrl.TabCategory.NONE) {
            map.put("tab", tab.getEventName());
        }
        if (category != null) {
            map.put("category", category);
        }
        if (source != null) {
            map.put("source", source.name);
        }
        // These are always sent as yes or no, so false is distinguishable from missing.
        map.put("applied", getYesOrNo(applied));
        map.put("feature_logged", getYesOrNo(logged));
        map.put("tab_clicked", getYesOrNo(tabLogged));
        setParams(map);
    }

    /** The product the operation was about. */
    public YMKLiveCamEvent setProduct(YMKFeatures.EventFeature feature, String skuGuid, String skuItemGuid) {
        // Call this after construction. A null feature leaves the key out, while the sku values
        // are put as given.
        if (feature != null) {
            params.put("feature", feature.getFeatureName());
        }
        params.put("sku_guid", skuGuid);
        params.put("sku_item_guid", skuItemGuid);
        return this;
    }

    /** How many favourite looks the tab shows, in all and by kind. */
    public YMKLiveCamEvent setFavoriteCounts(int total, int pfLooks, int myLooks) {
        // Counts are sent as given; total is not checked against the two parts.
        params.put("favorite_total", String.valueOf(total));
        params.put("pf_look_total", String.valueOf(pfLooks));
        params.put("my_look_total", String.valueOf(myLooks));
        return this;
    }
}
