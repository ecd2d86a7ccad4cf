/*
 * Builds the live-cam brand-list impression event. The vendor string that
 * SeriesStatsEvent.buildVendorCustomer makes from the SKU counts and vendor aliases is added only
 * when it is non-empty. The feature name and version "5" are always added, so eventFeature must be
 * non-null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandListImpression extends AnalyticsEvent {
    public LiveCamBrandListImpression(Map<String, Integer> skuCountMap, Map<String, String> vendorAliasMap, YMKFeatures.EventFeature eventFeature) {
        super("YMK_Impression_LiveCam_Brand_List");
        Map<String, String> map = new HashMap<>();
        String vendorCustomer = SeriesStatsEvent.buildVendorCustomer(skuCountMap, vendorAliasMap);
        if (vendorCustomer != null && !vendorCustomer.isEmpty()) {
            map.put("vendor_customer", vendorCustomer);
        }
        map.put("FeatureName", eventFeature.getFeatureName());
        map.put("ver", "5");
        setParams(map);
    }
}
