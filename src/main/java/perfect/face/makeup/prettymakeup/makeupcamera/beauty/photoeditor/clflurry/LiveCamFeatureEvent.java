package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_LiveCam_Feature: the sku picked for a feature in the live camera. A null sku is the app's
 * own style.
 */
public class LiveCamFeatureEvent extends AnalyticsEvent {
    public LiveCamFeatureEvent(String skuGuid, YMKFeatures.EventFeature feature) {
        super("YMK_LiveCam_Feature");
        final Map<String, String> map = new HashMap<>();
        // A null sku is reported as "Perfect Style".
        map.put("sku_guid", skuGuid != null ? skuGuid : "Perfect Style");
        // Unlike the other events, a null feature is not skipped here; it throws.
        map.put("FeatureName", feature.getFeatureName());
        map.put("ver", "5");
        setParams(map);
    }
}
