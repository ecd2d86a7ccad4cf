package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types;

import com.pf.ymk.model.BeautyMode;

/**
 * The content categories of the makeup store. The constant's name is what the item-list request
 * sends as "categorytype". Categories of single makeup items name the feature they apply to; the
 * look, effect and collage categories have none.
 */
public enum CategoryType {
    /**
     * The order of the constants matters. getCategoryId and fromId use the ordinal, so inserting
     * or reordering constants changes the ids that intents already carry.
     */
    LOOKS(BeautyMode.UNDEFINED),
    NATURAL_LOOKS(BeautyMode.UNDEFINED),
    COSTUME_LOOKS(BeautyMode.UNDEFINED),
    EFFECTS(BeautyMode.UNDEFINED),
    COLLAGES(BeautyMode.UNDEFINED),
    EYE_SHADOWS(BeautyMode.EYE_SHADOW),
    EYE_LINES(BeautyMode.EYE_LINES),
    EYE_LASHES(BeautyMode.EYE_LASHES),
    WIGS(BeautyMode.WIG),
    FACE_PAINT(BeautyMode.FACE_ART),
    EYE_WEAR(BeautyMode.EYE_WEAR),
    HAIR_BAND(BeautyMode.HAIR_BAND),
    NECKLACE(BeautyMode.NECKLACE),
    EARRINGS(BeautyMode.EARRINGS),
    HAT(BeautyMode.HAT);

    private final BeautyMode beautyMode;

    CategoryType(BeautyMode beautyMode) {
        this.beautyMode = beautyMode;
    }

    /**
     * The category of the feature's items, or null when the feature has no store category.
     */
    public static CategoryType fromBeautyMode(BeautyMode mode) {
        // Several constants share UNDEFINED. The loop below would return LOOKS for it, so it is
        // turned away here.
        if (mode == null || mode == BeautyMode.UNDEFINED) {
            return null;
        }
        // Each feature appears once, so the first match is the only one.
        for (CategoryType type : values()) {
            if (type.beautyMode == mode) {
                return type;
            }
        }
        return null;
    }

    /**
     * True for the categories of single makeup items, which the store lists by feature.
     */
    public static boolean isCategorized(CategoryType type) {
        return type != null && type.beautyMode != BeautyMode.UNDEFINED;
    }

    /** The id of the natural looks, as the evening reminder's link (DauPromoteUnit) names it. */
    private static final long NATURAL_LOOKS_ID = 7420059L;

    /**
     * The id carried in download intents; fromId turns it back into the category.
     */
    public static long getCategoryId(CategoryType type) {
        // For example, EFFECTS gives 3, while NATURAL_LOOKS gives the fixed id rather than 1. A
        // null type throws NullPointerException.
        return type == NATURAL_LOOKS ? NATURAL_LOOKS_ID : type.ordinal();
    }

    /**
     * The category of an id from getCategoryId, or null for an unknown id.
     */
    public static CategoryType fromId(long id) {
        if (id == NATURAL_LOOKS_ID) {
            return NATURAL_LOOKS;
        }
        CategoryType[] types = values();
        // Ordinal 1 is also NATURAL_LOOKS, so both 1 and the fixed id map back to it. Negative and
        // too-large ids give null.
        return (id >= 0 && id < types.length) ? types[(int) id] : null;
    }

    /**
     * The category's GUID as download sources record it: its constant name.
     */
    public static String toGuid(CategoryType type) {
        return type.name();
    }
}
