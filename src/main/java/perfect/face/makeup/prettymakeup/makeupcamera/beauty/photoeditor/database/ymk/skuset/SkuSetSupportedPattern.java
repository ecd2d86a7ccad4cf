package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One hair pattern that a SKU set supports, with its metadata: thumbnail, ombre range and line
 * offset, and the color references (a JSON array) that tie each color of the pattern to a palette
 * color with its intensities.
 */
public final class SkuSetSupportedPattern {

    /**
     * These are the keys of the metadata map. PatternMetadata reads each one, and a key absent
     * from the map reads as "".
     */
    public enum MetadataKeys {
        THUMBNAIL, OMBRE_RANGE, OMBRE_LINE_OFFSET, COLOR_REFERENCES
    }

    /**
     * The keys of one color reference; their names are the JSON keys.
     */
    public enum ColorReferenceKeys {
        palette_guid, palette_color_index, color_intensity, shine_intensity
    }

    /**
     * One color reference as the JSON array holds it.
     */
    public static final class ColorReference {
        @SerializedName("palette_guid")
        public final String paletteGuid;
        @SerializedName("palette_color_index")
        public final int paletteColorIndex;
        @SerializedName("color_intensity")
        public final int colorIntensity;
        @SerializedName("shine_intensity")
        public final int shineIntensity;

        /** Used by Gson. */
        ColorReference() {
            // Gson runs this and then sets by reflection only the fields whose keys the JSON
            // holds. A key the JSON lacks keeps "" or 0.
            this.paletteGuid = "";
            this.paletteColorIndex = 0;
            this.colorIntensity = 0;
            this.shineIntensity = 0;
        }
    }

    /**
     * The metadata values read out, "" for those that are missing.
     */
    public static final class PatternMetadata {
        public final String THUMBNAIL;
        public final String OMBRE_RANGE;
        public final String OMBRE_LINE_OFFSET;
        public final String COLOR_REFERENCES;

        PatternMetadata(Map<MetadataKeys, String> metadata) {
            THUMBNAIL = valueOf(metadata, MetadataKeys.THUMBNAIL);
            OMBRE_RANGE = valueOf(metadata, MetadataKeys.OMBRE_RANGE);
            OMBRE_LINE_OFFSET = valueOf(metadata, MetadataKeys.OMBRE_LINE_OFFSET);
            COLOR_REFERENCES = valueOf(metadata, MetadataKeys.COLOR_REFERENCES);
        }

        private static String valueOf(Map<MetadataKeys, String> metadata, MetadataKeys key) {
            String value = metadata.get(key);
            return value == null ? "" : value;
        }
    }

    private static final Gson GSON = new Gson();

    private final String skuSetGuid;
    private final String guid;
    private final Map<MetadataKeys, String> metadata;

    private SkuSetSupportedPattern(Builder builder) {
        this.skuSetGuid = builder.skuSetGuid;
        this.guid = builder.guid;
        // The builder's map is always an EnumMap, so this copy works even when it is empty. The
        // copy keeps the pattern fixed when the builder changes later, and the wrapper stops
        // callers of getMetadata from changing it.
        this.metadata = Collections.unmodifiableMap(new EnumMap<>(builder.metadata));
    }

    public String getSkuSetGuid() {
        return skuSetGuid;
    }

    /**
     * The GUID of the pattern.
     */
    public String getGuid() {
        return guid;
    }

    /** Same as {@link #getGuid()}. */
    public String getPatternGuid() {
        return guid;
    }

    public Map<MetadataKeys, String> getMetadata() {
        return metadata;
    }

    public PatternMetadata getParsedMetadata() {
        // Builds a new snapshot on each call. Missing keys come back as "", never null.
        return new PatternMetadata(metadata);
    }

    /**
     * The color references parsed from the metadata; empty when there are none.
     */
    public List<ColorReference> getColorReferences() {
        String json = metadata.get(MetadataKeys.COLOR_REFERENCES);
        if (json == null || json.isEmpty()) {
            return Collections.emptyList();
        }
        // The anonymous TypeToken keeps the element type, so the list holds ColorReference objects
        // rather than maps. Malformed JSON throws Gson's JsonSyntaxException to the caller.
        List<ColorReference> references = GSON.fromJson(json, new TypeToken<ArrayList<ColorReference>>() {}.getType());
        // Gson gives null for the JSON literal null. The empty cases return an immutable list,
        // while a parsed result is a new ArrayList the caller may change.
        return references == null ? Collections.<ColorReference>emptyList() : references;
    }

    public static final class Builder {
        private final String skuSetGuid;
        private String guid = "";
        private final Map<MetadataKeys, String> metadata = new EnumMap<>(MetadataKeys.class);

        public Builder(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
        }

        /**
         * Starts from a copy of the given pattern.
         */
        public Builder(SkuSetSupportedPattern pattern) {
            this.skuSetGuid = pattern.skuSetGuid;
            this.guid = pattern.guid;
            // Starts from the pattern's entries. setMetadata replaces them all rather than
            // merging.
            this.metadata.putAll(pattern.metadata);
        }

        public Builder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder setMetadata(Map<MetadataKeys, String> metadata) {
            // Clears first, so keys missing from the new map do not survive from before. A null
            // map throws after the clear, which leaves the builder's metadata empty.
            this.metadata.clear();
            this.metadata.putAll(metadata);
            return this;
        }

        public SkuSetSupportedPattern build() {
            return new SkuSetSupportedPattern(this);
        }
    }
}
