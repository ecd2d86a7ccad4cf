/*
 * Parses a page of makeup item metadata and the server's total count. The list can start with
 * existing items, and the newly parsed ones are added after them. The string constructors parse
 * through BaseResponse2, then populateItems reads the status. The no-arg constructor leaves items
 * null and totalCount 0.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class MakeupItemListResponse extends BaseResponse2 {
    private List<MakeupItemMetadata> items;
    private int totalCount;

    public MakeupItemListResponse() {
        super();
    }

    public MakeupItemListResponse(final String rspStr) throws IOException, JSONException {
        // Passes null, so the result holds only the items in this response.
        this(rspStr, null);
    }

    public MakeupItemListResponse(final String rspStr, final List<MakeupItemMetadata> existingItems) throws IOException, JSONException {
        super(rspStr);

        // A null existingItems counts as zero, so nothing is copied from it.
        final int existingItemCnt = existingItems == null ? 0 : existingItems.size();

        populateItems(existingItems, existingItemCnt);
    }

    private void populateItems(final List<MakeupItemMetadata> existingItems, final int existingItemCnt) throws JSONException {

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // A non-OK status sets items to null, even when existingItems were given.
            items = null;
            totalCount = 0;
            return;
        }

        final JSONObject json = this.json;
        // A missing itemList throws JSONException, which leaves the constructor.
        final JSONArray itemList = json.getJSONArray("itemList");

        // Sized for the existing items plus the new ones, so the list holds both without growing.
        items = new ArrayList<>(itemList.length() + existingItemCnt);

        if (existingItemCnt != 0) {
            items.addAll(existingItems);
        }

        for (int i = 0; i < itemList.length(); ++i) {
            try {
                // A non-object element throws ClassCastException, which the catch below does not
                // handle.
                final MakeupItemMetadata metadata = new MakeupItemMetadata((JSONObject) itemList.get(i));
                items.add(metadata);
            } catch (ParseException e) {
                // A null placeholder keeps every new item at its index, so callers must handle
                // null entries. For example, 10 existing items and 3 new ones where the second
                // fails give 13 entries, with index 11 null.
                items.add(null);
                e.printStackTrace();
            }
        }

        // When totalCount is absent it stays 0.
        if (json.has("totalCount")) {
            totalCount = json.getInt("totalCount");
        }
    }

    public List<MakeupItemMetadata> getItems() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
