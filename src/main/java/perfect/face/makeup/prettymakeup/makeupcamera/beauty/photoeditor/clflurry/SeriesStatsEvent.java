/*
 * Turns per-feature and per-vendor click counts into the text of the series stats event; the
 * vendor text builder is also used by the brand, vendor and sku stats events, and the sku
 * selection event copies this event's parameters, so changing a format here changes all of them.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Series_Stats: the brand (series) icons clicked in a feature's sku panel, per feature id and
 * per vendor.
 */
public class SeriesStatsEvent extends AnalyticsEvent {

    /**
     * One entry per vendor counted, "customerId^vendor:count", joined by ", "; a vendor without a
     * customer id leaves that part blank. Null or empty counts give "".
     */
    static String buildVendorCustomer(Map<String, Integer> counts, Map<String, String> customerIds) {
        final StringBuilder list = new StringBuilder();
        if (counts == null) {
            return list.toString();
        }
        // Entries come in the map's own iteration order; for example counts {A=2, B=5} with
        // customer ids {A=c1} give "c1^A:2, ^B:5" when A comes first.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Every entry writes at least "^" and ":", so a non-empty builder means an entry came
            // before and needs the separator.
            if (list.length() > 0) {
                list.append(", ");
            }
            final String customerId = customerIds != null ? customerIds.get(entry.getKey()) : null;
            list.append(customerId != null ? customerId : "");
            list.append("^");
            list.append(entry.getKey());
            list.append(":");
            list.append(entry.getValue() != null ? entry.getValue() : "");
        }
        return list.toString();
    }

    /** Features as "featureId:count", joined by ", ". */
    private static String buildFeatureCounts(Map<Long, Integer> counts) {
        final StringBuilder list = new StringBuilder();
        if (counts == null) {
            return list.toString();
        }
        for (Map.Entry<Long, Integer> entry : counts.entrySet()) {
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append(entry.getKey()).append(":").append(entry.getValue());
        }
        return list.toString();
    }

    public SeriesStatsEvent(Map<Long, Integer> featureCounts, Map<String, Integer> vendorCounts, Map<String, String> customerIds, YMKFeatures.EventFeature feature) {
        // No version is passed, so ver 2 is put by hand below; keys whose text is empty are left
        // out.
        super("YMK_Series_Stats");
        final Map<String, String> map = new HashMap<>();
        final String features = buildFeatureCounts(featureCounts);
        if (!features.isEmpty()) {
            map.put("feature_series", features);
        }
        final String vendors = buildVendorCustomer(vendorCounts, customerIds);
        if (!vendors.isEmpty()) {
            map.put("vendor_customer", vendors);
        }
        if (feature != null) {
            map.put("FeatureName", feature.getFeatureName());
        }
        map.put("ver", "2");
        setParams(map);
    }
}
