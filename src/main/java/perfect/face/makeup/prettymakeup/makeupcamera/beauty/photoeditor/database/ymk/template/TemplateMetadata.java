package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.template;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * One downloadable template (a collage, a live frame, a filter) of a template list: its GUID, its
 * type and the URI of its zip. An entry without a GUID is rejected.
 */
public class TemplateMetadata {

    private final String guid;
    private final String type;
    private final URI downloadUri;

    public TemplateMetadata(JSONObject json) throws JSONException {
        // getString throws JSONException when "guid" is missing, which rejects the entry.
        // optString gives "" for a missing type or URL.
        this.guid = json.getString("guid");
        this.type = json.optString("type");
        String url = json.optString("downloadurl");
        // URI.create throws IllegalArgumentException for a malformed URL, and that exception
        // leaves the constructor unchecked.
        this.downloadUri = TextUtils.isEmpty(url) ? null : URI.create(url);
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }

    /**
     * The zip's URI, or null when the list gave none.
     */
    public URI getDownloadUri() {
        return downloadUri;
    }
}
