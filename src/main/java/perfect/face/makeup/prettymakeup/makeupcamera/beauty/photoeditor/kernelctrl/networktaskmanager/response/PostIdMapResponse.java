/*
 * Reads a "resultList" array into a map from button id to post id, but only when the superclass
 * reports an OK status. For any other status postIds stays null. parsePostIds is static, so it can
 * be applied to any JSON object.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class PostIdMapResponse extends BaseResponse2 {
    private Map<String, Long> postIds;

    public PostIdMapResponse(final String responseJson) throws IOException, JSONException {
        super(responseJson);
        // Returning early means getPostIds gives null, not an empty map, for a non-OK response.
        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        this.postIds = parsePostIds(this.json);
    }

    public Map<String, Long> getPostIds() {
        return this.postIds;
    }

    /**
     * A missing "resultList" prints the stack trace and returns the map built so far, which is
     * empty in that case.
     */
    public static Map<String, Long> parsePostIds(JSONObject json) {
        Map<String, Long> result = new HashMap<String, Long>();

        try {
            final JSONArray array = json.getJSONArray("resultList");

            for (int i = 0; i < array.length(); i++)
            {
                // A missing buttonId becomes "" and a missing postId becomes 0; when a buttonId
                // repeats, the later entry overwrites the earlier one.
                result.put(((JSONObject) array.get(i)).optString("buttonId"),((JSONObject) array.get(i)).optLong("postId") );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
