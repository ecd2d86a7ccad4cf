// Stand-in for the live socket SDK JsonUtil (not rebuilt): the Gson instance of socket messages.
package ycl.socket.msg;

import com.google.gson.Gson;

public final class JsonUtil {
    public static final Gson GSON = new Gson();

    private JsonUtil() {
    }
}
