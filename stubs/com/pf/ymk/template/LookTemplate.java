// Stand-in for the makeup engine's template data (not available here): only what this project calls.
package com.pf.ymk.template;

/** The template of a look: its GUID and the path of its thumbnail. */
public class LookTemplate {
    private final String guid;
    private final String thumbnailPath;

    public LookTemplate() {
        this("", "");
    }

    public LookTemplate(String guid, String thumbnailPath) {
        this.guid = guid;
        this.thumbnailPath = thumbnailPath;
    }

    public String getGuid() {
        return guid;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
