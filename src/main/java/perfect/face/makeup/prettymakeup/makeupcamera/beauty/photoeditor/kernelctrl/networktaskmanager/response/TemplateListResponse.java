/*
 * Parses a "templates" array into TemplateMetadata objects when the superclass reports an OK
 * status. For any other status the field keeps its empty default, so getTemplates never returns
 * null. A missing "templates" array throws JSONException out of the constructor. Entries that fail
 * to parse are dropped rather than kept as null placeholders.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.template.TemplateMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public final class TemplateListResponse extends BaseResponse2 {
    /**
     * Collections.emptyList is immutable, so a caller adding to the list fails on a non-OK
     * response but succeeds on an OK one, where the list is an ArrayList.
     */
    private List<TemplateMetadata> templates = Collections.emptyList();

    public TemplateListResponse(String responseJson) throws IOException, JSONException {
        super(responseJson);

        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        this.templates = parseTemplates(this.json);
    }

    private static List<TemplateMetadata> parseTemplates(JSONObject root) throws JSONException {
        final JSONArray templates = root.getJSONArray("templates");
        final int count = templates.length();
        final List<TemplateMetadata> result = new ArrayList<>(count);

        // For example, five entries with one malformed entry give a list of size 4, so result
        // indices may not match positions in the JSON array.
        for (int i = 0; i < count; ++i) {
            try {
                result.add(new TemplateMetadata(templates.getJSONObject(i)));

            } catch (Exception ignore) {
                // templates that fail to parse are skipped
            }
        }

        return result;

    }

    public List<TemplateMetadata> getTemplates() {
        return this.templates;
    }
}
