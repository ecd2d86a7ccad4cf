package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * YMK_Sku_Selection: the skus picked in a feature's panel, per feature id and per vendor.
 */
public class SkuSelectionEvent extends AnalyticsEvent {
    public SkuSelectionEvent(Map<Long, Integer> featureCounts, Map<String, Integer> skuCounts, Map<String, String> customerIds, YMKFeatures.EventFeature feature) {
        super("YMK_Sku_Selection");
        // The same summary as the series stats, for the skus rather than the series.
        final SeriesStatsEvent stats = new SeriesStatsEvent(featureCounts, skuCounts, customerIds, feature);
        // The inner event is built only for its map and is never sent. Its map, with "ver" "2",
        // becomes this event's params.
        setParams(stats.params);
    }
}
