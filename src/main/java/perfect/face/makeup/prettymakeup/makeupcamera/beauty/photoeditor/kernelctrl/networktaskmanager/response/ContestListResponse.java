/*
 * Parses a contest list response into Contest2 objects and turns each contest into ContentValues
 * keyed by column name. The string constructor parses through BaseResponse2 and reads contestList
 * only on an OK status. The list constructor wraps contests that are already built, with no
 * parsing. Each Contest2 keeps its source JSON so the whole object can be stored beside its
 * extracted fields.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import android.content.ContentValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class ContestListResponse extends BaseResponse2 {
    private final List<Contest2> contests = new ArrayList<>();

    public ContestListResponse(final String rspStr) throws IOException, JSONException {
        super(rspStr);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        final JSONObject json = this.json;
        final JSONArray list = json.optJSONArray("contestList");
        // optJSONArray gives null when contestList is missing or is not an array; the count then
        // becomes zero and no contests are added.
        final int count = list == null ? 0 : list.length();

        for (int i = 0; i < count; ++i) {
            // getJSONObject throws JSONException when an element is not an object, and that
            // exception leaves the constructor.
            contests.add(new Contest2(list.getJSONObject(i)));
        }
    }

    public ContestListResponse(List<Contest2> contests) {
        this.contests.addAll(contests);
    }

    public List<Contest2> getContests() {
        return contests;
    }

    public static class Contest2 {
        private final JSONObject json;

        public final String guid;

        public final int contestId;

        public final String imageUrl;

        public final long endDate;

        /**
         * Each field is read with an opt method, so a missing key yields an empty string or 0
         * rather than throwing.
         */
        public Contest2(final JSONObject json) {
            this.json = json;
            guid = json.optString("guid");
            contestId = json.optInt("contestId");
            imageUrl = json.optString("imageURL");
            endDate = json.optLong("endDate");
        }

        /**
         * JsonString stores the full source object, so fields that are not pulled out here are
         * kept too. Ext_1 and Ext_2 are always written as empty strings.
         */
        public ContentValues toContentValues() {
            final ContentValues cv = new ContentValues();
            cv.put("ContestId", contestId);
            cv.put("ContestGUID", guid);
            cv.put("ContestEndDate", endDate);
            cv.put("JsonString", json.toString());
            cv.put("Ext_1", "");
            cv.put("Ext_2", "");
            return cv;
        }
    }
}
