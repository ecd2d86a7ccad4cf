package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import com.pf.ymk.model.BeautyMode;

import java.util.EnumMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * The item layouts of the sku series grids, one shared set per beauty mode. The alternative-layout
 * flag is kept in the shared set, so the last panel that set it decides the brand layout.
 */
final class SkuResources {
    private static final Map<BeautyMode, SkuResources> BY_MODE = new EnumMap<>(BeautyMode.class);

    private final ResourceIds seriesIds = new ResourceIds();

    private SkuResources() {
    }

    /** The resources of the mode, created on first use. */
    static synchronized SkuResources of(BeautyMode mode) {
        // Synchronized because EnumMap is not thread-safe; each mode gets exactly one instance,
        // shared by all its panels.
        SkuResources resources = BY_MODE.get(mode);
        if (resources == null) {
            resources = new SkuResources();
            BY_MODE.put(mode, resources);
        }
        return resources;
    }

    ResourceIds getSeriesIds() {
        return seriesIds;
    }

    static final class ResourceIds {
        /**
         * Volatile so that a flag set on one thread is seen by layout lookups on another.
         */
        private volatile boolean altLayout;

        void setAltLayout(boolean altLayout) {
            this.altLayout = altLayout;
        }

        /** The item layout of the perfect (own-brand) series. */
        int getPerfectLayout() {
            return R.layout.item_sku_perfect_series;
        }

        /** The item layout of a brand's series: the live one-brand item in the alternative layout. */
        int getBrandLayout() {
            // Without the alternative flag, brand series reuse the perfect series item.
            return altLayout ? R.layout.item_live_one_brand_sku_series : R.layout.item_sku_perfect_series;
        }

        /** The series item of the multi-brand live panel. */
        int getMultiBrandLayout(boolean accessibility) {
            // Without accessibility the multi-brand panel uses the perfect item, unlike the
            // one-brand panel.
            return accessibility ? R.layout.item_live_one_brand_sku_series_accessibility : R.layout.item_sku_perfect_series;
        }

        /** The series item of the one-brand live panel. */
        int getOneBrandLayout(boolean accessibility) {
            return accessibility ? R.layout.item_live_one_brand_sku_series_accessibility : R.layout.item_live_one_brand_sku_series;
        }
    }
}
