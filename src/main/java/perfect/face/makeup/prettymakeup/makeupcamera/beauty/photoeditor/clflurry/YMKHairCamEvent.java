/*
 * Builds YMK_HairCam events for hair-camera operations and tags each one with a source kept in a
 * static field. Source.fromIntent or setSource stores the source before events are built. Each
 * constructor then reads it, so the value reported is whatever was stored last, and a null source
 * adds no key. setProduct adds product keys to an event already built and returns it for chaining.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.content.Intent;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * YMK_HairCam: what the user does in the hair camera, with where the camera was opened from.
 */
public class YMKHairCamEvent extends AnalyticsEvent {

    private static final String EXTRA_SOURCE = "YMK_HAIR_CAM_SOURCE";

    public enum Operation {
        COLOR_INTENSITY("color_intensity"),
        SHINE_INTENSITY("shine_intensity"),
        BUY_NOW("buy_now"),
        ADD_TO_CART("add_to_cart");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        LAUNCHER("launcher"),
        PREVIEW_PAGE("preview_page");

        private final String name;

        Source(String name) {
            this.name = name;
        }

        /** Takes the source the intent carries, if it carries one. */
        public static void fromIntent(Intent intent) {
            final String value = intent != null ? intent.getStringExtra(EXTRA_SOURCE) : null;
            // With no intent, no extra or an unknown value, no name matches and the stored source
            // stays as it was rather than being cleared.
            for (Source each : values()) {
                if (each.name.equals(value)) {
                    setSource(each);
                    return;
                }
            }
        }
    }

    private static Source source;

    public static void setSource(Source source) {
        YMKHairCamEvent.source = source;
    }

    public YMKHairCamEvent(Operation operation) {
        super("YMK_HairCam");
        final Map<String, String> map = createParams("4", operation.name);
        if (source != null) {
            map.put("source", source.name);
        }
        setParams(map);
    }

    /** The product the operation was about. */
    public YMKHairCamEvent setProduct(YMKFeatures.EventFeature feature, String skuGuid, String skuItemGuid) {
        if (feature != null) {
            params.put("feature", feature.getFeatureName());
        }
        // Both sku keys are put without a null check, unlike feature, which is skipped when null.
        params.put("sku_guid", skuGuid);
        params.put("sku_item_guid", skuItemGuid);
        return this;
    }
}
