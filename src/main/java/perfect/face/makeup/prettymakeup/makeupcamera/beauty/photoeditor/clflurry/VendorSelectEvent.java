/*
 * Sends a vendor pick the same way the brand pick is sent, under its own event name: the Builder
 * gathers feature, shown counts and pick, and send builds the event whose parameters sit over the
 * default ones.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * YMK_Vendor_Select: the vendor picked in a feature's sku panel (or its product set), with the
 * vendors shown before, per vendor with its customer id.
 */
public class VendorSelectEvent extends AnalyticsEvent {

    public static final class Builder {
        private final YMKFeatures.EventFeature feature;
        private Map<String, Integer> counts;
        private Map<String, String> customerIds;
        private String selected;

        public Builder(YMKFeatures.EventFeature feature) {
            this.feature = feature;
        }

        /**
         * The maps are held by reference, so changes made to them before send show in the event.
         */
        public Builder setCounts(Map<String, Integer> counts, Map<String, String> customerIds) {
            this.counts = counts;
            this.customerIds = customerIds;
            return this;
        }

        /** The product set was picked. */
        public Builder setSkuSet() {
            selected = "sku_set";
            return this;
        }

        /**
         * Shares its field with setSkuSet; whichever is called last is sent as selected.
         */
        public Builder setSelected(String selected) {
            this.selected = selected;
            return this;
        }

        public void send() {
            new VendorSelectEvent(this).send();
        }
    }

    private VendorSelectEvent(Builder builder) {
        super("YMK_Vendor_Select");
        // This event gets no version from super, so the map comes back empty and ver 1 is added
        // right after.
        final Map<String, String> map = createParams();
        map.put("ver", "1");
        if (builder.feature != null) {
            map.put("FeatureName", builder.feature.getFeatureName());
        }
        if (builder.selected != null) {
            map.put("selected", builder.selected);
        }
        final String vendors = SeriesStatsEvent.buildVendorCustomer(builder.counts, builder.customerIds);
        if (!vendors.isEmpty()) {
            map.put("vendor_customer", vendors);
        }
        setParams(map);
    }
}
