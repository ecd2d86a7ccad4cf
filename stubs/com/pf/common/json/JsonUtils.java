// Stands in for com.pf.common.json.JsonUtils of the vendor common library: the shared Gson instance.
package com.pf.common.json;

import com.google.gson.Gson;

public final class JsonUtils {
    private JsonUtils() {
    }

    public static final Gson GSON = new Gson();
    public static final Gson INSTANCE = GSON;
    public static final Gson PARSER = GSON;
    public static final Gson mapper = GSON;
}
