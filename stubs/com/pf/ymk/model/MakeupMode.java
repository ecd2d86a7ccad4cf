// Stand-in for the makeup engine's data model (not available here): only what this project calls.
package com.pf.ymk.model;

public enum MakeupMode {
    UNDEFINED, LOOKS, EYE, MOUTH, FACE, ACCESSORY, WIG, NONE;

    /** A makeup item's type string: "look"/"looks" is LOOKS, another mode's name that mode, the rest UNDEFINED. */
    public static MakeupMode fromType(String type) {
        if (type == null) {
            return UNDEFINED;
        }
        if ("look".equalsIgnoreCase(type)) {
            return LOOKS;
        }
        for (MakeupMode mode : values()) {
            if (mode.name().equalsIgnoreCase(type)) {
                return mode;
            }
        }
        return UNDEFINED;
    }
}
