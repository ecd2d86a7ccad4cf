package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup;

import org.json.JSONObject;

/**
 * The metadata of one makeup-store category as the category metadata request returns it. The
 * JSON it was read from is kept, so it can be stored and read back unchanged. Its version is the
 * category's "lastModified", the same value the makeup tree gives the category's node.
 */
public class MakeupCategory {

    private final JSONObject json;
    private final long id;
    private final long version;
    /**
     * Not read from the JSON: the flag is false after construction until setChanged is called.
     */
    private boolean changed;

    public MakeupCategory(JSONObject json) {
        this.json = json;
        // A missing key gives id 0. Non-numeric text makes Long.parseLong throw
        // NumberFormatException, which is not caught here.
        this.id = Long.parseLong(json.optString("categoryId", "0"));
        // The version is read the same way as the id: 0 when the key is absent, and a
        // NumberFormatException for non-numeric text.
        this.version = Long.parseLong(json.optString("lastModified", "0"));
    }

    public long getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Whether the category's version differs from the one stored before this update.
     */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        return "MakeupCategory{id=" + id + ", version=" + version + ", changed=" + changed + "}";
    }
}
