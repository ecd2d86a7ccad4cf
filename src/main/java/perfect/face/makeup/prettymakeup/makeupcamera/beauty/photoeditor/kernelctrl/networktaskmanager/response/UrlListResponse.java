/*
 * Parses a list of named URLs into both an ordered list and a map by name. The constructor parses
 * through BaseResponse2. It fills both on an OK status, or sets both empty on a non-OK one. getUrl
 * looks up a name in the map and returns the URL as a string, or an empty string when the name is
 * not found.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pf.common.utility.CollectionUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class UrlListResponse extends BaseResponse2 {
    private List<UrlItem> items;
    private Map<String, UrlItem> itemsByName;

    public UrlListResponse(final String body) throws IOException, JSONException {
        super(body);

        final YMKNetworkAPI.ResponseStatus status = this.status;

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // A non-OK status gives empty collections, so getItems is not null here.
            items = new ArrayList<>(0);
            itemsByName = new HashMap<>();
            return;
        }

        final JSONObject json = this.json;
        final JSONArray array = json.optJSONArray("items");
        if (array == null) {
            // On an OK status with no items array, both items and itemsByName stay null, so
            // getItems returns null.
            return;
        }

        items = new ArrayList<>(array.length());
        itemsByName = new HashMap<>();

        for (int i = 0; i < array.length(); ++i) {
            final JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }

            final UrlItem urlItem = new UrlItem();
            urlItem.name = item.optString("name");
            final String url = item.optString("url");
            // URI.create throws IllegalArgumentException for a malformed url, which leaves the
            // constructor.
            urlItem.url = url == null ? null : URI.create(url);
            urlItem.lastModified = item.optLong("lastModified");

            items.add(urlItem);
            // Items that share a name are all kept in items, but the map holds the last one. For
            // example, two items named a leave two list entries and one map entry.
            itemsByName.put(urlItem.name, urlItem);
        }
    }

    public List<UrlItem> getItems() {
        return items;
    }

    /**
     * Returns an empty string both when the map is empty and when the name is not in it.
     */
    public String getUrl(final String name) {
        if (!CollectionUtils.isEmpty(itemsByName)) {
            final UrlItem item = itemsByName.get(name);
            if (item != null) {
                return item.url.toString();
            }
        }

        return "";
    }

    public static class UrlItem {
        public String name;
        public URI url;
        public long lastModified;
    }
}
