package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Sku_Stats: the skus shown in the hair camera's panel, per vendor with its customer id.
 */
public class SkuStatsEvent extends AnalyticsEvent {
    public SkuStatsEvent(Map<String, Integer> skuCounts, Map<String, String> customerIds) {
        super("YMK_Sku_Stats");
        final Map<String, String> map = new HashMap<>();
        final String vendors = SeriesStatsEvent.buildVendorCustomer(skuCounts, customerIds);
        // Null or empty counts leave "vendor_customer" out, so only "ver" is sent.
        if (!vendors.isEmpty()) {
            map.put("vendor_customer", vendors);
        }
        map.put("ver", "2");
        setParams(map);
    }
}
