package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit;

import java.util.Map;

public class BrandCounter {
    private final String brandId;
    private final int count;

    public BrandCounter(String brandId, int count) {
        this.brandId = brandId;
        this.count = count;
    }

    public String getBrandId() {
        return brandId;
    }

    public int getCount() {
        return count;
    }

    /**
     * Replaces the map entry with a new counter holding count + 1. Brands with an empty ID are
     * skipped and never counted.
     */
    public static void increment(Map<String, BrandCounter> brandCounterMap, SkinCareBrand brand) {
        if (brand.getBrandId().isEmpty()) {
            return;
        }

        final String brandId = brand.getBrandId();
        final String vendor = brand.getName();
        final BrandCounter brandCounter = brandCounterMap.get(vendor);
        if (brandCounter != null) {
            brandCounterMap.put(vendor, new BrandCounter(brandCounter.getBrandId(), brandCounter.getCount() + 1));
        } else {
            // On first sight the counter is created with the brand ID and a count of 1, and
            // the map key is the brand name, the vendor that YMKSkinDiary reports beside the ID.
            brandCounterMap.put(vendor, new BrandCounter(brandId, 1));
        }
    }
}
