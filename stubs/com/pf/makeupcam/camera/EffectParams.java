// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Effect parameters of the live makeup: named values (colour settings, ombre, shape values, intensity). */
public class EffectParams {

    private final Map<String, Object> values;

    EffectParams(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Map<String, Object> getValues() {
        return values;
    }

    private static EffectParams of(String key1, Object value1, String key2, Object value2) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(key1, value1);
        values.put(key2, value2);
        return new EffectParams(values);
    }

    /** Colour settings: the palettes (or SKUs) and their colours, one list per palette. */
    public static EffectParams createColorSettings(List<String> paletteGuids, List<?> colors) {
        return of("palettes", new ArrayList<>(paletteGuids), "colors", new ArrayList<>(colors));
    }

    public static EffectParams createCachedColorSettings(List<String> paletteGuids, Object cachedColor, Object ratios) {
        EffectParams params = of("palettes", new ArrayList<>(paletteGuids), "colors", cachedColor);
        Map<String, Object> values = new LinkedHashMap<>(params.values);
        values.put("ratios", ratios);
        return new EffectParams(values);
    }

    public static EffectParams create(List<String> paletteGuids, List<?> colors) {
        return createColorSettings(paletteGuids, colors);
    }

    public static EffectParams of(List<String> paletteGuids, List<?> colorItems) {
        return createColorSettings(paletteGuids, colorItems);
    }

    public static EffectParams ofColorIds(List<String> paletteGuids, List<?> colors, List<?> colorIds) {
        EffectParams params = createColorSettings(paletteGuids, colors);
        Map<String, Object> values = new LinkedHashMap<>(params.values);
        values.put("colorIds", new ArrayList<>(colorIds));
        return new EffectParams(values);
    }

    public static class Builder {

        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder set(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder setColorSettings(EffectParams settings) {
            values.putAll(settings.values);
            return this;
        }

        public Builder setPalette(EffectParams settings) {
            return setColorSettings(settings);
        }

        public Builder setParams(EffectParams settings) {
            return setColorSettings(settings);
        }

        public Builder setDyeParams(Object dyeParams) {
            return set("dyeParams", dyeParams);
        }

        public Builder setOmbreRange(float value) {
            return set("ombreRange", value);
        }

        public Builder setOmbreLineOffset(float value) {
            return set("ombreLineOffset", value);
        }

        /** Same as {@link #setOmbreLineOffset(float)}. */
        public Builder setLineOffset(float value) {
            return setOmbreLineOffset(value);
        }

        /** Same as {@link #setOmbreRange(float)}. */
        public Builder setRange(float value) {
            return setOmbreRange(value);
        }

        public Builder setIntensity(float value) {
            return set("intensity", value);
        }

        public Builder setSmoothness(float value) {
            return set("smoothness", value);
        }

        public Builder setEnabled(boolean enabled) {
            return set("enabled", enabled);
        }

        public Builder setArch(float value) {
            return set("arch", value);
        }

        public Builder setThickness(float value) {
            return set("thickness", value);
        }

        public Builder setHorizontal(float value) {
            return set("horizontal", value);
        }

        public Builder setVertical(float value) {
            return set("vertical", value);
        }

        public Builder setShapeIntensity(float value) {
            return set("shapeIntensity", value);
        }

        public Builder setGap(float value) {
            return set("gap", value);
        }

        public Builder setView(float value) {
            return set("view", value);
        }

        public EffectParams build() {
            return new EffectParams(values);
        }
    }
}
