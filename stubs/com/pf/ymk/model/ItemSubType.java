// Stand-in for the makeup engine's data model (not available here): only what this project calls.
package com.pf.ymk.model;

import java.util.Locale;

/** A feature's sub type; getTypeName() is the string that SKU data and intents carry. */
public enum ItemSubType {
    NONE, HIGHLIGHT, CONTOUR, HIGHLIGHT_CONTOUR, EYELASHES, MASCARA;

    public String getTypeName() {
        return this == NONE ? "" : name().toLowerCase(Locale.US);
    }

    /** The type name (the library's shrunk name). */
    public String a() {
        return getTypeName();
    }

    public String getValue() {
        return getTypeName();
    }

    public String getId() {
        return getTypeName();
    }

    public String getName() {
        return getTypeName();
    }

    /** The event feature of the sub type's own feature (highlight, contour, false lashes, mascara), or null. */
    public YMKFeatures.EventFeature getEventFeature() {
        switch (this) {
            case HIGHLIGHT:
                return YMKFeatures.EventFeature.FaceHighlight;
            case CONTOUR:
            case HIGHLIGHT_CONTOUR:
                return YMKFeatures.EventFeature.FaceContourPattern;
            case EYELASHES:
                return YMKFeatures.EventFeature.FakeEyelashes;
            case MASCARA:
                return YMKFeatures.EventFeature.Eyelashes;
            default:
                return null;
        }
    }

    public String getDeepLinkType() {
        return getTypeName();
    }

    /** Reads back getTypeName() (or the constant's name); NONE when nothing matches. */
    public static ItemSubType fromString(BeautyMode mode, String name) {
        if (name == null || name.isEmpty()) {
            return NONE;
        }
        for (ItemSubType type : values()) {
            if (type.getTypeName().equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NONE;
    }

    public static ItemSubType resolve(BeautyMode mode, String name) {
        return fromString(mode, name);
    }

    public static ItemSubType of(BeautyMode mode, String name) {
        return fromString(mode, name);
    }

    public static ItemSubType from(BeautyMode mode, String name) {
        return fromString(mode, name);
    }

    public static ItemSubType fromName(BeautyMode mode, String name) {
        return fromString(mode, name);
    }
}
