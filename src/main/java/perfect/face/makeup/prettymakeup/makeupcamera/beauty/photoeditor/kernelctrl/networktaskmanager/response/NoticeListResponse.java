package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.notice.NoticeGroup;

/**
 * A page of the notices: the groups of its "noticeList" array (after the ones already held), the
 * server's "timestamp" and the id of the newest notice ("noticeId").
 */
public class NoticeListResponse extends BaseResponse2 {
    /**
     * One Gson instance is shared by every page. Gson instances can be used from several threads.
     */
    private static final Gson GSON = new Gson();

    private final List<NoticeGroup> groups = new ArrayList<>();

    public NoticeListResponse(String data) throws IOException, JSONException {
        this(data, null);
    }

    /** The groups of the page come after the ones given. */
    public NoticeListResponse(String data, List<NoticeGroup> existing) throws IOException, JSONException {
        super(data);
        // The held groups are copied in first, so the new page is appended after them. The
        // caller's list itself is not kept.
        if (existing != null) {
            groups.addAll(existing);
        }
        JSONArray list = json.optJSONArray("noticeList");
        if (list != null) {
            // The array is turned back into text for Gson. The anonymous TypeToken keeps the
            // element type NoticeGroup, which erasure would otherwise lose.
            List<NoticeGroup> page = GSON.fromJson(list.toString(), new TypeToken<List<NoticeGroup>>() {
            }.getType());
            if (page != null) {
                groups.addAll(page);
            }
        }
    }

    public Collection<NoticeGroup> getGroups() {
        return groups;
    }

    public long getTimestamp() {
        // 0 when the body has no "timestamp".
        return json.optLong("timestamp");
    }

    public String getNoticeId() {
        // Empty string when the body has no "noticeId".
        return json.optString("noticeId");
    }
}
