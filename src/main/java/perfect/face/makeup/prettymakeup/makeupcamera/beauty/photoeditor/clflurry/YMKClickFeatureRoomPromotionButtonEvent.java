/*
 * Turns a promotion button click into a parameter map. The static page starts as the feature room,
 * is changed by setPage, and is shared by every event built afterwards, while Builder holds the
 * per-click sku, item and button, plus an optional feature and browser details. build creates the
 * event, and getButtonInfo serialises its parameters as JSON for the opened page to carry.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.perfectcorp.model.Model;
import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Click_FeatureRoom_Promotion_Button: a product's promotion button (purchase, free sample,
 * more info, ...) clicked, and how the page it opened loaded.
 */
public class YMKClickFeatureRoomPromotionButtonEvent extends AnalyticsEvent {

    public enum Page {
        FEATURE_ROOM("featureroom"),
        LIVE_CAM("livecam");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public enum BrowserType {
        WEBVIEW("webview"),
        CHROMETAB("chrometab");

        private final String name;

        BrowserType(String name) {
            this.name = name;
        }
    }

    public enum BrowserStatus {
        /**
         * The empty string of NONE is never sent: NONE is the builder's default, and the
         * constructor leaves browser_status out for it.
         */
        NONE(""),
        LOADING("loading"),
        LOADED("loaded");

        private final String name;

        BrowserStatus(String name) {
            this.name = name;
        }
    }

    /**
     * Static, so a setPage call applies to every event constructed afterwards until it is changed
     * again; the value is read in the constructor.
     */
    private static Page page = Page.FEATURE_ROOM;

    public static void setPage(Page page) {
        YMKClickFeatureRoomPromotionButtonEvent.page = page;
    }

    public static final class Builder {
        private final String skuGuid;
        private final String skuItemGuid;
        private final String button;
        private YMKFeatures.EventFeature feature;
        private BrowserType browserType;
        private BrowserStatus browserStatus = BrowserStatus.NONE;

        public Builder(String skuGuid, String skuItemGuid, String button) {
            this.skuGuid = skuGuid;
            this.skuItemGuid = skuItemGuid;
            this.button = button;
        }

        public Builder setFeature(YMKFeatures.EventFeature feature) {
            this.feature = feature;
            return this;
        }

        public Builder setBrowserType(BrowserType browserType) {
            this.browserType = browserType;
            return this;
        }

        public Builder setBrowserStatus(BrowserStatus browserStatus) {
            this.browserStatus = browserStatus;
            return this;
        }

        /**
         * Lets a caller read the status already set on the builder, for example to see whether it
         * is still NONE.
         */
        public BrowserStatus getBrowserStatus() {
            return browserStatus;
        }

        public YMKClickFeatureRoomPromotionButtonEvent build() {
            return new YMKClickFeatureRoomPromotionButtonEvent(this);
        }
    }

    private YMKClickFeatureRoomPromotionButtonEvent(Builder builder) {
        super("YMK_Click_FeatureRoom_Promotion_Button");
        // A plain map with "ver" set to "6" directly; button, sku_guid and sku_item_guid are put
        // even when null, which HashMap accepts.
        final Map<String, String> map = new HashMap<>();
        map.put("ver", "6");
        map.put("page", page.name);
        map.put("button", builder.button);
        map.put("sku_guid", builder.skuGuid);
        map.put("sku_item_guid", builder.skuItemGuid);
        if (builder.feature != null) {
            map.put("feature", builder.feature.getFeatureName());
        }
        if (builder.browserType != null) {
            map.put("browser_type", builder.browserType.name);
        }
        if (builder.browserStatus != BrowserStatus.NONE) {
            map.put("browser_status", builder.browserStatus.name);
        }
        setParams(map);
    }

    /** The button's parameters as JSON, for the page it opens to report with. */
    public String getButtonInfo() {
        // Reads the inherited params, so the JSON reflects the keys present when this is called.
        return Model.toJSON(params);
    }
}
