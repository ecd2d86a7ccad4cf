/*
 * Reads a look match reply from a JSON object into final fields: class id, confidence, look GUID,
 * pattern id, and sku type, GUID and item GUID.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LookMatchResponse {
    private final JSONObject json;
    public final int classId;
    public final double confidence;
    public final String lookGuid;
    public final String patternId;
    public final String skuType;
    public final String skuGuid;
    public final String skuItemGuid;

    public LookMatchResponse(String data) throws IOException, JSONException {
        json = new JSONObject(data);
        // The opt getters never throw on a missing key: they give 0 for classId, NaN for
        // confidence and an empty string for the text fields.
        classId = json.optInt("class_id");
        confidence = json.optDouble("conf");
        lookGuid = json.optString("look_guid");
        patternId = patternIdOf(json);
        skuType = json.optString("sku_type");
        skuGuid = json.optString("sku_guid");
        skuItemGuid = json.optString("sku_item_guid");
    }

    private static String patternIdOf(JSONObject json) {
        // optString turns a JSON null into the text null, which is why the check below is needed.
        String patternId = json.optString("pattern_id");
        if ("null".equalsIgnoreCase(patternId)) { // the word "null" means no pattern id
            patternId = "";
        }
        return patternId;
    }
}
