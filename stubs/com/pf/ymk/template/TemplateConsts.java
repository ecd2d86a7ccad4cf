// Stand-in for the makeup engine's template data (not available here): only what this project calls.
package com.pf.ymk.template;

import com.google.common.collect.ImmutableSet;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TemplateConsts {

    /** Eyebrow patterns that are listed apart from the others (none here). */
    public static final Set<String> EYE_BROW_SPECIAL_GUIDS = ImmutableSet.of();

    /** The integer of a version string: "54900" is 54900, "38.0" is 38 (the part before the dot); -1 when unreadable. */
    public static int parseVersion(String version) {
        if (version == null) {
            return -1;
        }
        int dot = version.indexOf('.');
        try {
            return Integer.parseInt((dot >= 0 ? version.substring(0, dot) : version).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The category type of a template's type string (the lower-case type). */
    public static String toCategoryType(String type) {
        return type == null ? "" : type.toLowerCase(Locale.US);
    }

    /** Where a face contour pattern goes: highlight or contour, as bit flags. */
    public enum PatternPosition {
        HIGHLIGHT(1), CONTOUR(2);

        private final int value;

        PatternPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The position as the template queries take it: its flag value. */
        public int getIndex() {
            return value;
        }

        /** The flags of both positions. */
        public static int combine(PatternPosition first, PatternPosition second) {
            return first.value | second.value;
        }
    }

    /** Sets the colours' intensities from the list, starting at the colour at offset. */
    public static class ColorHelper {

        public static void applyIntensities(List<? extends YMKPrimitiveData.Color> colors, List<Integer> intensities, int offset) {
            for (int i = 0; i < intensities.size() && offset + i < colors.size(); i++) {
                colors.get(offset + i).setIntensity(intensities.get(i));
            }
        }

        /** Reorders the colours from offset on: the new i-th colour is the old order.get(i)-th. */
        public static <T extends YMKPrimitiveData.Color> void applyOrder(List<T> colors, List<Integer> order, int offset) {
            List<T> old = new ArrayList<>(colors);
            for (int i = 0; i < order.size() && offset + i < colors.size(); i++) {
                int from = offset + order.get(i);
                if (from >= 0 && from < old.size()) {
                    colors.set(offset + i, old.get(from));
                }
            }
        }
    }

    public static class ColorUtil {

        /** Keeps the colours at the indexes (from offset on), in that order. */
        public static <T extends YMKPrimitiveData.Color> void applyIndexes(List<T> colors, List<Integer> indexes, int offset) {
            ColorHelper.applyOrder(colors, indexes, offset);
            while (colors.size() > offset + indexes.size()) {
                colors.remove(colors.size() - 1);
            }
        }
    }

    public static class ColorUtils {

        /** Applies a palette's colour setting (its colours or intensities) from offset on. */
        public static void applyPaletteColors(List<? extends YMKPrimitiveData.Color> colors, Object setting, int offset) {
            IntensityUtils.applyIntensity(colors, setting, offset);
        }
    }

    public static class IntensityUtils {

        /** Applies an intensity (a number) or intensities (a list of numbers) from offset on; other values change nothing. */
        public static void applyIntensity(List<? extends YMKPrimitiveData.Color> colors, Object intensity, int offset) {
            if (intensity instanceof Number) {
                for (int i = offset; i < colors.size(); i++) {
                    colors.get(i).setIntensity(((Number) intensity).intValue());
                }
            } else if (intensity instanceof List) {
                List<?> list = (List<?>) intensity;
                for (int i = 0; i < list.size() && offset + i < colors.size(); i++) {
                    if (list.get(i) instanceof Number) {
                        colors.get(offset + i).setIntensity(((Number) list.get(i)).intValue());
                    }
                }
            }
        }
    }
}
