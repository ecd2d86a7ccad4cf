// Stands in for com.pf.common.model.MakeupColorInfo of the vendor common library: a makeup colour's id and index.
package com.pf.common.model;

import com.pf.ymk.model.YMKPrimitiveData;

public class MakeupColorInfo {
    private final int colorId;
    private final int colorIndex;

    public MakeupColorInfo(int colorId, int colorIndex) {
        this.colorId = colorId;
        this.colorIndex = colorIndex;
    }

    /**
     * The colour's id (its colour value) and its index in its palette; a plain colour, which
     * knows no palette, is at index 0.
     */
    public static MakeupColorInfo of(YMKPrimitiveData.Color color) {
        final int index = color instanceof YMKPrimitiveData.MakeupColor ? ((YMKPrimitiveData.MakeupColor) color).getColorIndex() : 0;
        return new MakeupColorInfo(color.getColor(), index);
    }

    public int getColorId() {
        return colorId;
    }

    public int getColorIndex() {
        return colorIndex;
    }
}
