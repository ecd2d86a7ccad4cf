// Stand-in for the makeup engine's template data (not available here): only what this project calls.
package com.pf.ymk.template;

/** A fun sticker template, known by its guid. */
public class FunStickerTemplate {
    private final String guid;

    public FunStickerTemplate() {
        this("");
    }

    public FunStickerTemplate(String guid) {
        this.guid = guid == null ? "" : guid;
    }

    public String getGuid() {
        return guid;
    }
}
