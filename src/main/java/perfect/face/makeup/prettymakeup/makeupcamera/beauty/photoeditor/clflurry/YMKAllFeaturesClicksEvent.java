/*
 * Logs which feature menu entry was picked. FeatureClickEvent accepts either an edit feature or a
 * promotion entry and reduces it to a name string, and its send builds the private event with that
 * name and version "7". The event cannot be built any other way.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_AllFeatures_Clicks: the feature (or promoted feature) the user picked in the feature menu.
 */
public class YMKAllFeaturesClicksEvent extends AnalyticsEvent {

    /** Menu entries that open something other than an edit feature. */
    public enum PromotionFeature {
        COVER_GIRL("cover_girl"),
        NAILS("nails"),
        FUN_CAM("fun_cam");

        private final String name;

        PromotionFeature(String name) {
            this.name = name;
        }
    }

    /**
     * Holds only the resolved name, so both kinds of entry share one send path: edit features give
     * getFeatureName, and promotion entries give their own string, such as "fun_cam".
     */
    public static final class FeatureClickEvent {
        private final String featureName;

        public FeatureClickEvent(YMKFeatures.EventFeature feature) {
            this.featureName = feature.getFeatureName();
        }

        public FeatureClickEvent(PromotionFeature feature) {
            this.featureName = feature.name;
        }

        public void send() {
            new YMKAllFeaturesClicksEvent(featureName).send();
        }
    }

    private YMKAllFeaturesClicksEvent(String featureName) {
        super("YMK_AllFeatures_Clicks");
        final Map<String, String> map = new HashMap<>();
        map.put("FeatureName", featureName);
        map.put("ver", "7");
        setParams(map);
    }
}
