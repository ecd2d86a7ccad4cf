// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/** An eye shadow effect: one item per colour of the palette that it uses. */
public class EyeShadowEffectData {

    /** A colour of the eye shadow: pattern, palette, the colour's index in the palette and its position. */
    public static class EyeShadowColorItem {

        private final String patternGuid;
        private final String paletteGuid;
        private final int colorIndex;
        private final int position;
        private final List<YMKPrimitiveData.MakeupColor> colors;

        public EyeShadowColorItem(String patternGuid, String paletteGuid, int colorIndex, int position,
                List<YMKPrimitiveData.MakeupColor> colors) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colorIndex = colorIndex;
            this.position = position;
            this.colors = new ArrayList<>(colors);
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getPosition() {
            return position;
        }

        public List<YMKPrimitiveData.MakeupColor> getColors() {
            return colors;
        }
    }

    private final List<EyeShadowColorItem> colorItems;

    public EyeShadowEffectData(List<EyeShadowColorItem> colorItems) {
        this.colorItems = new ArrayList<>(colorItems);
    }

    public List<EyeShadowColorItem> getColorItems() {
        return colorItems;
    }
}
