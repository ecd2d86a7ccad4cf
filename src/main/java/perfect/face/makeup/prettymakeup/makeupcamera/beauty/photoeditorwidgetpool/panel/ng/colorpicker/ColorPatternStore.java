package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;

/**
 * Keeps the pattern picked for each SKU set while the app runs, so that a panel applying the set
 * again finds the pattern it last used.
 */
public final class ColorPatternStore {
    /**
     * A single instance for the process; what it keeps is lost when the process ends.
     */
    private static final ColorPatternStore INSTANCE = new ColorPatternStore();

    /**
     * One pattern per SKU set guid, guarded by this object's lock.
     */
    private final Map<String, SkuSetSupportedPattern> patterns = new HashMap<>();

    private ColorPatternStore() {
    }

    public static ColorPatternStore getInstance() {
        return INSTANCE;
    }

    /** The pattern kept for the SKU set with this guid, or null when none was kept. */
    public synchronized SkuSetSupportedPattern get(String skuSetGuid) {
        return patterns.get(skuSetGuid);
    }

    /** Keeps the pattern for its SKU set, in place of the one kept before. */
    public synchronized void put(SkuSetSupportedPattern pattern) {
        // The key is read from the pattern, so a null pattern throws a NullPointerException.
        patterns.put(pattern.getSkuSetGuid(), pattern);
    }
}
