// Stand-in for the live socket SDK JsonHelper (not rebuilt): writes socket messages as JSON.
package ycl.socket.msg;

import com.google.gson.Gson;

public final class JsonHelper {
    public static final JsonHelper INSTANCE = new JsonHelper();
    public static final Gson GSON = JsonUtil.GSON;

    private JsonHelper() {
    }

    public String toJson(Object value) {
        return GSON.toJson(value);
    }
}
