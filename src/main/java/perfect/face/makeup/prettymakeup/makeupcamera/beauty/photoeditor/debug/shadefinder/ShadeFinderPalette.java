package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.shadefinder;

import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

/**
 * One colour of a palette taken part in shade matching: the SKU and palette it comes from, its
 * index in the palette and its colour. The engine writes the match order and the colour distance
 * (delta E) into each entry.
 */
public final class ShadeFinderPalette {
    private final SkuMetadata sku;
    private final YMKPrimitiveData.Palette palette;
    private final int colorIndex;
    private final int color;
    /**
     * Both fields start at their largest value, so an entry not yet scored compares as later and
     * farther than any scored one.
     */
    private int order = Integer.MAX_VALUE;
    private float deltaE = Float.MAX_VALUE;

    public ShadeFinderPalette(SkuMetadata sku, YMKPrimitiveData.Palette palette, int colorIndex, int color) {
        this.sku = sku;
        this.palette = palette;
        this.colorIndex = colorIndex;
        this.color = color;
    }

    public SkuMetadata getSku() {
        return sku;
    }

    public String getSkuGuid() {
        // Throws when the entry was built with a null SKU. toString calls this too.
        return sku.getGuid();
    }

    /** The palette id, which is the SKU item guid of this entry. */
    public String getItemGuid() {
        // Throws when the entry was built with a null palette. toString calls this too.
        return palette.getPaletteId();
    }

    public YMKPrimitiveData.Palette getPalette() {
        return palette;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getColor() {
        return color;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public float getDeltaE() {
        return deltaE;
    }

    public void setDeltaE(float deltaE) {
        this.deltaE = deltaE;
    }

    @Override
    public String toString() {
        // toHexString drops leading zeros and keeps the alpha byte. For example, 0xFF00FF00 prints
        // as ff00ff00 and 0x000000FF prints as ff.
        return "ShadeFinderPalette{sku=" + getSkuGuid() + ", item=" + getItemGuid() + ", index=" + colorIndex
                + ", color=" + Integer.toHexString(color) + ", order=" + order + ", deltaE=" + deltaE + "}";
    }
}
