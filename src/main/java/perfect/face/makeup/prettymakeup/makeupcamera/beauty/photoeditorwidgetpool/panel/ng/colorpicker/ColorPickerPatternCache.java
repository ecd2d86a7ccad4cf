package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;

/**
 * The camera panels' view of the patterns picked for the SKU sets: it reads and keeps them in the
 * {@link ColorPatternStore}, so the photo and camera panels find the same pattern for a set.
 */
public final class ColorPickerPatternCache {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ColorPickerPatternCache INSTANCE = new ColorPickerPatternCache();

    private ColorPickerPatternCache() {
    }

    public static ColorPickerPatternCache getInstance() {
        return INSTANCE;
    }

    /** The pattern picked last for the SKU set with this guid, or null when none was picked. */
    public SkuSetSupportedPattern getPattern(String skuSetGuid) {
        // Holds no state of its own; every call reads the shared store, so both panels see a
        // pattern as soon as it is kept there.
        return ColorPatternStore.getInstance().get(skuSetGuid);
    }
}
