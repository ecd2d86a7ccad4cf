package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.net.URI;

/**
 * One film (a makeup video) of a beauty category, as the film list gives it.
 */
public class YmkFilm {

    /**
     * One shared instance; Gson holds no per-call state, so reuse across threads is fine.
     */
    private static final Gson GSON = new Gson();

    @SerializedName("filmId")
    private long id;
    private String description;
    private String source;
    @SerializedName("videoURL")
    private URI videoUrl;
    @SerializedName("thumbnailURL")
    private URI thumbnailUrl;

    /** Used by Gson. */
    YmkFilm() {
    }

    static YmkFilm fromJson(String json) {
        // Gson gives null for an empty string and throws JsonSyntaxException on malformed JSON.
        return GSON.fromJson(json, YmkFilm.class);
    }

    String toJson() {
        // Null fields are left out of the JSON, since Gson skips nulls by default.
        return GSON.toJson(this);
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Where the video is hosted, such as "Youtube".
     */
    public String getSource() {
        return source;
    }

    public URI getVideoUrl() {
        return videoUrl;
    }

    public URI getThumbnailUrl() {
        return thumbnailUrl;
    }
}
