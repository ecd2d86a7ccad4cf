/*
 * Collects the non-empty strings of the body's "customerIds" array in the constructor. A missing
 * or non-array value leaves the collection empty rather than failing.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The luxury status of the SKUs: the ids of the customers (brands) whose SKUs are luxury ones.
 */
public class LuxuryStatusResponse extends BaseResponse2 {
    private final List<String> customerIds = new ArrayList<>();

    public LuxuryStatusResponse(String data) throws IOException, JSONException {
        super(data);
        JSONArray ids = json.optJSONArray("customerIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                // As with optString elsewhere, non-string elements become their text; empty
                // entries are skipped below.
                String id = ids.optString(i, null);
                if (id != null && !id.isEmpty()) {
                    customerIds.add(id);
                }
            }
        }
    }

    public Collection<String> getCustomerIds() {
        // This is the backing list, not a copy.
        return customerIds;
    }
}
