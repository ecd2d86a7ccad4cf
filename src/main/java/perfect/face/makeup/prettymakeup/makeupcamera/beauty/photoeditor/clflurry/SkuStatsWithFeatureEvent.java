/*
 * Sends the skus shown in a feature's panel as one event versioned 2, with the vendor text from
 * the series stats builder.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Sku_Stats_Feature: the skus shown in a feature's panel, per vendor with its customer id.
 */
public class SkuStatsWithFeatureEvent extends AnalyticsEvent {
    public SkuStatsWithFeatureEvent(Map<String, Integer> skuCounts, Map<String, String> customerIds, YMKFeatures.EventFeature feature) {
        super("YMK_Sku_Stats_Feature");
        final Map<String, String> map = new HashMap<>();
        final String vendors = SeriesStatsEvent.buildVendorCustomer(skuCounts, customerIds);
        if (!vendors.isEmpty()) {
            map.put("vendor_customer", vendors);
        }
        // Unlike the vendor text, the feature is not checked, so it must not be null or
        // getFeatureName throws.
        map.put("FeatureName", feature.getFeatureName());
        map.put("ver", "2");
        setParams(map);
    }
}
