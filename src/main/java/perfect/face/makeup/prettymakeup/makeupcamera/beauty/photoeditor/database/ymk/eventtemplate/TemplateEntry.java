package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * One template entry of a guid list, kept with the JSON it was read from so that it can be cached
 * and read back unchanged. An entry without a "guid" is rejected.
 */
public class TemplateEntry {

    private final JSONObject json;
    private final String guid;
    private final URI uri;
    private final long size;

    public TemplateEntry(JSONObject json) throws JSONException {
        this.json = json;
        // getString throws JSONException when "guid" is missing, so no entry exists without one.
        this.guid = json.getString("guid");
        // optString gives an empty string when the key is absent, and that becomes a null URI
        // below.
        String url = json.optString("downloadurl");
        // URI.create throws IllegalArgumentException on a malformed URL, and this constructor does
        // not catch it.
        this.uri = TextUtils.isEmpty(url) ? null : URI.create(url);
        // The size is 0 when the entry gives none.
        this.size = json.optLong("downloadFileSize", 0L);
    }

    public String getGuid() {
        return guid;
    }

    /**
     * The URI of the template's zip, or null when the entry gave none.
     */
    public URI getUri() {
        return uri;
    }

    public long getSize() {
        return size;
    }

    public JSONObject getJson() {
        return json;
    }
}
