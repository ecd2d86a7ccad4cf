package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The ids of the posts (e.g. the tutorials) that the server names: its "postIds" object maps each
 * name to the id of a post.
 */
public class PostIdsResponse extends BaseResponse2 {
    private final Map<String, Long> postIds;

    public PostIdsResponse(String data) throws IOException, JSONException {
        super(data);
        postIds = parse(json);
    }

    /** The name-to-post-id map of a response's JSON body (empty when it holds none). */
    public static Map<String, Long> parse(JSONObject body) {
        // A null body, or one without a "postIds" object, gives an immutable empty map. Callers
        // must not add to it.
        JSONObject ids = body != null ? body.optJSONObject("postIds") : null;
        if (ids == null) {
            return Collections.emptyMap();
        }
        Map<String, Long> map = new HashMap<>();
        for (Iterator<String> it = ids.keys(); it.hasNext(); ) {
            String name = it.next();
            // A value that cannot be read as a number reads as -1 and is dropped along with
            // negative ids. Only ids of 0 or more are kept.
            long id = ids.optLong(name, -1L);
            if (id >= 0L) {
                map.put(name, id);
            }
        }
        return map;
    }

    public Map<String, Long> getPostIds() {
        return postIds;
    }
}
