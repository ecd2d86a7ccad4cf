/*
 * Builds the feature-room page-view event with the feature name read from eventFeature, which must
 * be non-null, and version "5".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureRoomPageView extends AnalyticsEvent {
    public FeatureRoomPageView(YMKFeatures.EventFeature eventFeature) {
        super("YMK_PageView_FeatureRoom");
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("FeatureName", eventFeature.getFeatureName());
        hashMap.put("ver", "5");
        setParams(hashMap);
    }
}
