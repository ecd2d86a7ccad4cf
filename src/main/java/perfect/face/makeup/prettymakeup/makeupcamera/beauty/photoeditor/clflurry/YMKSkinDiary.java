/*
 * Builds YMK_Skin_Diary analytics events through a fluent Builder. newBuilder starts with ver=6
 * and the app country and adds the operation when it is non-empty. Each setter writes one key into
 * the same map, and send wraps that map in a new event. Page maps a skin score category to the
 * reported page name, and formatVendors flattens per-vendor brand counters into one string.
 * Because every setter overwrites its key, calling a setter twice keeps only the last value.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.BrandCounter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;

public class YMKSkinDiary extends AnalyticsEvent {
    private YMKSkinDiary(Map<String, String> params) {
        super("YMK_Skin_Diary");
        setParams(params);
    }

    public static Builder newBuilder(String operation) {
        // A null or empty operation yields a builder with no operation key at all, rather than one
        // that stores an empty value.
        return TextUtils.isEmpty(operation) ? new Builder() : new Builder(operation);
    }

    /**
     * Writes each entry as brandId^vendor:count and joins entries with a comma and a space, so
     * vendor A with brand 7 and count 3 gives 7^A:3. Entries follow the map's key iteration order.
     * A null map gives an empty string, and a null counter leaves its brand id and count blank.
     */
    static String formatVendors(Map<String, BrandCounter> value) {
        StringBuilder list = new StringBuilder();
        if (value == null) {
            return list.toString();
        }

        for (String vendor : value.keySet()) {
            BrandCounter vendorBrand = value.get(vendor);
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append(vendorBrand != null ? vendorBrand.getBrandId() : "");
            list.append("^");
            list.append(vendor);
            list.append(":");
            list.append(vendorBrand != null ? vendorBrand.getCount() : "");
        }

        return list.toString();
    }

    public enum Page {
        ALL("all", SkinCareDaily.Score.ALL),
        SPOTS("spots", SkinCareDaily.Score.SPOT),
        WRINKLES("wrinkles", SkinCareDaily.Score.WRINKLE),
        TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
        DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE),
        ACNE("acne", SkinCareDaily.Score.ACNE);

        private final String name;
        private final SkinCareDaily.Score score;

        Page(final String name, SkinCareDaily.Score score) {
            this.name = name;
            this.score = score;
        }

        /**
         * Returns the first page whose score matches; any score that no page lists, including
         * null, falls back to ALL.
         */
        public static Page fromScore(SkinCareDaily.Score score) {
            for (Page page : values()) {
                if (page.score == score) {
                    return page;
                }
            }
            return ALL;
        }
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        {
            // Common parameters
            params.put("ver", "6");
            params.put("app_country", AccountManager.getAppCountry());

        }

        /**
         * The instance initializer runs before either constructor body, so both constructors start
         * with ver and app_country already set.
         */
        public Builder() {
        }

        public Builder(String operation) {
            this();
            params.put("operation", operation);
        }

        public Builder productId(String value) {
            params.put("product_id", value);
            return this;
        }

        public Builder itemCount(int value) {
            params.put("num_item", String.valueOf(value));
            return this;
        }

        public Builder cartVisible(boolean value) {
            params.put("shop_cart_show", value ? "yes" : "no");
            return this;
        }

        public Builder setViewPast(boolean value) {
            params.put("view_past", value ? "yes" : "no");
            return this;
        }

        /** Whether a new record was made in the diary; without one the user only viewed past records. */
        public Builder hasNewRecord(boolean value) {
            // Stores the inverse under view_past, so a new record reports view_past=no and no new
            // record reports view_past=yes.
            return setViewPast(!value);
        }

        public Builder page(Page page) {
            params.put("page", page.name);
            return this;
        }

        public Builder brandId(String brand) {
            params.put("brand", brand);
            return this;
        }

        public Builder acneVisible(boolean value) {
            params.put("acne_ring_show", getYesOrNo(value));
            return this;
        }

        public Builder fromAcneDiary(boolean value) {
            params.put("took_acne_photos", getYesOrNo(value));
            return this;
        }

        /**
         * vendor_customer is added only when formatting yields text, so a null or empty map leaves
         * the key out instead of storing an empty string.
         */
        public Builder brandCounts(Map<String, BrandCounter> value) {
            final String vendors = formatVendors(value);
            if (!TextUtils.isEmpty(vendors)) {
                params.put("vendor_customer", vendors);
            }
            return this;
        }

        public Builder routineId(String routineId) {
            params.put("routine_id", routineId);
            return this;
        }

        /**
         * Every call builds a new event from the builder's current map, so calling send again
         * reports the parameters as they stand at that moment.
         */
        public void send() {
            new YMKSkinDiary(params).send();
        }
    }
}
