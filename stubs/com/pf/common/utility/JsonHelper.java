// Stands in for com.pf.common.utility.JsonHelper of the vendor common library: the shared Gson instance and object-to-map.
package com.pf.common.utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class JsonHelper {
    protected JsonHelper() {
    }

    public static final Gson GSON = com.pf.common.json.JsonUtils.GSON;
    public static final Gson INSTANCE = GSON;

    /** The object's JSON fields as a map of names to values. */
    public static Map<String, Object> toMap(Object object) {
        return GSON.fromJson(GSON.toJsonTree(object), new TypeToken<Map<String, Object>>() {
        }.getType());
    }
}
