package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.pf.common.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * A response read with org.json: the body's JSON object and its "status".
 */
public class BaseResponse2 {
    /** The body, or null for a response made without one. */
    protected transient JSONObject json;
    protected YMKNetworkAPI.ResponseStatus status;

    /** A response made here, not read from a body: it has no JSON and its status is OK. */
    public BaseResponse2() {
        status = YMKNetworkAPI.ResponseStatus.OK;
    }

    public BaseResponse2(String data) throws IOException, JSONException {
        // A body that isn't a JSON object throws JSONException here, before any status is set.
        json = new JSONObject(data);
        // optString gives "" for a missing key, so a body without "status" reads as ERROR.
        status = parseStatus(json.optString("status"));
    }

    /** An empty status is an ERROR; one of no known name is UNKNOWN_STATUS. */
    static YMKNetworkAPI.ResponseStatus parseStatus(String value) {
        if (TextUtils.isEmpty(value)) {
            return YMKNetworkAPI.ResponseStatus.ERROR;
        }
        try {
            // Matching ignores case, so "ok" and "Ok" both give OK. Locale.US avoids
            // locale-specific case rules such as the Turkish dotless i.
            return YMKNetworkAPI.ResponseStatus.valueOf(value.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            Log.e("BaseResponse2", "unknown status: " + value);
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }

    public YMKNetworkAPI.ResponseStatus getStatus() {
        return status;
    }

    /** The "result" object of the body, or null. */
    public JSONObject getResult() {
        return json != null ? json.optJSONObject("result") : null;
    }

    /** The body, or null for a response made without one. */
    public JSONObject getJson() {
        return json;
    }

    /** The body's JSON text ("{}" for a response without a body). */
    @Override
    public String toString() {
        return json != null ? json.toString() : "{}";
    }
}
