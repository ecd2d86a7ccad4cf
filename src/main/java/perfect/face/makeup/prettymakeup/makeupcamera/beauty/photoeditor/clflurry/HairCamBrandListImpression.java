/*
 * Builds the hair-cam brand-list impression event. SeriesStatsEvent.buildVendorCustomer combines
 * the SKU counts and vendor aliases into one string, which is added only when it is neither null
 * nor empty; the version is always present.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandListImpression extends AnalyticsEvent {
    public  HairCamBrandListImpression(Map<String, Integer> skuCountMap, Map<String, String> vendorAliasMap) {
        super("YMK_Impression_HairCam_Brand_List");
        Map<String, String> map = new HashMap<>();
        String vendorCustomer = SeriesStatsEvent.buildVendorCustomer(skuCountMap, vendorAliasMap);
        if (vendorCustomer != null && !vendorCustomer.isEmpty()) {
            map.put("vendor_customer", vendorCustomer);
        }

        map.put("ver", "2");
        setParams(map);
    }
}
