/*
 * Builds the live-cam brand-icon impression event with the SKU GUID, reported as "Perfect Style"
 * when null, plus the feature name and version "5". eventFeature must be non-null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandIconImpression extends AnalyticsEvent {
    public LiveCamBrandIconImpression(String skuGuid, YMKFeatures.EventFeature eventFeature) {
        super("YMK_Impression_LiveCam_Brand_Icon");
        Map<String, String> map = new HashMap<>();
        if (skuGuid == null) {
            skuGuid = "Perfect Style";
        }
        map.put("sku_guid", skuGuid);
        map.put("FeatureName", eventFeature.getFeatureName());
        map.put("ver", "5");
        setParams(map);
    }
}
