// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/** A live eye shadow: its colour items. */
public class EyeShadowLook {

    /** One colour of an eye shadow: pattern, palette, the colour's index and position, and its colours. */
    public static class EyeShadowColorItem {

        private final String patternId;
        private final String paletteId;
        private final int colorIndex;
        private final int position;
        private final List<YMKPrimitiveData.Color> colors;

        public EyeShadowColorItem(String patternId, String paletteId, int colorIndex, int position,
                List<? extends YMKPrimitiveData.Color> colors) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.colorIndex = colorIndex;
            this.position = position;
            this.colors = new ArrayList<>(colors);
        }

        public List<YMKPrimitiveData.Color> getColors() {
            return colors;
        }

        /** The name of the colour: its palette id. */
        public String getColorName() {
            return paletteId;
        }

        public String getPaletteGuid() {
            return paletteId;
        }

        public int getColor() {
            return colors.isEmpty() ? YMKPrimitiveData.DEFAULT_COLOR : colors.get(0).getColor();
        }

        public int getIntensity() {
            return colors.isEmpty() ? 0 : colors.get(0).getIntensity();
        }

        public int getShimmerColor() {
            return 0;
        }

        public int getShimmerIntensity() {
            YMKPrimitiveData.Color first = colors.isEmpty() ? null : colors.get(0);
            return first instanceof YMKPrimitiveData.MakeupColor ? ((YMKPrimitiveData.MakeupColor) first).getShimmerIntensity() : 0;
        }

        public int getShimmerDensity() {
            return 0;
        }
    }

    private final List<EyeShadowColorItem> colorItems;

    public EyeShadowLook(List<EyeShadowColorItem> colorItems) {
        this.colorItems = new ArrayList<>(colorItems);
    }

    public List<EyeShadowColorItem> getColorItems() {
        return colorItems;
    }
}
