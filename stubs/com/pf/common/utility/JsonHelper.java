// Stands in for com.pf.common.utility.JsonHelper of the vendor common library: the shared Gson instance and object-to-map.
package com.pf.common.utility;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonHelper {
    protected JsonHelper() {
    }

    public static final Gson GSON = com.pf.common.json.JsonUtils.GSON;
    public static final Gson INSTANCE = GSON;

    /** The object's JSON fields as a map of names to values (each value as its JSON text; strings as they are). */
    public static Map<String, String> toMap(Object object) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : GSON.toJsonTree(object).getAsJsonObject().entrySet()) {
            JsonElement value = e.getValue();
            if (value == null || value.isJsonNull()) {
                continue;
            }
            map.put(e.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return map;
    }
}
