/*
 * Reads the templates of a guid lookup from the "items" array. Each object entry becomes a
 * TemplateEntry, and an entry that is not an object or fails to parse is skipped. The list may
 * therefore be shorter than the array or empty, but it is never null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.TemplateEntry;

/**
 * The templates of the asked guids: the entries of the "items" array (an entry that can't be read
 * is left out).
 */
public class GuidListResponse extends BaseResponse2 {
    private final List<TemplateEntry> items = new ArrayList<>();

    public GuidListResponse(String data) throws IOException, JSONException {
        // The super constructor throws if the body is not valid JSON, so json is non-null below.
        super(data);
        JSONArray array = json.optJSONArray("items");
        // A body without an "items" array leaves the list empty.
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Nulls and non-object values in the array are skipped without logging.
            if (item == null) {
                continue;
            }
            try {
                items.add(new TemplateEntry(item));
            } catch (Exception e) {
                Log.e("GuidListResponse", "item " + i, e);
            }
        }
    }

    public List<TemplateEntry> getItems() {
        return items;
    }
}
