/*
 * Sends the first brand icon click with the number of brands offered, built by a Builder that
 * takes both values at once.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * YMK_First_Brand_Click: the first click on a brand icon after install, with the number of brands
 * offered.
 */
public class FirstBrandClickEvent extends AnalyticsEvent {

    public static final class Builder {
        private final YMKFeatures.EventFeature feature;
        private final int brandCount;

        public Builder(YMKFeatures.EventFeature feature, int brandCount) {
            this.feature = feature;
            this.brandCount = brandCount;
        }

        public void send() {
            new FirstBrandClickEvent(this).send();
        }
    }

    private FirstBrandClickEvent(Builder builder) {
        // Version 1 given here is what createParams puts as ver.
        super("YMK_First_Brand_Click", "1");
        final Map<String, String> map = createParams();
        if (builder.feature != null) {
            map.put("FeatureName", builder.feature.getFeatureName());
        }
        // Always sent, so a count of 0 goes out as "0"; only FeatureName is skipped when the
        // feature is null.
        map.put("brand_count", String.valueOf(builder.brandCount));
        setParams(map);
    }
}
