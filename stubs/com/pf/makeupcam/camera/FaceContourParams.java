// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

/** The live face contour settings: a highlight item, a contour item and an intensity. */
public class FaceContourParams {

    /** One item: pattern, palette, colours, which colours are first and second, and the shimmer values. */
    public static class ColorItem {

        private final String patternId;
        private final String paletteId;
        private final List<YMKPrimitiveData.Color> colors;
        private final int primaryColorIndex;
        private final int secondaryColorIndex;

        public ColorItem(String patternId, String paletteId, List<YMKPrimitiveData.Color> colors, int primaryColorIndex,
                int secondaryColorIndex) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.colors = colors;
            this.primaryColorIndex = primaryColorIndex;
            this.secondaryColorIndex = secondaryColorIndex;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public List<YMKPrimitiveData.Color> getColors() {
            return colors;
        }

        public int getPrimaryColorIndex() {
            return primaryColorIndex;
        }

        public int getSecondaryColorIndex() {
            return secondaryColorIndex;
        }

        /** The first colour's value, or DEFAULT_COLOR. */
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
            return 0;
        }

        public int getShimmerDensity() {
            return 0;
        }
    }

    private final ColorItem highlight;
    private final ColorItem contour;
    private final int intensity;

    public FaceContourParams(ColorItem highlight, ColorItem contour, int intensity) {
        this.highlight = highlight;
        this.contour = contour;
        this.intensity = intensity;
    }

    public ColorItem getHighlight() {
        return highlight;
    }

    public ColorItem getContour() {
        return contour;
    }

    public int getIntensity() {
        return intensity;
    }
}
