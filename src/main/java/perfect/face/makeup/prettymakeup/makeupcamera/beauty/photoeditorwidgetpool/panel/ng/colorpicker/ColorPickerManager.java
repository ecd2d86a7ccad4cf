package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Colors picked with the color picker, kept per palette and pattern (and custom id) for the
 * running process. A working state becomes the palette's committed state once applied; the
 * committed state is what is restored or persisted later.
 */
public final class ColorPickerManager {
    /**
     * One instance for the process; the states live only in memory and are lost when the process
     * ends.
     */
    private static final ColorPickerManager INSTANCE = new ColorPickerManager();

    /**
     * Working states in the order they were put, so the last one of a palette is its latest.
     */
    private final Map<Key, ColorPickerState> states = new LinkedHashMap<>();
    /**
     * Keyed by palette only: each palette has at most one committed state, and a later commit of
     * any pattern replaces it.
     */
    private final Map<String, ColorPickerState> committedStates = new LinkedHashMap<>();

    private ColorPickerManager() {
    }

    public static ColorPickerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void putState(final ColorPickerState state) {
        final Key key = new Key(state.getPaletteGuid(), state.getPatternGuid(), state.getCustomId());
        // Re-putting moves the state to the end: it becomes the palette's latest.
        states.remove(key);
        states.put(key, state);
    }

    /**
     * Puts the state under the given palette and pattern, whatever those of the state are.
     */
    public void putState(final String paletteGuid, final String patternGuid, final ColorPickerState state) {
        // This overload is not synchronized; the lock is taken by the putState it delegates to.
        putState(state.toBuilder().setPaletteGuid(paletteGuid).setPatternGuid(patternGuid).build());
    }

    public synchronized boolean hasState(final String paletteGuid, final String patternGuid) {
        // The nested synchronized call is fine because Java monitors are reentrant.
        return getState(paletteGuid, patternGuid) != null;
    }

    public synchronized boolean hasState(final String paletteGuid, final String patternGuid, final String customId) {
        return states.containsKey(new Key(paletteGuid, patternGuid, customId));
    }

    /**
     * The latest state put for the palette, whatever its pattern, or null.
     */
    public synchronized ColorPickerState getState(final String paletteGuid) {
        // The whole map is scanned and the last match in put order wins, so the cost grows with
        // the number of states.
        ColorPickerState latest = null;
        for (final ColorPickerState state : states.values()) {
            if (Objects.equal(state.getPaletteGuid(), paletteGuid)) {
                latest = state;
            }
        }
        return latest;
    }

    /**
     * The latest state put for the palette and pattern, whatever its custom id, or null.
     */
    public synchronized ColorPickerState getState(final String paletteGuid, final String patternGuid) {
        ColorPickerState latest = null;
        for (final ColorPickerState state : states.values()) {
            if (Objects.equal(state.getPaletteGuid(), paletteGuid) && Objects.equal(state.getPatternGuid(), patternGuid)) {
                latest = state;
            }
        }
        return latest;
    }

    /**
     * The list is in put order, oldest first, and later changes to the map do not alter it.
     */
    public synchronized List<ColorPickerState> getStates(final String paletteGuid) {
        final List<ColorPickerState> result = new ArrayList<>();
        for (final ColorPickerState state : states.values()) {
            if (Objects.equal(state.getPaletteGuid(), paletteGuid)) {
                result.add(state);
            }
        }
        return result;
    }

    /**
     * The working states of the palette that carry the custom id.
     */
    public synchronized List<ColorPickerState> getStates(final String paletteGuid, final String customId) {
        // A null custom id matches states stored with "", because the builder and Key store a null
        // custom id as "".
        final String id = customId != null ? customId : "";
        final List<ColorPickerState> result = new ArrayList<>();
        for (final ColorPickerState state : states.values()) {
            if (Objects.equal(state.getPaletteGuid(), paletteGuid) && id.equals(state.getCustomId())) {
                result.add(state);
            }
        }
        return result;
    }

    /**
     * The picked colors of the palette and pattern, empty when none were picked.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends YMKPrimitiveData.Color> List<T> getColors(final String paletteGuid, final String patternGuid) {
        final ColorPickerState state = getState(paletteGuid, patternGuid);
        // The cast is unchecked: T must be the kind of color that was stored. The empty list is
        // immutable.
        return state != null ? (List<T>) state.getColors() : Collections.<T>emptyList();
    }

    /**
     * The picked colors of one sub palette: with several sub palettes the colors hold one color
     * per sub palette, in order.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends YMKPrimitiveData.Color> List<T> getColors(final String paletteGuid, final String patternGuid, final int subPaletteIndex) {
        final ColorPickerState state = getState(paletteGuid, patternGuid);
        if (state == null) {
            return Collections.emptyList();
        }
        // A state picked for this very sub palette returns its whole list. Otherwise the index
        // picks one color: with colors [a, b, c] and index 1 the result is [b]; index 3 or -2
        // gives an empty list.
        if (state.getSubPaletteIndex() == subPaletteIndex) {
            return (List<T>) state.getColors();
        }
        if (subPaletteIndex >= 0 && subPaletteIndex < state.getColors().size()) {
            return (List<T>) ImmutableList.of(state.getColors().get(subPaletteIndex));
        }
        return Collections.emptyList();
    }

    /**
     * The picked colors of the palette and pattern under the custom id (a sub palette), empty
     * when none were picked.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends YMKPrimitiveData.Color> List<T> getColors(final String paletteGuid, final String patternGuid, final String customId) {
        // This is an exact key lookup: unlike the two-argument overload, there is no fallback to
        // other custom ids.
        final ColorPickerState state = states.get(new Key(paletteGuid, patternGuid, customId));
        return state != null ? (List<T>) state.getColors() : Collections.<T>emptyList();
    }

    /**
     * Same as {@link #hasState(String, String, String)}.
     */
    public boolean hasEntry(final String paletteGuid, final String patternGuid, final String customId) {
        return hasState(paletteGuid, patternGuid, customId);
    }

    /**
     * Same as {@link #getPendingState(String, String)}.
     */
    public ColorPickerState findEntry(final String paletteGuid, final String customId) {
        return getPendingState(paletteGuid, customId);
    }

    /**
     * Makes the working state of the palette and pattern the palette's committed state.
     */
    public synchronized void commitState(final String paletteGuid, final String patternGuid) {
        final ColorPickerState state = getState(paletteGuid, patternGuid);
        if (state != null) {
            // The committed and working maps share the same state object. This is possible because
            // a state has no setters.
            committedStates.put(paletteGuid, state);
        }
    }

    public synchronized void commitState(final String paletteGuid, final String patternGuid, final String customId) {
        final ColorPickerState state = states.get(new Key(paletteGuid, patternGuid, customId));
        if (state != null) {
            committedStates.put(paletteGuid, state);
        } else {
            // When nothing was put under this exact custom id, the latest state of the pattern
            // under any custom id is committed.
            commitState(paletteGuid, patternGuid);
        }
    }

    public synchronized ColorPickerState getCommittedState(final String paletteGuid) {
        return committedStates.get(paletteGuid);
    }

    /**
     * Drops every working state of the palette; the committed state stays.
     */
    public synchronized void clearStates(final String paletteGuid) {
        final Iterator<ColorPickerState> it = states.values().iterator();
        while (it.hasNext()) {
            if (Objects.equal(it.next().getPaletteGuid(), paletteGuid)) {
                // Removing through the iterator is what allows deleting while iterating;
                // map.remove here would throw ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /**
     * Drops every state, working and committed, of every palette.
     */
    public synchronized void clearStates() {
        // Unlike the one-palette overload, this also drops the committed states.
        states.clear();
        committedStates.clear();
    }

    /**
     * Drops the working states of the palette that carry the custom id.
     */
    public synchronized void clearStates(final String paletteGuid, final String customId) {
        final Iterator<ColorPickerState> it = states.values().iterator();
        while (it.hasNext()) {
            final ColorPickerState state = it.next();
            if (Objects.equal(state.getPaletteGuid(), paletteGuid) && Objects.equal(state.getCustomId(), customId != null ? customId : "")) {
                it.remove();
            }
        }
    }

    /**
     * The latest working state of the palette that carries the custom id, or null.
     */
    public synchronized ColorPickerState getPendingState(final String paletteGuid, final String customId) {
        final String id = customId != null ? customId : "";
        ColorPickerState latest = null;
        for (final ColorPickerState state : states.values()) {
            if (Objects.equal(state.getPaletteGuid(), paletteGuid) && id.equals(state.getCustomId())) {
                latest = state;
            }
        }
        return latest;
    }

    /**
     * Drops the palette's committed state when it was committed for that pattern.
     */
    public synchronized void removeBackup(final String paletteGuid, final String patternGuid) {
        final ColorPickerState committed = committedStates.get(paletteGuid);
        // A committed state that belongs to another pattern of the palette is kept.
        if (committed != null && Objects.equal(committed.getPatternGuid(), patternGuid)) {
            committedStates.remove(paletteGuid);
        }
    }

    private static final class Key {
        final String paletteGuid;
        final String patternGuid;
        final String customId;

        Key(final String paletteGuid, final String patternGuid, final String customId) {
            this.paletteGuid = paletteGuid;
            this.patternGuid = patternGuid;
            // With null stored as "", a null custom id and "" are the same key. Palette and
            // pattern are not normalized, so null and "" stay different keys.
            this.customId = customId != null ? customId : "";
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            final Key other = (Key) o;
            return Objects.equal(paletteGuid, other.paletteGuid)
                    && Objects.equal(patternGuid, other.patternGuid)
                    && Objects.equal(customId, other.customId);
        }

        @Override
        public int hashCode() {
            // The hash uses the same three fields as equals, as HashMap lookups require.
            return Objects.hashCode(paletteGuid, patternGuid, customId);
        }
    }

    /**
     * The colors picked for one palette and pattern of a feature.
     */
    public static final class ColorPickerState {
        private final BeautyMode beautyMode;
        private final String paletteGuid;
        private final String patternGuid;
        private final String customId;
        private final int subPaletteIndex;
        private final List<YMKPrimitiveData.MakeupColor> colors;
        /** The brow mask the colours were picked with (eyebrows); null for other features. */
        private final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData maskData;
        /** The palette type key the colours belong to; empty when not given. */
        private final String paletteType;

        private ColorPickerState(final Builder builder) {
            maskData = builder.maskData;
            paletteType = builder.paletteType;
            beautyMode = builder.beautyMode;
            paletteGuid = builder.paletteGuid;
            patternGuid = builder.patternGuid;
            customId = builder.customId;
            subPaletteIndex = builder.subPaletteIndex;
            colors = builder.colors;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getCustomId() {
            return customId;
        }

        public int getSubPaletteIndex() {
            return subPaletteIndex;
        }

        /** The picked colors, as the kind of color the caller reads them as. */
        @SuppressWarnings("unchecked")
        public <T extends YMKPrimitiveData.MakeupColor> List<T> getColors() {
            // The cast is unchecked: reading the list as the wrong subtype fails with
            // ClassCastException when an element is read.
            return (List<T>) colors;
        }

        public perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getMaskData() {
            return maskData;
        }

        public String getPaletteType() {
            return paletteType;
        }

        /** The guid of the SKU of a state keyed by SKU, which sits in the palette slot of the key. */
        public String getSkuGuid() {
            // This returns the palette slot as is; it makes sense only for states put through
            // setSkuGuid.
            return paletteGuid;
        }

        /** The mask (eyebrow shape) data kept with the state: {@link #getMaskData()}. */
        public perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getCachedData() {
            return getMaskData();
        }

        /** The lipstick record (type, shimmer, texture) kept with the state: {@link #getMaskData()}. */
        public perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getLipstickData() {
            return getMaskData();
        }

        public Builder toBuilder() {
            // Since colors is a List<MakeupColor>, this uses the List overload of setColors.
            return new Builder()
                    .setBeautyMode(beautyMode)
                    .setPaletteGuid(paletteGuid)
                    .setPatternGuid(patternGuid)
                    .setCustomId(customId)
                    .setSubPaletteIndex(subPaletteIndex)
                    .setColors(colors)
                    .setMaskData(maskData)
                    .setPaletteType(paletteType);
        }

        public static final class Builder {
            private BeautyMode beautyMode;
            /**
             * setPaletteGuid and setPatternGuid store null as given, unlike setCustomId and
             * setPaletteType, which store "".
             */
            private String paletteGuid = "";
            private String patternGuid = "";
            private String customId = "";
            /**
             * -1 means the whole palette, not one sub palette.
             */
            private int subPaletteIndex = -1;
            private List<YMKPrimitiveData.MakeupColor> colors = Collections.emptyList();
            private perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData maskData;
            private String paletteType = "";

            public Builder setMaskData(final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData maskData) {
                this.maskData = maskData;
                return this;
            }

            /** Keeps the lipstick record (type, shimmer, texture) with the state: {@link #setMaskData}. */
            public Builder setLipstickData(final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData lipstickData) {
                return setMaskData(lipstickData);
            }

            /** Keeps the mask (eyebrow shape) data with the state: {@link #setMaskData}. */
            public Builder setCachedData(final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData cachedData) {
                return setMaskData(cachedData);
            }

            public Builder setPaletteType(final String paletteType) {
                this.paletteType = paletteType != null ? paletteType : "";
                return this;
            }

            public Builder setBeautyMode(final BeautyMode beautyMode) {
                this.beautyMode = beautyMode;
                return this;
            }

            public Builder setPaletteGuid(final String paletteGuid) {
                this.paletteGuid = paletteGuid;
                return this;
            }

            public Builder setPatternGuid(final String patternGuid) {
                this.patternGuid = patternGuid;
                return this;
            }

            public Builder setCustomId(final String customId) {
                this.customId = customId != null ? customId : "";
                return this;
            }

            /**
             * Features keyed by SKU rather than palette store the SKU guid in the palette slot of
             * the key.
             */
            public Builder setSkuGuid(final String skuGuid) {
                return setPaletteGuid(skuGuid);
            }

            /**
             * A sub-palette's states are kept apart from the whole palette's by the custom id.
             */
            public Builder setSubPalette(final String subPalette) {
                return setCustomId(subPalette);
            }

            /**
             * Same as {@link #setSubPalette(String)}.
             */
            public Builder setSubPaletteGuid(final String subPaletteGuid) {
                return setSubPalette(subPaletteGuid);
            }

            public Builder setSubPaletteIndex(final int subPaletteIndex) {
                this.subPaletteIndex = subPaletteIndex;
                return this;
            }

            /**
             * The sub palette as a colour SKU names it ("0, 2": the colours it uses): its first
             * colour's index; -1 (the whole palette) when it names none.
             */
            public Builder setSubPaletteIndex(final String subPalette) {
                if (subPalette != null) {
                    // The first non-blank entry wins: "0, 2" gives 0 and " , 3" gives 3. An empty
                    // string or null gives -1. A non-numeric entry throws NumberFormatException.
                    for (final String index : subPalette.split(",")) {
                        if (!index.trim().isEmpty()) {
                            return setSubPaletteIndex(Integer.parseInt(index.trim()));
                        }
                    }
                }
                return setSubPaletteIndex(-1);
            }

            /**
             * Overload choice is by static type: a List of MakeupColor comes here, while other
             * Color lists go to the Iterable overload. ImmutableList.copyOf throws on null
             * elements.
             */
            public Builder setColors(final List<? extends YMKPrimitiveData.MakeupColor> colors) {
                this.colors = colors != null ? ImmutableList.copyOf(colors) : Collections.<YMKPrimitiveData.MakeupColor>emptyList();
                return this;
            }

            /**
             * Plain colours are stored as makeup colours with the same values.
             */
            public Builder setColors(final Iterable<? extends YMKPrimitiveData.Color> colors) {
                final ImmutableList.Builder<YMKPrimitiveData.MakeupColor> makeupColors = ImmutableList.builder();
                if (colors != null) {
                    for (YMKPrimitiveData.Color color : colors) {
                        // A MakeupColor is kept as the same object; any other Color is wrapped in
                        // a new MakeupColor.
                        makeupColors.add(color instanceof YMKPrimitiveData.MakeupColor
                                ? (YMKPrimitiveData.MakeupColor) color
                                : new YMKPrimitiveData.MakeupColor(color));
                    }
                }
                this.colors = makeupColors.build();
                return this;
            }

            /** Same as {@link #setBeautyMode(BeautyMode)}. */
            public Builder setMode(final BeautyMode beautyMode) {
                return setBeautyMode(beautyMode);
            }

            /** The material a hair dye state is kept for is its pattern; {@link #setPatternGuid(String)}. */
            public Builder setMaterialId(final String materialId) {
                return setPatternGuid(materialId);
            }

            public ColorPickerState build() {
                return new ColorPickerState(this);
            }
        }

        /** Builds a state step by step; the same as {@link Builder}. */
        public static final class ColorPickerStateBuilder {
            /**
             * Only four fields can be set here, so the custom id stays "", the sub palette index
             * stays -1 and there is no mask data.
             */
            private final Builder builder = new Builder();

            public ColorPickerStateBuilder setBeautyMode(final BeautyMode beautyMode) {
                builder.setBeautyMode(beautyMode);
                return this;
            }

            public ColorPickerStateBuilder setPaletteGuid(final String paletteGuid) {
                builder.setPaletteGuid(paletteGuid);
                return this;
            }

            public ColorPickerStateBuilder setPatternGuid(final String patternGuid) {
                builder.setPatternGuid(patternGuid);
                return this;
            }

            public ColorPickerStateBuilder setColors(final Iterable<? extends YMKPrimitiveData.Color> colors) {
                builder.setColors(colors);
                return this;
            }

            public ColorPickerState build() {
                return builder.build();
            }
        }
    }
}
