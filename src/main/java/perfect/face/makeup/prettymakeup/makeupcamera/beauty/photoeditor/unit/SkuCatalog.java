/*
 * Holds a built-in, in-memory catalog of hat and wig entries and merges it into SKU lists that
 * come from elsewhere. The Sku2 maps are filled once by a static initializer through SkuBuilder,
 * keyed by id in insertion order, and findSku and containsSku look ids up in them. mergeCatalog
 * copies the given list, drops any entry whose GUID is in the catalog for that mode, then appends
 * a PatternData for each catalog entry of that mode. Catalog entries therefore end up last, in map
 * order. Modes other than HAT and WIG have an empty catalog, so their lists pass through
 * unchanged.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import com.pf.common.AppContext;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

public class SkuCatalog {
    /**
     * Example: WIG with skus [A, 180619_color_wig_03, B] gives [A, B] followed by all 27 wig
     * entries in map order. Catalog entries are appended whether or not the input held them, and
     * the input list itself is not modified.
     */
    public static List<SkuController.PatternData> mergeCatalog(BeautyMode mode, List<SkuController.PatternData> skus) {
        List<SkuController.PatternData> results = new ArrayList<>(skus);
        List<SkuController.PatternData> catalog = buildCatalog(mode);
        if (catalog == null) return results;

        // The catalog takes priority: entries that also exist in the catalog are removed
        // and the catalog's entries are used instead.
        for (SkuController.PatternData sku : skus) {
            // Matches only by GUID against this mode's map, so an id from the other mode's map
            // stays in the result.
            Sku2 s = findSku(sku.getSkuGuid(), mode);
            if (s != null) {
                // Removes the first element of the copy equal to this input object; a duplicated
                // input entry is visited twice and so removes two copies.
                results.remove(sku);
            }
        }

        results.addAll(catalog);
        return results;
    }

    private static List<SkuController.PatternData> buildCatalog(BeautyMode mode) {
        List<SkuController.PatternData> skus = new ArrayList<>();
        // Starts empty, so any mode other than HAT or WIG produces an empty catalog. A null mode
        // makes the switch throw NullPointerException.
        Collection<Sku2> skus2 = Collections.emptyList();
        switch (mode) {
            case HAT:
                skus2 = Sku2.hatMap.values();
                break;
            case WIG:
                skus2 = Sku2.wigMap.values();
                break;
        }

        for (Sku2 sku2 : skus2) {
            // Only the id is carried over, tagged with SkuManager2.PERFECT_SKU and the mode; thumb
            // path, name and free flag stay in the maps.
            skus.add(new SkuController.PatternData(SkuManager2.PERFECT_SKU, sku2.getId(), mode));
        }

        return skus;
    }

    /**
     * Returns null for unknown ids and for every mode other than HAT or WIG.
     */
    public static Sku2 findSku(String skuId, BeautyMode bm) {
        switch (bm) {
            case HAT:
                return Sku2.hatMap.get(skuId);
            case WIG:
                return Sku2.wigMap.get(skuId);
        }
        return null;
    }

    public static boolean containsSku(String skuId) {
        // Searches both maps regardless of mode, so it can return true where findSku for a given
        // mode returns null.
        return Sku2.hatMap.containsKey(skuId) || Sku2.wigMap.containsKey(skuId);
    }

    public static class Sku2 {
        /**
         * Public, static and mutable; filled during class initialization and read by every lookup
         * above. LinkedHashMap keeps insertion order, which sets the order of the merged catalog.
         */
        public static Map<String, Sku2> hatMap = new LinkedHashMap<>();
        public static Map<String, Sku2> wigMap = new LinkedHashMap<>();

        private final String id;
        private final String thumbPath;
        /**
         * Null for every hat, since hat entries never call setName; wigs get a localized string.
         */
        private final String name;
        /**
         * Only the fifteen 180619_color_wig entries are marked free; hats and the other twelve
         * wigs keep the default false.
         */
        private final boolean free;

        static {
            // Initialize the hat
            hatMap.put("161019_hats_04", new SkuBuilder().setId("161019_hats_04").setThumbPath("hat/thumb/thumb_161019_hats_04.jpg").build());
            // Each map key must equal the entry's id, because findSku looks up by key while
            // buildCatalog emits getId() as the GUID.
            hatMap.put("161019_hats_05", new SkuBuilder().setId("161019_hats_05").setThumbPath("hat/thumb/thumb_161019_hats_05.jpg").build());
            hatMap.put("161019_hats_06", new SkuBuilder().setId("161019_hats_06").setThumbPath("hat/thumb/thumb_161019_hats_06.jpg").build());
            hatMap.put("161019_hats_07", new SkuBuilder().setId("161019_hats_07").setThumbPath("hat/thumb/thumb_161019_hats_07.jpg").build());
            hatMap.put("161019_hats_08", new SkuBuilder().setId("161019_hats_08").setThumbPath("hat/thumb/thumb_161019_hats_08.jpg").build());
            hatMap.put("161019_hats_09", new SkuBuilder().setId("161019_hats_09").setThumbPath("hat/thumb/thumb_161019_hats_09.jpg").build());
            hatMap.put("161019_hats_10", new SkuBuilder().setId("161019_hats_10").setThumbPath("hat/thumb/thumb_161019_hats_10.jpg").build());
            hatMap.put("161019_hats_11", new SkuBuilder().setId("161019_hats_11").setThumbPath("hat/thumb/thumb_161019_hats_11.jpg").build());

            // Initialize the wig
            wigMap.put("180619_color_wig_01",
                    new SkuBuilder().setId("180619_color_wig_01").setThumbPath("wig/thumb/180619_color_wig_01_thumb.jpg")
                            .setName(getResourceString(R.string.wig_beach_wave)).markFree().build());
            wigMap.put("180619_color_wig_02",
                    new SkuBuilder().setId("180619_color_wig_02").setThumbPath("wig/thumb/180619_color_wig_02_thumb.jpg")
                            .setName(getResourceString(R.string.wig_baby_blonde)).markFree().build());
            wigMap.put("180619_color_wig_03",
                    new SkuBuilder().setId("180619_color_wig_03").setThumbPath("wig/thumb/180619_color_wig_03_thumb.jpg")
                            .setName(getResourceString(R.string.wig_chill_brown)).markFree().build());
            wigMap.put("180619_color_wig_04",
                    new SkuBuilder().setId("180619_color_wig_04").setThumbPath("wig/thumb/180619_color_wig_04_thumb.jpg")
                            .setName(getResourceString(R.string.wig_pixie_cute)).markFree().build());
            wigMap.put("180619_color_wig_05",
                    new SkuBuilder().setId("180619_color_wig_05").setThumbPath("wig/thumb/180619_color_wig_05_thumb.jpg")
                            .setName(getResourceString(R.string.wig_rockstar)).markFree().build());
            wigMap.put("180619_color_wig_06",
                    new SkuBuilder().setId("180619_color_wig_06").setThumbPath("wig/thumb/180619_color_wig_06_thumb.jpg")
                            .setName(getResourceString(R.string.wig_hot_bob)).markFree().build());
            wigMap.put("180619_color_wig_07",
                    new SkuBuilder().setId("180619_color_wig_07").setThumbPath("wig/thumb/180619_color_wig_07_thumb.jpg")
                            .setName(getResourceString(R.string.wig_ombre_blue)).markFree().build());
            wigMap.put("180619_color_wig_08",
                    new SkuBuilder().setId("180619_color_wig_08").setThumbPath("wig/thumb/180619_color_wig_08_thumb.jpg")
                            .setName(getResourceString(R.string.wig_pink_doll)).markFree().build());
            wigMap.put("180619_color_wig_09",
                    new SkuBuilder().setId("180619_color_wig_09").setThumbPath("wig/thumb/180619_color_wig_09_thumb.jpg")
                            .setName(getResourceString(R.string.wig_edgy_blonde)).markFree().build());
            wigMap.put("180619_color_wig_10",
                    new SkuBuilder().setId("180619_color_wig_10").setThumbPath("wig/thumb/180619_color_wig_10_thumb.jpg")
                            .setName(getResourceString(R.string.wig_aqua_glam)).markFree().build());
            wigMap.put("180619_color_wig_11",
                    new SkuBuilder().setId("180619_color_wig_11").setThumbPath("wig/thumb/180619_color_wig_11_thumb.jpg")
                            .setName(getResourceString(R.string.wig_buck_wild)).markFree().build());
            wigMap.put("180619_color_wig_12",
                    new SkuBuilder().setId("180619_color_wig_12").setThumbPath("wig/thumb/180619_color_wig_12_thumb.jpg")
                            .setName(getResourceString(R.string.wig_guys_night)).markFree().build());
            wigMap.put("180619_color_wig_13",
                    new SkuBuilder().setId("180619_color_wig_13").setThumbPath("wig/thumb/180619_color_wig_13_thumb.jpg")
                            .setName(getResourceString(R.string.wig_clean_cut)).markFree().build());
            wigMap.put("180619_color_wig_14",
                    new SkuBuilder().setId("180619_color_wig_14").setThumbPath("wig/thumb/180619_color_wig_14_thumb.jpg")
                            .setName(getResourceString(R.string.wig_spiked_up)).markFree().build());
            wigMap.put("180619_color_wig_15",
                    new SkuBuilder().setId("180619_color_wig_15").setThumbPath("wig/thumb/180619_color_wig_15_thumb.jpg")
                            .setName(getResourceString(R.string.wig_dark_glaze)).markFree().build());
            // From here on the wig entries leave out markFree, so isFree is false for these
            // twelve.
            wigMap.put("Bouncy_Bob_wig_160225",
                    new SkuBuilder().setId("Bouncy_Bob_wig_160225").setThumbPath("wig/thumb/Bouncy_Bob_wig_160225.jpg")
                            .setName(getResourceString(R.string.wig_monroe)).build());
            wigMap.put("patten_wig_05",
                    new SkuBuilder().setId("patten_wig_05").setThumbPath("wig/thumb/patten_wig_05.jpg").setName(getResourceString(R.string.wig_pixie)).build());
            wigMap.put("patten_wig_a01",
                    new SkuBuilder().setId("patten_wig_a01").setThumbPath("wig/thumb/patten_wig_a01.jpg").setName(getResourceString(R.string.wig_envy)).build());
            wigMap.put("wig_20151119_01",
                    new SkuBuilder().setId("wig_20151119_01").setThumbPath("wig/thumb/patten_wig_20151119_01.jpg")
                            .setName(getResourceString(R.string.wig_wavy_braids)).build());
            wigMap.put("Mermaid_wig_160224",
                    new SkuBuilder().setId("Mermaid_wig_160224").setThumbPath("wig/thumb/Mermaid_wig_160224.jpg").setName(getResourceString(R.string.wig_angela))
                            .build());
            wigMap.put("Victoria_wig_160225",
                    new SkuBuilder().setId("Victoria_wig_160225").setThumbPath("wig/thumb/Victoria_wig_160225.jpg")
                            .setName(getResourceString(R.string.wig_princess)).build());
            wigMap.put("patten_wig_07", new SkuBuilder().setId("patten_wig_07").setThumbPath("wig/thumb/patten_wig_07.jpg").setName(getResourceString(R.string.wig_echo)).build());
            wigMap.put("Harmony_wig_160224",
                    new SkuBuilder().setId("Harmony_wig_160224").setThumbPath("wig/thumb/Harmony_wig_160224.jpg").setName(getResourceString(R.string.wig_wavy)).build());
            wigMap.put("Grace_wig_160226", new SkuBuilder().setId("Grace_wig_160226").setThumbPath("wig/thumb/Grace_wig_160226.jpg").setName(getResourceString(R.string.wig_lob)).build());
            wigMap.put("Dashing_wig_160226",
                    new SkuBuilder().setId("Dashing_wig_160226").setThumbPath("wig/thumb/Dashing_wig_160226.jpg").setName(getResourceString(R.string.wig_lopez)).build());
            wigMap.put("patten_wig_20150313_01",
                    new SkuBuilder().setId("patten_wig_20150313_01").setThumbPath("wig/thumb/patten_wig_20150313_01.jpg")
                            .setName(getResourceString(R.string.wig_cinderella)).build());
            wigMap.put("patten_wig_20150313_02",
                    new SkuBuilder().setId("patten_wig_20150313_02").setThumbPath("wig/thumb/patten_wig_20150313_02.jpg")
                            .setName(getResourceString(R.string.wig_stepmother)).build());
        }

        /**
         * Package-private; entries are created through SkuBuilder.
         */
        Sku2(String id, String thumbPath, String name, boolean free) {
            this.id = id;
            this.thumbPath = thumbPath;
            this.name = name;
            this.free = free;
        }

        public String getId() {
            return id;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        public String getName() {
            return name;
        }

        public boolean isFree() {
            return free;
        }

        /**
         * Runs during class initialization, so the app context must be available before Sku2 is
         * first touched, and names stay in the locale active at that moment.
         */
        private static String getResourceString(int id) {
            return AppContext.getContext().getString(id);
        }
    }

    /**
     * Mutable builder whose setters return the same instance for chaining; build can be called
     * repeatedly and creates a new Sku2 each time.
     */
    public static class SkuBuilder {
        private String id;
        private String thumbPath;
        private String name;
        private boolean free;

        public SkuBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public SkuBuilder setThumbPath(String thumbPath) {
            this.thumbPath = thumbPath;
            return this;
        }

        public SkuBuilder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * There is no setter back to false, so a builder once marked free stays free.
         */
        public SkuBuilder markFree() {
            this.free = true;
            return this;
        }

        public Sku2 build() {
            // Performs no checks: fields left unset reach Sku2 as null, or false for free.
            return new Sku2(id, thumbPath, name, free);
        }
    }
}
