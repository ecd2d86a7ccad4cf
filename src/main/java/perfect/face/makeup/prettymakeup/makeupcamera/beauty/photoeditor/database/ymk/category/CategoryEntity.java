package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category;

import android.graphics.Rect;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import java.net.URI;

/**
 * One category of the beauty category page: its id, names, cover image and where the image and
 * the text sit on the cover (x, y, width, height).
 */
public class CategoryEntity {

    /**
     * Gson reads these two fields under the server's keys; the others use their field names.
     */
    @SerializedName("categoryId")
    private long categoryId;
    private String name = "";
    private String longName = "";
    @SerializedName("coverImgURL")
    private String coverImgUrl = "";
    private int x;
    private int y;
    private int w;
    private int h;
    private int textX;
    private int textY;
    private int textW;
    private int textH;

    /** Used by Gson. */
    CategoryEntity() {
    }

    /**
     * Missing keys read as 0 for numbers and "" for strings, never null.
     */
    public CategoryEntity(JSONObject json) {
        this.categoryId = json.optLong("categoryId");
        this.name = json.optString("name");
        this.longName = json.optString("longName");
        this.coverImgUrl = json.optString("coverImgURL");
        this.x = json.optInt("x");
        this.y = json.optInt("y");
        this.w = json.optInt("w");
        this.h = json.optInt("h");
        this.textX = json.optInt("textX");
        this.textY = json.optInt("textY");
        this.textW = json.optInt("textW");
        this.textH = json.optInt("textH");
    }

    /**
     * The JSON it is stored as, with the keys of the server's category list.
     */
    JSONObject toJson() throws Exception {
        // Uses the same keys the JSON constructor reads, so a stored row parses back into an equal
        // set of values.
        return new JSONObject()
                .put("categoryId", categoryId)
                .put("name", name)
                .put("longName", longName)
                .put("coverImgURL", coverImgUrl)
                .put("x", x).put("y", y).put("w", w).put("h", h)
                .put("textX", textX).put("textY", textY).put("textW", textW).put("textH", textH);
    }

    /**
     * Boxed from the primitive field, so never null.
     */
    public Long getId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    /**
     * The cover image, or null when there is none.
     */
    public URI getCoverImageUri() {
        // Null for an empty URL; URI.create throws IllegalArgumentException on a malformed one.
        return TextUtils.isEmpty(coverImgUrl) ? null : URI.create(coverImgUrl);
    }

    public Rect getImageBounds() {
        // Right and bottom come from width and height: x 10 and w 100 give left 10, right 110.
        return new Rect(x, y, x + w, y + h);
    }

    public Rect getTextBounds() {
        return new Rect(textX, textY, textX + textW, textY + textH);
    }

    @Override
    public String toString() {
        return "CategoryEntity [id=" + categoryId + ", name=" + name + "]";
    }
}
