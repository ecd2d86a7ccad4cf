// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/** The face contour settings of the live makeup: a highlight item, a contour item and an intensity. */
public class MakeupCamParams extends LiveMakeupParams {

    /** One coloured item: pattern, palette, colours, sub type, position in the palette and chosen colour. */
    public static class ColorItem {

        private final String patternGuid;
        private final String paletteGuid;
        private List<YMKPrimitiveData.ColorInfo> colors;
        private final ItemSubType subType;
        private final int position;
        private final int colorIndex;
        private final boolean blenderEnabled;

        public ColorItem(String patternGuid, String paletteGuid, List<? extends YMKPrimitiveData.Color> colors, ItemSubType subType,
                int position, int colorIndex, boolean blenderEnabled) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            setColors(colors);
            this.subType = subType;
            this.position = position;
            this.colorIndex = colorIndex;
            this.blenderEnabled = blenderEnabled;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPatternId() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getPaletteId() {
            return paletteGuid;
        }

        public String getId() {
            return paletteGuid;
        }

        /** The colours, as the list type the caller wants (every element is a ColorInfo, so each colour type fits). */
        @SuppressWarnings("unchecked")
        public <T extends YMKPrimitiveData.Color> List<T> getColors() {
            return (List<T>) (List<?>) colors;
        }

        public void setColors(List<? extends YMKPrimitiveData.Color> colors) {
            List<YMKPrimitiveData.ColorInfo> infos = new ArrayList<>();
            for (YMKPrimitiveData.Color color : colors) {
                infos.add(color instanceof YMKPrimitiveData.ColorInfo ? (YMKPrimitiveData.ColorInfo) color : new YMKPrimitiveData.ColorInfo(color));
            }
            this.colors = infos;
        }

        public ItemSubType getSubType() {
            return subType;
        }

        public int getPosition() {
            return position;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        /** The id of the chosen shade: its index in the palette. */
        public int getShadeId() {
            return colorIndex;
        }

        public boolean isBlenderEnabled() {
            return blenderEnabled;
        }
    }

    public static class Builder {

        private ColorItem highlight;
        private ColorItem contour;
        private int intensity = 50;

        public Builder setHighlight(ColorItem highlight) {
            this.highlight = highlight;
            return this;
        }

        public Builder setContour(ColorItem contour) {
            this.contour = contour;
            return this;
        }

        public Builder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public MakeupCamParams build() {
            return new MakeupCamParams(highlight, contour, intensity);
        }
    }

    MakeupCamParams(ColorItem highlight, ColorItem contour, int intensity) {
        super(highlight, contour, intensity);
    }

    public ColorItem getHighlight() {
        return getHighlightSetting();
    }

    public ColorItem getContour() {
        return getContourSetting();
    }
}
