/*
 * Reads the "collages" array once, in the constructor, into a fixed list of non-empty guids. The
 * HTML pack URL is looked up in the parsed body on each call instead.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's content settings: the URL of the HTML pack ("htmlPackUrl") and the guids of the
 * collage templates ("collages").
 */
public class ItemSettingResponse extends BaseResponse2 {
    private final List<String> collages = new ArrayList<>();

    public ItemSettingResponse(String data) throws IOException, JSONException {
        super(data);
        JSONArray array = json.optJSONArray("collages");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString with a null fallback turns non-string elements into their text, so a
                // number 5 becomes "5"; the check below then drops empty strings, so ["a", ""]
                // keeps only "a".
                String guid = array.optString(i, null);
                if (guid != null && !guid.isEmpty()) {
                    collages.add(guid);
                }
            }
        }
    }

    public String getHtmlPackUrl() {
        // org.json's optString gives "" rather than null when the key is missing.
        return json.optString("htmlPackUrl");
    }

    public List<String> getCollages() {
        // The list itself is returned, not a copy, so a caller's changes show in later calls.
        return collages;
    }
}
