// Stand-in for the makeup engine's data model (not available here): only what this project calls.
package com.pf.ymk.model;

/** The colour code the server last gave. */
public class ColorCodeStore {

    private static volatile String colorCode = "";

    public static void setColorCode(String code) {
        colorCode = code != null ? code : "";
    }

    public static String getColorCode() {
        return colorCode;
    }
}
