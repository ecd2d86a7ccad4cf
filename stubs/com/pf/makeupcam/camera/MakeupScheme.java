// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import java.util.ArrayList;
import java.util.List;

/** A hair colour scheme: the colours per pattern, the ombre values and whether the two colours are swapped. */
public class MakeupScheme {

    /** The colours of one pattern. */
    public static class Colors {

        public final String patternGuid;
        public final List<?> skuIds;
        public final List<?> colors;

        Colors(String patternGuid, List<?> skuIds, List<?> colors) {
            this.patternGuid = patternGuid;
            this.skuIds = skuIds;
            this.colors = colors;
        }
    }

    /** The same colours for each pattern. */
    public static List<Colors> createColors(List<String> patternGuids, List<?> colors) {
        List<Colors> result = new ArrayList<>();
        for (String guid : patternGuids) {
            result.add(new Colors(guid, new ArrayList<>(), new ArrayList<>(colors)));
        }
        return result;
    }

    /** Two-colour schemes: each pattern with its SKU ids and colours. */
    public static List<Colors> createTwoColors(List<String> patternGuids, List<?> skuIds, List<?> colors) {
        List<Colors> result = new ArrayList<>();
        for (String guid : patternGuids) {
            result.add(new Colors(guid, new ArrayList<>(skuIds), new ArrayList<>(colors)));
        }
        return result;
    }

    public static class Builder {

        private List<Colors> colors = new ArrayList<>();
        private float ombreRange = -1F;
        private float ombreLineOffset = -1F;
        private boolean colorSwapped;

        public Builder setColors(List<Colors> colors) {
            this.colors = new ArrayList<>(colors);
            return this;
        }

        public Builder setOmbreRange(float value) {
            ombreRange = value;
            return this;
        }

        public Builder setOmbreLineOffset(float value) {
            ombreLineOffset = value;
            return this;
        }

        public Builder setColorSwapped(boolean swapped) {
            colorSwapped = swapped;
            return this;
        }

        public MakeupScheme build() {
            return new MakeupScheme(this);
        }
    }

    private final List<Colors> colors;
    private final float ombreRange;
    private final float ombreLineOffset;
    private final boolean colorSwapped;

    MakeupScheme(Builder builder) {
        colors = builder.colors;
        ombreRange = builder.ombreRange;
        ombreLineOffset = builder.ombreLineOffset;
        colorSwapped = builder.colorSwapped;
    }
}
