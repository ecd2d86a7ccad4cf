package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import com.google.common.base.Objects;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The colors adjusted with the color picker, per SKU and palette and by color index. Adjustments
 * made after {@link #begin} are kept by {@link #commit} and dropped by {@link #reset}.
 */
public final class ColorPickerSession {
    /**
     * One instance for all panels. Every public method synchronizes on it, so a begin, edit and
     * commit never interleave partway.
     */
    private static final ColorPickerSession INSTANCE = new ColorPickerSession();

    /**
     * SKU sets share this map under an empty palette id, so a SKU set and a SKU with an empty or
     * null palette id and the same guid use one entry.
     */
    private final Map<Key, Adjustments> adjustments = new HashMap<>();
    private final Set<String> modifiedSkus = new HashSet<>();

    private ColorPickerSession() {
    }

    public static ColorPickerSession getInstance() {
        return INSTANCE;
    }

    /**
     * Starts editing the palette: the current colors start from the committed ones.
     */
    public synchronized void begin(final String skuGuid, final String paletteId) {
        // Creates an empty entry when none exists, so beginning a new palette leaves current
        // empty.
        final Adjustments a = of(skuGuid, paletteId);
        // Cleared before copying, so edits not committed since the last begin are dropped rather
        // than merged.
        a.current.clear();
        a.current.putAll(a.committed);
    }

    public synchronized void updateColor(final String skuGuid, final String paletteId, final int colorIndex, final YMKPrimitiveData.MakeupColor color) {
        of(skuGuid, paletteId).current.put(colorIndex, color);
    }

    /**
     * Keeps the current colors of the palette.
     */
    public synchronized void commit(final String skuGuid, final String paletteId) {
        final Adjustments a = of(skuGuid, paletteId);
        a.committed.clear();
        a.committed.putAll(a.current);
    }

    /**
     * Keeps the palette the user picked colors for: its current colors become the committed ones,
     * as {@link #commit(String, String)} does.
     */
    public synchronized void saveSelection(final String skuGuid, final String paletteId) {
        // Same effect as commit. It takes the session lock again, which Java allows because the
        // lock is reentrant.
        commit(skuGuid, paletteId);
    }

    /**
     * Keeps the colors picked for the SKU's palette as the ones in use, before they are applied:
     * {@link #commit(String, String)}.
     */
    public synchronized void setSessionColors(final String skuGuid, final String paletteId) {
        commit(skuGuid, paletteId);
    }

    /**
     * Drops every adjustment of the palette, committed or not.
     */
    public synchronized void reset(final String skuGuid, final String paletteId) {
        // Removes both maps: afterwards isAdjusted is false and getColor is null. Unlike begin, it
        // does not go back to the committed colors.
        adjustments.remove(new Key(skuGuid, paletteId));
    }

    public synchronized void beginSkuSet(final String skuSetGuid) {
        begin(skuSetGuid, "");
    }

    public synchronized void commitSkuSet(final String skuSetGuid) {
        commit(skuSetGuid, "");
    }

    public synchronized void reset(final String skuSetGuid) {
        reset(skuSetGuid, "");
    }

    public synchronized boolean isAdjusted(final String skuGuid, final String paletteId, final int colorIndex) {
        // Uses get rather than of, so a query never creates an entry.
        final Adjustments a = adjustments.get(new Key(skuGuid, paletteId));
        // Reads current, not committed, so between begin and commit it also reports uncommitted
        // edits.
        return a != null && a.current.containsKey(colorIndex);
    }

    /**
     * The adjusted color at the index, or null when that color is not adjusted.
     */
    public synchronized YMKPrimitiveData.MakeupColor getColor(final String skuGuid, final String paletteId, final int colorIndex) {
        final Adjustments a = adjustments.get(new Key(skuGuid, paletteId));
        return a != null ? a.current.get(colorIndex) : null;
    }

    /**
     * Records the color as adjusted and keeps it at once, as when the picked colors are applied.
     */
    public synchronized void saveApplied(final String skuGuid, final String paletteId, final int colorIndex, final YMKPrimitiveData.MakeupColor color) {
        final Adjustments a = of(skuGuid, paletteId);
        a.current.put(colorIndex, color);
        a.committed.put(colorIndex, color);
    }

    /**
     * The size, in pixels, of the serial shown on the palette's color: smaller when colors of the
     * palette were adjusted with the color picker (the serial then carries the adjusted mark).
     */
    public synchronized float getSerialTextSize(final String skuGuid, final String paletteId) {
        final Adjustments a = adjustments.get(new Key(skuGuid, paletteId));
        // An entry whose current map is empty counts as unadjusted, for example right after begin
        // on a palette with nothing committed.
        final boolean adjusted = a != null && !a.current.isEmpty();
        return com.pf.common.utility.ResourceUtils.getDimension(adjusted
                ? perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.dimen.t9dp
                : perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.dimen.t10dp);
    }

    public synchronized void markModified(final String skuGuid) {
        modifiedSkus.add(skuGuid);
    }

    public synchronized void clearModified(final String skuGuid) {
        modifiedSkus.remove(skuGuid);
    }

    public synchronized boolean isModified(final String skuGuid) {
        return modifiedSkus.contains(skuGuid);
    }

    /**
     * Forgets every adjustment and modified mark, as when the color-picker flow ends.
     */
    public synchronized void clear() {
        adjustments.clear();
        modifiedSkus.clear();
    }

    /**
     * Creates the entry on first use; only the writing methods and begin call this.
     */
    private Adjustments of(final String skuGuid, final String paletteId) {
        final Key key = new Key(skuGuid, paletteId);
        Adjustments a = adjustments.get(key);
        if (a == null) {
            a = new Adjustments();
            adjustments.put(key, a);
        }
        return a;
    }

    private static final class Adjustments {
        final Map<Integer, YMKPrimitiveData.MakeupColor> committed = new HashMap<>();
        final Map<Integer, YMKPrimitiveData.MakeupColor> current = new HashMap<>();
    }

    private static final class Key {
        final String skuGuid;
        final String paletteId;

        Key(final String skuGuid, final String paletteId) {
            // Null becomes "", so null and "" give equal keys and equals never dereferences null.
            this.skuGuid = skuGuid != null ? skuGuid : "";
            this.paletteId = paletteId != null ? paletteId : "";
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof Key && skuGuid.equals(((Key) o).skuGuid) && paletteId.equals(((Key) o).paletteId);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields equals compares, keeping the two consistent as HashMap
            // requires.
            return Objects.hashCode(skuGuid, paletteId);
        }
    }
}
