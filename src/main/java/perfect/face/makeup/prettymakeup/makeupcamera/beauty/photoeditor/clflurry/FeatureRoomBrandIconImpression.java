/*
 * Builds the feature-room brand-icon impression event with the SKU, the feature's name and version
 * "8"; a null SKU is reported as "Perfect Style".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureRoomBrandIconImpression extends AnalyticsEvent {
    public FeatureRoomBrandIconImpression(String skuGuid, YMKFeatures.EventFeature eventFeature) {
        super("YMK_Impression_FeatureRoom_Brand_Icon");
        Map<String, String> map = new HashMap<>();
        if (skuGuid == null) {
            skuGuid = "Perfect Style";
        }
        map.put("sku_guid", skuGuid);
        // eventFeature must not be null, since its name is read without a check.
        map.put("FeatureName", eventFeature.getFeatureName());
        map.put("ver", "8");
        setParams(map);
    }
}
