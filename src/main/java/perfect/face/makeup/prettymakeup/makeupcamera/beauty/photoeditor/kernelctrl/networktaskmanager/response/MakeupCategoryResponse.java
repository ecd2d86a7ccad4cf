/*
 * Parses a category list into MakeupCategory objects. The string constructor parses through
 * BaseResponse2 and builds each category on an OK status, or sets an empty list otherwise. The
 * no-arg constructor leaves categories null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupCategory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class MakeupCategoryResponse extends BaseResponse2 {
    private final String tag = "GetCategoryResponse";
    List<MakeupCategory> categories;

    public MakeupCategoryResponse() {
        super();
    }

    public MakeupCategoryResponse(final String rspStr) throws IOException, JSONException {
        super(rspStr);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // A non-OK status gives an empty list, so getCategories is not null on this path.
            categories = new ArrayList<>();
            return;
        }

        final JSONObject json = this.json;
        // A missing categoryList throws JSONException, which leaves the constructor.
        final JSONArray list = json.getJSONArray("categoryList");

        final int count = list.length();

        categories = new ArrayList<>(count);

        for (int i = 0; i < count; ++i) {

            // A category that fails to build is logged and skipped, so the list can be shorter
            // than the array. For example, five entries with one failure give four categories.
            try {
                final MakeupCategory category = new MakeupCategory(list.getJSONObject(i));
                categories.add(category);
            } catch (final Exception e) {
                Log.logException(tag, "makeup category json parsing failed: " + list.getJSONObject(i), e);
            }
        }
    }

    public List<MakeupCategory> getCategories() {
        return categories;
    }
}
