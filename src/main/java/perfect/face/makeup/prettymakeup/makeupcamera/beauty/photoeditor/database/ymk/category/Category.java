/*
 * Reads a category's id, highest film id, show new flag and last modified time from JSON, and
 * returns them through the base class's accessors in place of its defaults.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.CategoryBase;

public class Category extends CategoryBase {
    /**
     * Uses get reads, so any missing or wrongly typed key throws and no category is made; there
     * are no fallback values.
     */
    public Category(JSONObject jsonObj) throws Exception {
        categoryId = jsonObj.getLong("categoryId");
        maxFilmId = jsonObj.getLong("maxFilmId");
        showNew = jsonObj.getBoolean("showNew");
        lastModified = jsonObj.getLong("lastModified");
    }

    private final long categoryId;
    private final long maxFilmId;
    private final boolean showNew;
    private final long lastModified;

    @Override
    public long getCategoryId() {
        return categoryId;
    }

    public long getMaxFilmId() {
        return maxFilmId;
    }

    @Override
    public boolean isShowNew() {
        return showNew;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }
}
