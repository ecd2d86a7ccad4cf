// Stand-in for the makeup engine's data model (not available here): only what this project calls.
package com.pf.ymk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The makeup data: colours, palettes, patterns, masks, looks and the enums they use. */
public class YMKPrimitiveData {

    /** The colour a palette shows when it has none (opaque black). */
    public static final int DEFAULT_COLOR = 0xFF000000;
    public static final int DEFAULT_PALETTE_COLOR = DEFAULT_COLOR;
    public static final int DEFAULT_COLOR_INDEX = 0;

    private static final String GLOSS_TEXTURE = "lipstick_gloss";
    private static final int MASK_SIZE = 128;

    /** The name of the gloss texture of lipsticks; the image path, cache key and mask id are the same name here. */
    public static String getGlossTextureName() {
        return GLOSS_TEXTURE;
    }

    public static String getGlossImagePath() {
        return GLOSS_TEXTURE;
    }

    public static String getGlossImageKey() {
        return GLOSS_TEXTURE;
    }

    public static String getGlossMaskId() {
        return GLOSS_TEXTURE;
    }

    public static String getGlossMaskPath() {
        return GLOSS_TEXTURE;
    }

    /** The side in pixels that lipstick mask thumbnails are drawn at. */
    public static int getMaskSize() {
        return MASK_SIZE;
    }

    /** Whether a lipstick (by its type name or id) has a gloss layer. */
    public static boolean hasGloss(String lipstick) {
        return LipstickType.fromName(lipstick) == LipstickType.GLOSS;
    }

    public static boolean isHolographic(String lipstick) {
        return LipstickType.fromName(lipstick) == LipstickType.HOLOGRAPHIC;
    }

    public static boolean isHolographicPattern(String pattern) {
        return isHolographic(pattern);
    }

    /** Whether a pattern's image takes the chosen colour (all but the holographic one). */
    public static boolean isTintablePattern(String pattern) {
        return !isHolographic(pattern);
    }

    /** Copies of the colours as ColorInfo, which is each of the colour types. */
    static List<ColorInfo> asColorInfos(List<? extends Color> colors) {
        List<ColorInfo> infos = new ArrayList<>();
        for (Color color : colors) {
            infos.add(color instanceof ColorInfo ? (ColorInfo) color : new ColorInfo(color));
        }
        return infos;
    }

    /** Where a piece of makeup data comes from. */
    public enum SourceType {
        DEFAULT, DOWNLOAD, CUSTOM, SKU, MAKEUP_PREMIUM, MAKEUP_COLLECTION
    }

    /** A colour with its intensities: ARGB value, intensity (0..100) and the shimmer and shine settings. */
    public static class Color {

        /** Extra properties of a colour, stored by name. */
        public enum Extra {
            NONE, SHIMMER, GLOSS;

            public static Extra fromString(String name) {
                for (Extra extra : values()) {
                    if (extra.name().equalsIgnoreCase(name)) {
                        return extra;
                    }
                }
                return NONE;
            }
        }

        private int color;
        private int intensity = 50;
        private int shineIntensity;
        private int colorIntensity;
        private int eyeShadowIntensity = -1;
        private boolean hasEyeShadowIntensity;
        private int secondLevel = -1;
        private Extra extra = Extra.NONE;
        private boolean shimmer;
        private String id = "";
        private String textureId = "";
        private String textureName = "";

        public Color(int color) {
            this.color = color;
        }

        /**
         * A colour with all its values: colour, intensity, texture id, eye shadow intensity and second level (-1 when
         * unset), shimmer, shine intensity, extra, colour intensity and texture name.
         */
        public Color(int color, int intensity, String textureId, int eyeShadowIntensity, int secondLevel, boolean shimmer,
                int shineIntensity, Extra extra, int colorIntensity, String textureName) {
            this(color);
            this.intensity = intensity;
            this.textureId = textureId != null ? textureId : "";
            this.eyeShadowIntensity = eyeShadowIntensity;
            this.hasEyeShadowIntensity = eyeShadowIntensity >= 0;
            this.secondLevel = secondLevel;
            this.shimmer = shimmer;
            this.shineIntensity = shineIntensity;
            this.extra = extra != null ? extra : Extra.NONE;
            this.colorIntensity = colorIntensity;
            this.textureName = textureName != null ? textureName : "";
        }

        /** A copy with another colour value. */
        public Color(Color other, int color) {
            this(other);
            this.color = color;
        }

        public Color(Color other) {
            this.color = other.color;
            this.intensity = other.intensity;
            this.shineIntensity = other.shineIntensity;
            this.colorIntensity = other.colorIntensity;
            this.eyeShadowIntensity = other.eyeShadowIntensity;
            this.hasEyeShadowIntensity = other.hasEyeShadowIntensity;
            this.secondLevel = other.secondLevel;
            this.extra = other.extra;
            this.shimmer = other.shimmer;
            this.id = other.id;
            this.textureId = other.textureId;
            this.textureName = other.textureName;
        }

        /** A copy of this colour drawn with another texture (pattern). */
        public Color withTextureId(String textureId) {
            final Color copy = new Color(this);
            copy.textureId = textureId != null ? textureId : "";
            return copy;
        }

        public int getColor() {
            return color;
        }

        /** The colour as six hex digits, RRGGBB in lower case (no alpha). */
        public String getColorCode() {
            return String.format(java.util.Locale.US, "%06x", color & 0xFFFFFF);
        }

        /** The ARGB value of the colour. */
        public int getColorInt() {
            return getColor();
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColorValue() {
            return color;
        }

        public void setColorValue(int color) {
            this.color = color;
        }

        public int getRed() {
            return (color >> 16) & 0xFF;
        }

        public int getGreen() {
            return (color >> 8) & 0xFF;
        }

        public int getBlue() {
            return color & 0xFF;
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        /** Same as {@link #getShineIntensity()}. */
        public int getShine() {
            return getShineIntensity();
        }

        /**
         * Whether the colour has a shine layer (a shine intensity above 0).
         */
        public boolean hasShine() {
            return shineIntensity > 0;
        }

        public void setShineIntensity(int shineIntensity) {
            this.shineIntensity = shineIntensity;
        }

        public void setColorIntensity(int colorIntensity) {
            this.colorIntensity = colorIntensity;
        }

        public int getEyeShadowIntensity() {
            return eyeShadowIntensity;
        }

        public void setEyeShadowIntensity(int eyeShadowIntensity) {
            this.eyeShadowIntensity = eyeShadowIntensity;
        }

        public void setHasEyeShadowIntensity(boolean has) {
            this.hasEyeShadowIntensity = has;
        }

        public boolean isShimmer() {
            return shimmer;
        }

        public boolean hasShimmer() {
            return shimmer;
        }

        public String getId() {
            return id;
        }

        public String getTextureId() {
            return textureId;
        }

        public String getTextureName() {
            return textureName;
        }

        public String getThumbnailId() {
            return textureId;
        }

        public String getThumbnailKey() {
            return textureName;
        }

        public String getThumbnailName() {
            return textureId;
        }

        public String getThumbnailType() {
            return textureName;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Color)) {
                return false;
            }
            Color other = (Color) o;
            return color == other.color && intensity == other.intensity && shineIntensity == other.shineIntensity;
        }

        @Override
        public int hashCode() {
            return color * 31 + intensity;
        }
    }

    /** A colour of a makeup palette: the colour and where it sits (palette, pattern, SKU, index). */
    public static class MakeupColor extends Color {

        private String paletteGuid = "";
        private String patternGuid = "";
        private String skuGuid = "";
        private int colorIndex;
        private int position;
        private int transparency;
        private int shimmerIntensity;
        private boolean shimmerEnabled;

        public MakeupColor(int color) {
            super(color);
        }

        public MakeupColor(Color other) {
            super(other);
            if (other instanceof MakeupColor) {
                MakeupColor m = (MakeupColor) other;
                paletteGuid = m.paletteGuid;
                patternGuid = m.patternGuid;
                skuGuid = m.skuGuid;
                colorIndex = m.colorIndex;
                position = m.position;
                transparency = m.transparency;
                shimmerIntensity = m.shimmerIntensity;
                shimmerEnabled = m.shimmerEnabled;
            }
        }

        public MakeupColor(Color other, int intensity) {
            this(other);
            setIntensity(intensity);
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getPosition() {
            return position;
        }

        public int getTransparency() {
            return transparency;
        }

        public int getShimmerIntensity() {
            return shimmerIntensity;
        }

        public void setShimmerIntensity(int shimmerIntensity) {
            this.shimmerIntensity = shimmerIntensity;
        }

        public boolean isShimmerEnabled() {
            return shimmerEnabled;
        }

        public void setShimmerEnabled(boolean shimmerEnabled) {
            this.shimmerEnabled = shimmerEnabled;
        }
    }

    /** A colour of a colour picker. */
    public static class ColorInfo extends MakeupColor {

        public ColorInfo(Color other) {
            super(other);
        }
    }

    /** A colour value with an intensity. */
    public static class ColorValue extends Color {

        public ColorValue(int color) {
            super(color);
        }

        public int getColorInt() {
            return getColor();
        }
    }

    /** The colours of a pattern and palette, as applied. */
    public static class ColorData {

        private final String patternGuid;
        private final String paletteGuid;
        private final List<Color> colors;
        private int intensity = 50;

        public ColorData(String patternGuid, String paletteGuid, List<? extends Color> colors) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = new ArrayList<>(colors);
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        /** The first colour's value, or DEFAULT_COLOR. */
        public int getColorValue() {
            return colors.isEmpty() ? DEFAULT_COLOR : colors.get(0).getColor();
        }

        public String getTextureName() {
            return colors.isEmpty() ? "" : colors.get(0).getTextureName();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ColorData)) {
                return false;
            }
            ColorData other = (ColorData) o;
            return patternGuid.equals(other.patternGuid) && paletteGuid.equals(other.paletteGuid)
                    && colors.equals(other.colors) && intensity == other.intensity;
        }

        @Override
        public int hashCode() {
            return paletteGuid.hashCode() * 31 + intensity;
        }
    }

    /** An item of a colour panel: its id, colours and intensities. */
    public static class ColorItem {

        private final String id;
        private final List<Color> colors;
        private int intensity;
        private int shineIntensity;

        public ColorItem(String id, List<? extends Color> colors) {
            this.id = id;
            this.colors = new ArrayList<>(colors);
        }

        public int getColor() {
            return colors.isEmpty() ? DEFAULT_COLOR : colors.get(0).getColor();
        }

        /** Whether the item shows more than one colour. */
        public boolean isGradient() {
            return colors.size() > 1;
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        public void setShineIntensity(int shineIntensity) {
            this.shineIntensity = shineIntensity;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ColorItem && id.equals(((ColorItem) o).id) && colors.equals(((ColorItem) o).colors);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /** A colour of a wig. */
    public static class RgbColor extends Color {

        public RgbColor(int color) {
            super(color);
        }
    }

    /** The palette types. */
    public enum PaletteType {
        DEFAULT;

        public String getKey() {
            return name().toLowerCase(Locale.US);
        }
    }

    /** A palette: an id, its colours and which of them a sub palette takes. */
    public static class Palette implements ColorPattern {

        public static final Palette NONE = new Palette("");
        public static final Palette NULL = NONE;
        public static final Palette EMPTY = NONE;
        public static final Palette DEFAULT = new Palette("default");
        public static final Palette ORIGINAL = new Palette("original");

        private final String guid;
        private String name = "";
        private String skuGuid = "";
        private String itemGuid = "";
        private String thumbnail = "";
        private String subPaletteGuid = "";
        private String subPatternId = "";
        private SourceType sourceType = SourceType.DEFAULT;
        private List<ColorInfo> colors = new ArrayList<>();
        private List<Integer> intensities = new ArrayList<>();
        private List<Integer> colorIndices = new ArrayList<>();
        private List<Integer> subPaletteIndices = new ArrayList<>();
        private List<Integer> subPatternIndices = new ArrayList<>();
        private int selectedIndex = -1;
        private float ombreRange = -1F;
        private float ombreLineOffset = -1F;

        public Palette(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }

        public String getId() {
            return guid;
        }

        public String getPaletteGuid() {
            return guid;
        }

        public String getPaletteId() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getItemGuid() {
            return itemGuid;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getPath() {
            return thumbnail;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        /**
         * The colours, as the list type the caller wants: every element is a ColorInfo (the most derived colour
         * type), so it serves as Color, MakeupColor or ColorInfo.
         */
        @SuppressWarnings("unchecked")
        public <T extends Color> List<T> getColors() {
            return (List<T>) (List<?>) colors;
        }

        public void setColors(List<? extends Color> colors) {
            this.colors = asColorInfos(colors);
        }

        public int getColorCount() {
            return colors.size();
        }

        /** The first colour's value, or DEFAULT_COLOR. */
        public int getColor() {
            return colors.isEmpty() ? DEFAULT_COLOR : colors.get(0).getColor();
        }

        public float getIntensity() {
            return colors.isEmpty() ? 0F : colors.get(0).getIntensity();
        }

        public float getSize() {
            return colors.size();
        }

        public List<Integer> getIntensities() {
            return intensities;
        }

        public void setIntensities(List<Integer> intensities) {
            this.intensities = new ArrayList<>(intensities);
        }

        public List<Integer> getColorIndices() {
            return colorIndices;
        }

        public void setColorIndices(List<Integer> indices) {
            this.colorIndices = new ArrayList<>(indices);
        }

        public void setColorIndexes(List<Integer> indices) {
            setColorIndices(indices);
        }

        public String getSubPaletteGuid() {
            return subPaletteGuid;
        }

        public List<Integer> getSubPaletteIndices() {
            return subPaletteIndices;
        }

        public void setSubPaletteIndices(List<Integer> indices) {
            this.subPaletteIndices = new ArrayList<>(indices);
        }

        public int getSubPaletteIndex() {
            return subPaletteIndices.isEmpty() ? 0 : subPaletteIndices.get(0);
        }

        public String getSubPatternId() {
            return subPatternId;
        }

        public List<Integer> getSubPatternIndices() {
            return subPatternIndices;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public boolean isMascara() {
            return false;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }
    }

    /** Which images a pattern has (2D, 3D or both). */
    public enum TextureSupportedMode {
        ALL, TWO_D, THREE_D;

        /** Whether the live camera can show it (it draws 2D patterns). */
        public boolean isLive() {
            return this != THREE_D;
        }
    }

    public enum HiddenInRoom {
        NO, YES
    }

    public enum WigColoringMode {
        NONE
    }

    public enum WigModelMode {
        NONE, COLORED
    }

    public enum FaceArtLayer2 {
        NO
    }

    public enum HairDyePatternType {
        NONE
    }

    public enum FoundationIntensityMode {
        NORMAL,
        /** The template raises the foundation intensity above the normal range. */
        ENHANCED;

        public boolean isEnhanced() {
            return this == ENHANCED;
        }
    }

    /** Whether live makeup is drawn. */
    public enum MakeupMode {
        NONE, LIVE
    }

    /**
     * The eyebrow modes, each with the default values of the eyebrow sliders: geometry values are 0 (unchanged),
     * colour and intensities 50.
     */
    public enum EyebrowMode {
        NONE(0), ORIGINAL(50), ART_DESIGN(50);

        private final int level;

        EyebrowMode(int level) {
            this.level = level;
        }

        /** Whether a 3D eyebrow is drawn in this mode (any mode but NONE). */
        public boolean isEnabled() {
            return this != NONE;
        }

        public int getModeId() {
            return ordinal();
        }

        public int getColor() {
            return level;
        }

        public int getColorIntensity() {
            return level;
        }

        public int getIntensity() {
            return level;
        }

        public int getShapeIntensity() {
            return level;
        }

        public int getDefaultColor() {
            return level;
        }

        public int getDefault3dColor() {
            return level;
        }

        public int getShape() {
            return 0;
        }

        public int getDefaultShape() {
            return 0;
        }

        public int getDefault3dShape() {
            return 0;
        }

        public int getDefaultMaskValue() {
            return 0;
        }

        public int getThickness() {
            return 0;
        }

        public int getDefaultThickness() {
            return 0;
        }

        public int getArch() {
            return 0;
        }

        public int getDefaultArch() {
            return 0;
        }

        public int getDefaultLeftRight() {
            return 0;
        }

        public int getDefaultTopBottom() {
            return 0;
        }

        public int getWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }

        public int getLength() {
            return 0;
        }

        public int getTilt() {
            return 0;
        }

        public int getSpacing() {
            return 0;
        }

        public int getPosition() {
            return 0;
        }

        public int getHorizontal() {
            return 0;
        }

        public int getVertical() {
            return 0;
        }

        public int getGap() {
            return 0;
        }

        public int getView() {
            return 0;
        }
    }

    /** A pattern (the shape of a makeup item) and its settings. */
    public static class Pattern implements PatternItem {

        /** The kinds of patterns: ORIGINAL stands for the face's own features. */
        public enum PatternType {
            NORMAL, ORIGINAL
        }

        /** Whether a pattern is locked (needs a purchase); patterns are not locked here. */
        public static class LockInfo {

            private final boolean locked;

            public LockInfo(boolean locked) {
                this.locked = locked;
            }

            public boolean isLocked() {
                return locked;
            }
        }

        /** The names of a pattern; the default one is its label. */
        public static class Names {

            private final String defaultName;

            public Names(String defaultName) {
                this.defaultName = defaultName;
            }

            public String getDefault() {
                return defaultName;
            }
        }

        public static final Pattern NONE = new Pattern("");
        public static final Pattern NULL = NONE;
        public static final Pattern EMPTY = NONE;
        public static final Pattern DEFAULT = new Pattern("default");
        public static final Pattern ORIGINAL = new Pattern("original");
        public static final Pattern FROM_LOOK = new Pattern("from_look");

        private final String guid;
        private final float version;
        private final BeautyMode beautyMode;
        private final SourceType sourceType;
        private final boolean isNew;
        private final String path;
        private final String label;
        private final String thumbnail;
        private final Map<String, String> metadata;
        private final EyebrowMode eyebrowMode;
        private final String modeId;
        private final TextureSupportedMode supportMode;
        private final HiddenInRoom hiddenInRoom;
        private final boolean skuItem;
        private final WigColoringMode wigColoringMode;
        private final FaceArtLayer2 faceArtLayer2;
        private final WigModelMode wigModelMode;
        private final EyebrowMode eyebrow3dMode;
        private final HairDyePatternType hairDyePatternType;
        private final float ombreRange;
        private final float ombreLineOffset;
        private List<ColorInfo> colors = new ArrayList<>();

        Pattern(String guid) {
            this(guid, 1.0F, BeautyMode.UNDEFINED, SourceType.DEFAULT, false, "", "", "", null, EyebrowMode.NONE, "",
                    TextureSupportedMode.ALL, HiddenInRoom.NO, false, WigColoringMode.NONE, FaceArtLayer2.NO, WigModelMode.NONE,
                    EyebrowMode.NONE, HairDyePatternType.NONE, -1F, -1F);
        }

        public Pattern(String guid, float version, BeautyMode beautyMode, SourceType sourceType, boolean isNew, String path,
                String label, String thumbnail, Map<String, String> metadata, EyebrowMode eyebrowMode, String modeId,
                TextureSupportedMode supportMode, HiddenInRoom hiddenInRoom, boolean skuItem, WigColoringMode wigColoringMode,
                FaceArtLayer2 faceArtLayer2, WigModelMode wigModelMode, EyebrowMode eyebrow3dMode,
                HairDyePatternType hairDyePatternType, float ombreRange, float ombreLineOffset) {
            this.guid = guid;
            this.version = version;
            this.beautyMode = beautyMode;
            this.sourceType = sourceType;
            this.isNew = isNew;
            this.path = path;
            this.label = label != null ? label : "";
            this.thumbnail = thumbnail != null ? thumbnail : "";
            this.metadata = metadata != null ? new HashMap<>(metadata) : new HashMap<String, String>();
            this.eyebrowMode = eyebrowMode;
            this.modeId = modeId;
            this.supportMode = supportMode;
            this.hiddenInRoom = hiddenInRoom;
            this.skuItem = skuItem;
            this.wigColoringMode = wigColoringMode;
            this.faceArtLayer2 = faceArtLayer2;
            this.wigModelMode = wigModelMode;
            this.eyebrow3dMode = eyebrow3dMode;
            this.hairDyePatternType = hairDyePatternType;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
        }

        public String getGuid() {
            return guid;
        }

        public String getId() {
            return guid;
        }

        public String getPatternGuid() {
            return guid;
        }

        public String getPatternId() {
            return guid;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public boolean isNew() {
            return isNew;
        }

        public String getPath() {
            return path;
        }

        public String getLabel() {
            return label;
        }

        /** The guid of the SKU the pattern belongs to, as its metadata names it ("skuGuid"); "" for none. */
        public String getSkuGuid() {
            final String skuGuid = metadata.get("skuGuid");
            return skuGuid != null ? skuGuid : "";
        }

        /** The name of the pattern's sub type (e.g. "eyelashes" or "mascara"), as its metadata gives it ("subType"); "" for none. */
        public String getTypeName() {
            final String subType = metadata.get("subType");
            return subType != null ? subType : "";
        }

        /** What the pattern is shown as: its name (the label). */
        public Info getInfo() {
            return new Info(label);
        }

        /** What a pattern is shown as. */
        public static class Info {
            private final String name;

            public Info(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getThumbnailUrl() {
            return thumbnail;
        }

        public Map<String, String> getMetadataMap() {
            return Collections.unmodifiableMap(metadata);
        }

        /**
         * The pattern's profile: the lipstick style it lays the colours in (ombre with an ombre
         * range, upper/lower with two colours, else a single tone).
         */
        public Profile getProfile() {
            final LipstickStyle.Style style = ombreRange >= 0F ? LipstickStyle.Style.OMBRE
                    : colors.size() == 2 ? LipstickStyle.Style.UPPER_LOWER : LipstickStyle.Style.NONE;
            return new Profile(style);
        }

        /** What kind of pattern a pattern is. */
        public static class Profile {
            private final LipstickStyle.Style type;

            public Profile(LipstickStyle.Style type) {
                this.type = type;
            }

            public LipstickStyle.Style getType() {
                return type;
            }
        }

        /** The GUID of the colour the pattern comes in (its metadata's "colorGUID"); null when it names none. */
        public String getColorGuid() {
            return metadata.get("colorGUID");
        }

        /** What the user may change about the pattern once it is worn. */
        public PatternAttributes getPatternAttributes() {
            return new PatternAttributes(get3dInfo() != null && get3dInfo() != EyebrowMode.NONE);
        }

        /** What the user may change about a pattern: a 3D eyebrow's shape can be adjusted. */
        public static class PatternAttributes {
            private final boolean adjustable;

            public PatternAttributes(boolean adjustable) {
                this.adjustable = adjustable;
            }

            public boolean isAdjustable() {
                return adjustable;
            }
        }

        /** The pattern's options, read from its metadata: "blender" = "true" blends a contour's colours. */
        public Options getOptions() {
            return new Options(metadata != null && "true".equalsIgnoreCase(metadata.get("blender")));
        }

        /** What a pattern turns on when it is worn. */
        public static class Options {
            private final boolean blenderEnabled;

            public Options(boolean blenderEnabled) {
                this.blenderEnabled = blenderEnabled;
            }

            public boolean isBlenderEnabled() {
                return blenderEnabled;
            }
        }

        /** The pattern's 3D eyebrow mode; NONE when the pattern has no 3D eyebrow. */
        public EyebrowMode get3dInfo() {
            return eyebrow3dMode != null ? eyebrow3dMode : EyebrowMode.NONE;
        }

        public EyebrowMode getModeInfo() {
            return eyebrowMode;
        }

        public TextureSupportedMode getSupportMode() {
            return supportMode;
        }

        public HiddenInRoom getHiddenInRoom() {
            return hiddenInRoom;
        }

        public WigModelMode getWigModelMode() {
            return wigModelMode;
        }

        public Boolean isSkuItem() {
            return skuItem;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }

        /** The colours, as the list type the caller wants (every element is a ColorInfo). */
        @SuppressWarnings("unchecked")
        public <T extends Color> List<T> getColors() {
            return (List<T>) (List<?>) colors;
        }

        public void setColors(List<? extends Color> colors) {
            this.colors = asColorInfos(colors);
        }

        /** The first colour's value, or DEFAULT_COLOR. */
        public int getColor() {
            return colors.isEmpty() ? DEFAULT_COLOR : colors.get(0).getColor();
        }

        public int getColorType() {
            return colors.size();
        }

        /** How many colours the pattern takes: those it carries. */
        public int getColorCount() {
            return colors.size();
        }

        public PatternType getPatternType() {
            return "original".equals(guid) ? PatternType.ORIGINAL : PatternType.NORMAL;
        }

        public LockInfo getLockInfo() {
            return new LockInfo(false);
        }

        public Names getNames() {
            return new Names(label);
        }

        /** The intensity and smoothness that the pattern's metadata gives, or -1 when unset. */
        public float getIntensity() {
            return metadataValue("intensity");
        }

        public float getSmoothness() {
            return metadataValue("smoothness");
        }

        private float metadataValue(String key) {
            try {
                return metadata.containsKey(key) ? Float.parseFloat(metadata.get(key)) : -1F;
            } catch (NumberFormatException e) {
                return -1F;
            }
        }
    }

    /** Pattern settings of a face paint style. */
    public static class PatternInfo {

        /** Whether a style is applied at once. */
        public enum ApplyFlag {
            NO, YES
        }

        private final ApplyFlag applyFlag;

        public PatternInfo(ApplyFlag applyFlag) {
            this.applyFlag = applyFlag;
        }

        public ApplyFlag getApplyFlag() {
            return applyFlag;
        }
    }

    /** An eyebrow or face contour mask and its shape values. */
    public static class Mask {

        public enum FaceContourLayerType {
            HIGHLIGHT, CONTOUR
        }

        public enum Position {
            NONE, HIGHLIGHT, CONTOUR
        }

        private final Map<String, Integer> values = new HashMap<>();
        private Position position = Position.NONE;
        private String path = "";

        public Mask() {
        }

        /** A face contour mask: where it goes. */
        public Mask(Position position) {
            this.position = position;
        }

        /** The file of the mask's picture; "" when it has none. */
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path != null ? path : "";
        }

        private int value(String key) {
            Integer value = values.get(key);
            return value != null ? value : 0;
        }

        public int getShape() {
            return value("shape");
        }

        public int getShapeIndex() {
            return value("shapeIndex");
        }

        public int getShapeIntensity() {
            return value("shapeIntensity");
        }

        public int getWidth() {
            return value("width");
        }

        public int getLength() {
            return value("length");
        }

        public int getTilt() {
            return value("tilt");
        }

        /** The eyebrow position value of an eyebrow mask (0 for other masks). */
        public int getPositionValue() {
            return value("position");
        }

        /** Where a face contour mask goes (NONE for other masks). */
        public Position getPosition() {
            return position;
        }

        public int getSpacing() {
            return value("spacing");
        }

        public int getThickness() {
            return value("thickness");
        }

        public int getArch() {
            return value("arch");
        }

        public int getHorizontal() {
            return value("horizontal");
        }

        public int getVertical() {
            return value("vertical");
        }

        public int getGap() {
            return value("gap");
        }

        public int getView() {
            return value("view");
        }

        public int getLeftRight() {
            return value("leftRight");
        }

        public int getTopBottom() {
            return value("topBottom");
        }

        public int getMaskIndex() {
            return value("maskIndex");
        }

        public int getArchValue() {
            return value("arch");
        }

        public int getThicknessValue() {
            return value("thickness");
        }

        public boolean hasFirstFlag() {
            return value("first") != 0;
        }

        public boolean hasSecondFlag() {
            return value("second") != 0;
        }

        public int getEyebrowColor() {
            return value("color");
        }

        public int getEyebrowWidth() {
            return getWidth();
        }

        public int getEyebrowHeight() {
            return value("height");
        }

        public int getEyebrowTilt() {
            return getTilt();
        }

        public int getEyebrowSpacing() {
            return getSpacing();
        }

        public int getEyebrowArch() {
            return getArch();
        }

        public int getEyebrowThickness() {
            return getThickness();
        }
    }

    /** The lipstick types; the type name is what SKU data and the store use. */
    public enum LipstickType {
        NONE, GLOSS, HOLOGRAPHIC;

        public String getName() {
            return getTypeName();
        }

        public String getTypeName() {
            return name().toLowerCase(Locale.US);
        }

        public String getLabel() {
            return getTypeName();
        }

        public String getKey() {
            return getTypeName();
        }

        public int getValue() {
            return ordinal();
        }

        public int getPosition() {
            return ordinal();
        }

        /** The picture previewing the type on palette rows: its thumbnail. */
        public String getPreviewType() {
            return getThumbnailPath();
        }

        /** The pattern that draws this type: its type name. */
        public String getPatternGuid() {
            return getTypeName();
        }

        public String getMaskId() {
            return getTypeName();
        }

        public String getMaskPath() {
            return getTypeName();
        }

        public String getPatternId() {
            return getPatternGuid();
        }

        public String getTextureName() {
            return this == NONE ? "" : getTypeName();
        }

        public String getThumbnailPath() {
            return getTextureName();
        }

        public boolean supportsShimmer() {
            return this == HOLOGRAPHIC;
        }

        public boolean supportsGloss() {
            return this == GLOSS;
        }

        public boolean supportsTexture() {
            return this != NONE;
        }

        /** Reads back getTypeName() (or the constant's name); NONE when nothing matches. */
        public static LipstickType fromName(String name) {
            for (LipstickType type : values()) {
                if (type.getTypeName().equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return NONE;
        }

        public static LipstickType fromTypeName(String name) {
            return fromName(name);
        }

        public static LipstickType fromPatternName(String name) {
            return fromName(name);
        }

        public static LipstickType fromPatternId(String id) {
            return fromName(id);
        }

        public static LipstickType getByPatternId(String id) {
            return fromName(id);
        }

        public static LipstickType fromId(int id) {
            return id >= 0 && id < values().length ? values()[id] : NONE;
        }
    }

    /** A lipstick style: how the colours are laid on the lips. */
    public static class LipstickStyle {

        public enum Style {
            NONE, OMBRE, UPPER_LOWER;

            public boolean isUpperLower() {
                return this == UPPER_LOWER;
            }

            /** Whether the style takes one colour only. */
            public boolean isSingleColor() {
                return this == NONE;
            }

            public static Style fromName(String name) {
                for (Style style : values()) {
                    if (style.name().equalsIgnoreCase(name)) {
                        return style;
                    }
                }
                return NONE;
            }
        }

        private final String guid;
        private final String name;
        private final Style style;

        public LipstickStyle(String guid, String name, Style style) {
            this.guid = guid;
            this.name = name;
            this.style = style;
        }

        public String getGuid() {
            return guid;
        }

        public String getId() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public Style getStyle() {
            return style;
        }

        public Style getColorMode() {
            return style;
        }
    }

    /** One effect of a look: its mode, sub type, pattern and the fun sticker it may hold. */
    public static class Effect {

        public final BeautyMode beautyMode;
        public final ItemSubType subType;
        public final String patternGuid;
        private final String guid;
        private final String funGuid;
        private final int intensity;

        public Effect(BeautyMode beautyMode, ItemSubType subType, String patternGuid, String guid, String funGuid) {
            this(beautyMode, subType, patternGuid, guid, funGuid, -1);
        }

        /** An effect worn at the intensity given (-1: none given). */
        public Effect(BeautyMode beautyMode, ItemSubType subType, String patternGuid, String guid, String funGuid, int intensity) {
            this.beautyMode = beautyMode;
            this.subType = subType;
            this.patternGuid = patternGuid;
            this.guid = guid;
            this.funGuid = funGuid;
            this.intensity = intensity;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public BeautyMode getEffectType() {
            return beautyMode;
        }

        public String getGuid() {
            return guid;
        }

        public String getFunGuid() {
            return funGuid;
        }

        public int getIntensity() {
            return intensity;
        }
    }

    /** The effects of a look. */
    public static class EffectList extends ArrayList<Effect> {
    }

    /** A look: a named set of effects (and so the data of a look, see {@link LookData}). */
    public static class Look extends LookData {

        /** A text that has a value (the name of a look). */
        public static class Name {

            private final String value;

            public Name(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }

        /** No look: what a list answers for a position it has no look at. */
        public static final Look NONE = new Look("", "", SourceType.DEFAULT, "");

        private final String guid;
        private final Name name;
        private final SourceType sourceType;
        private final String thumbnailPath;
        private boolean isNew;
        private String preview = "";
        private String icon = "";
        private String extra = "";
        private com.pf.ymk.template.TemplateInfo templateInfo = new com.pf.ymk.template.TemplateInfo();
        private final boolean downloadable;
        private boolean downloaded;
        private boolean flag;
        private org.json.JSONObject rawMetadata;

        public Look(String guid, String name, SourceType sourceType, String thumbnailPath) {
            super(guid);
            this.guid = guid;
            this.name = new Name(name);
            this.sourceType = sourceType;
            this.thumbnailPath = thumbnailPath;
            this.downloadable = sourceType == SourceType.DOWNLOAD;
        }

        /**
         * A look with its pictures and template.
         *
         * @param downloadable whether the look has to be downloaded before use
         */
        public Look(String guid, String thumbnail, String preview, String icon, String extra,
                    com.pf.ymk.template.TemplateInfo templateInfo, SourceType sourceType, boolean downloadable) {
            super(guid);
            this.guid = guid;
            this.name = new Name(templateInfo != null ? templateInfo.getName() : "");
            this.sourceType = sourceType;
            this.thumbnailPath = thumbnail;
            this.preview = preview;
            this.icon = icon;
            this.extra = extra;
            this.templateInfo = templateInfo != null ? templateInfo : new com.pf.ymk.template.TemplateInfo();
            this.downloadable = downloadable;
        }

        public String getThumbnail() {
            return thumbnailPath;
        }

        public String getPreview() {
            return preview;
        }

        public String getIcon() {
            return icon;
        }

        public String getExtra() {
            return extra;
        }

        public com.pf.ymk.template.TemplateInfo getTemplateInfo() {
            return templateInfo;
        }

        public void setTemplateInfo(com.pf.ymk.template.TemplateInfo templateInfo) {
            this.templateInfo = templateInfo;
        }

        public boolean isDownloadable() {
            return downloadable;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public void setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
        }

        /** Looks here are stored whole; none waits for a newer version. */
        public boolean isUpdateRequired() {
            return false;
        }

        /** The user's flag (bookmark) on the look. */
        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        /** The metadata the look was made from, or null; it fails when the stored metadata is not valid JSON. */
        public org.json.JSONObject getRawMetadata() throws org.json.JSONException {
            return rawMetadata;
        }

        public void setRawMetadata(org.json.JSONObject rawMetadata) {
            this.rawMetadata = rawMetadata;
        }

        /** A premium look blended from its metadata. */
        public boolean isBlend() {
            return sourceType == SourceType.MAKEUP_PREMIUM && rawMetadata != null;
        }

        public String getGuid() {
            return guid;
        }

        public Name getName() {
            return name;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }

        public boolean isNew() {
            return isNew;
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }
    }

    /** A look's data as stored. */
    public static class LookData {

        private final String guid;

        public LookData(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }

    /** A look of a list: its id, where it comes from, and its download state. */
    public static class LookInfo {

        private final String guid;
        private final SourceType sourceType;
        private boolean downloaded;
        private boolean checked;

        public LookInfo(String guid, SourceType sourceType, boolean downloaded) {
            this.guid = guid;
            this.sourceType = sourceType;
            this.downloaded = downloaded;
        }

        public String getGuid() {
            return guid;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public void setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isDownloadRequired() {
            return sourceType == SourceType.DOWNLOAD;
        }

        public boolean isUpdateRequired() {
            return false;
        }

        public boolean isRestorable() {
            return sourceType == SourceType.DEFAULT;
        }

        public boolean isShopLook() {
            return sourceType == SourceType.SKU;
        }

        public boolean isPromotion() {
            return sourceType == SourceType.MAKEUP_PREMIUM;
        }
    }

    /** The look the live camera shows. */
    public static class LiveLook {

        public static final LiveLook NONE = new LiveLook("");

        private final String guid;

        public LiveLook(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }

    /** An item of a list of looks or products. */
    public static class Item {

        private final String guid;
        private final SourceType sourceType;
        private boolean isNew;

        public Item(String guid, SourceType sourceType) {
            this.guid = guid;
            this.sourceType = sourceType;
        }

        public String getGuid() {
            return guid;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }

        private int colorIntensity;
        private int shineIntensity;

        public void setColorIntensity(int colorIntensity) {
            this.colorIntensity = colorIntensity;
        }

        public void setShineIntensity(int shineIntensity) {
            this.shineIntensity = shineIntensity;
        }

        public boolean isRemovable() {
            return sourceType == SourceType.DOWNLOAD || sourceType == SourceType.CUSTOM;
        }
    }

    /** A SKU item: the SKU and the item within it. */
    public static class SkuItem {

        private final String skuGuid;
        private final String itemGuid;

        public SkuItem(String skuGuid, String itemGuid) {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getItemGuid() {
            return itemGuid;
        }
    }

    /** A named panel of items. */
    public static class PanelData {

        private final String name;

        public PanelData(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** A panel of effects (a downloadable set of makeup). */
    public static class Panel {

        private final String guid;

        public Panel(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }

    /** A palette as stored. */
    public static class PaletteData {

        private final String paletteId;

        public PaletteData(String paletteId) {
            this.paletteId = paletteId;
        }

        public String getPaletteId() {
            return paletteId;
        }
    }

    /** A pattern as an item of a pattern list. */
    public interface PatternItem {

        String getGuid();
    }

    /** One colour unit of a palette (a colour and its place). */
    public static class ColorUnit {

        private final Color color;
        private final int index;

        public ColorUnit(Color color, int index) {
            this.color = color;
            this.index = index;
        }

        public Color getColor() {
            return color;
        }

        public int getIndex() {
            return index;
        }
    }

    /** A pattern with its colours, as a colour picker shows it. */
    public interface ColorPattern {

        String getGuid();

        int getColorCount();
    }
}
