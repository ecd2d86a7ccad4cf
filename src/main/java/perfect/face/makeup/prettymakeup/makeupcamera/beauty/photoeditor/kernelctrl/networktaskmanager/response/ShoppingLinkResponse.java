/*
 * Parses a list of items into a map from guid to shopping link. The constructor parses through
 * BaseResponse2 and calls the static parser only on an OK status. The parser is public, so other
 * code can read the same layout from a JSONObject.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class ShoppingLinkResponse extends BaseResponse2 {
    private Map<String, String> shoppingLinks;

    public ShoppingLinkResponse(final String rspStr) throws IOException, JSONException {
        super(rspStr);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // A non-OK status leaves shoppingLinks null, unlike the parser, which always returns a
            // map.
            return;
        }

        shoppingLinks = parseShoppingLinks(json);
    }

    public Map<String, String> getShoppingLinks() {
        return shoppingLinks;
    }

    /**
     * A missing guid or shoppingLink becomes an empty string. A repeated guid keeps the last link.
     * A JSONException, such as a missing resultList, is printed and whatever was put so far is
     * returned.
     */
    public static Map<String, String> parseShoppingLinks(final JSONObject json) {
        final Map<String, String> shoppingLinks = new HashMap<>();

        try {
            final JSONArray jArray = json.getJSONArray("resultList");
            for (int i = 0; i < jArray.length(); i++) {
                shoppingLinks.put(((JSONObject) jArray.get(i)).optString("guid"), ((JSONObject) jArray.get(i)).optString("shoppingLink"));
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return shoppingLinks;
    }
}
