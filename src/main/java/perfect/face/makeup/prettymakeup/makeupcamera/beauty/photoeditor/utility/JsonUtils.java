package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.text.TextUtils;

import com.pf.common.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading values from JSON that may lack them.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /** The int under the key, or 0 when it is missing or not a number. */
    public static int getInt(JSONObject json, String key) {
        // Missing keys and values that are not numbers give 0, so a stored 0 cannot be told apart
        // from a missing one.
        return json.optInt(key);
    }

    /** The long under the key, or 0 when it is missing or not a number. */
    public static long getLong(JSONObject json, String key) {
        return json.optLong(key);
    }

    /** The text as a JSON object; an empty or malformed text gives an empty object. */
    public static JSONObject toJSONObject(String text) {
        // Null and "" both give an empty object, so callers never get null back.
        if (TextUtils.isEmpty(text)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.w("JsonUtils", "not a JSON object: " + e.getMessage());
            return new JSONObject();
        }
    }
}
