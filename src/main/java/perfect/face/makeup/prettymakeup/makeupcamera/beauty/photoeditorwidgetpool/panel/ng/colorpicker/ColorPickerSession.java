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
    private static final ColorPickerSession INSTANCE = new ColorPickerSession();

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
        final Adjustments a = of(skuGuid, paletteId);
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
     * Drops every adjustment of the palette, committed or not.
     */
    public synchronized void reset(final String skuGuid, final String paletteId) {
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
        final Adjustments a = adjustments.get(new Key(skuGuid, paletteId));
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
            this.skuGuid = skuGuid != null ? skuGuid : "";
            this.paletteId = paletteId != null ? paletteId : "";
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof Key && skuGuid.equals(((Key) o).skuGuid) && paletteId.equals(((Key) o).paletteId);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(skuGuid, paletteId);
        }
    }
}
