package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The posts (how-to tutorials) of the looks: for each look guid of the "results" array, the post's
 * id, its page URL and its image.
 */
public class ItemsResponse extends BaseResponse2 {
    private final List<ResponseItem> items = new ArrayList<>();

    public ItemsResponse(String data) throws IOException, JSONException {
        super(data);
        JSONArray results = json.optJSONArray("results");
        // A body without "results" gives an empty item list and no error.
        if (results == null) {
            return;
        }
        for (int i = 0; i < results.length(); i++) {
            JSONObject o = results.optJSONObject(i);
            // Entries that are not objects, or that have no "guid", are skipped. The guid is
            // required because toMap keys on it.
            if (o != null && o.has("guid")) {
                // A missing id reads as -1. A missing url or imageUrl reads as an empty string.
                items.add(new ResponseItem(o.optString("guid"), o.optLong("id", -1L), o.optString("url"), o.optString("imageUrl")));
            }
        }
    }

    public List<ResponseItem> getItems() {
        // This is the live list, not a copy.
        return items;
    }

    /** The posts of the response by look guid in lower case (empty for a null response). */
    public static Map<String, ResponseItem> toMap(ItemsResponse response) {
        if (response == null) {
            return Collections.emptyMap();
        }
        Map<String, ResponseItem> map = new HashMap<>();
        for (ResponseItem item : response.items) {
            // The key is lower-cased with Locale.US, so the result does not depend on the device
            // locale. Callers must lower-case the guid they look up. When a guid repeats, the
            // later item replaces the earlier one.
            map.put(item.guid.toLowerCase(Locale.US), item);
        }
        return map;
    }

    /** The post of a look. */
    public static final class ResponseItem {
        public final String guid;
        public final long id;
        public final String url;
        public final String imageUrl;

        ResponseItem(String guid, long id, String url, String imageUrl) {
            this.guid = guid;
            this.id = id;
            this.url = url;
            this.imageUrl = imageUrl;
        }
    }
}
