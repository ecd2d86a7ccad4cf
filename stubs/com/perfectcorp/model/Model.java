// Stand-in for the vendor service SDK Model (not rebuilt): the base of the JSON data models, read and written with Gson.
package com.perfectcorp.model;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Reads and writes JSON through one shared Gson that writes each Uri as its string and parses it
 * back. The object readers give null for null input or a Gson parse error. The string list readers
 * give an empty list for null input and null when the array or any element fails to parse, and
 * keep elements already of the asked type as they are.
 */
public class Model {
    /** A JSON object of named values of one type. */
    public static class JSONMap<T> extends HashMap<String, T> {
    }

    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, (JsonSerializer<Uri>) (src, type, context) -> new JsonPrimitive(src.toString()))
            .registerTypeHierarchyAdapter(Uri.class, (JsonDeserializer<Uri>) (json, type, context) -> Uri.parse(json.getAsString()))
            .create();

    private static <T> T read(Class<T> type, String json) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static <T> List<T> readList(Class<T> type, String json) {
        List<T> list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                list.add(type.isInstance(item) ? type.cast(item) : GSON.fromJson(item.toString(), type));
            }
        } catch (Exception e) {
            return null;
        }
        return list;
    }

    public static <T> T parse(Class<T> type, String json) {
        return read(type, json);
    }

    public static <T> T parse(Class<T> type, JSONObject json) {
        return json != null ? read(type, json.toString()) : null;
    }

    public static <T> T parseFromJSON(Class<T> type, String json) {
        return read(type, json);
    }

    public static <T> T fromJson(Class<T> type, String json) {
        return read(type, json);
    }

    public static <T> T fromJsonObject(Class<T> type, JSONObject json) {
        return json != null ? read(type, json.toString()) : null;
    }

    public static <T> List<T> parseList(Class<T> type, String json) {
        return readList(type, json);
    }

    public static <T> ArrayList<T> parseList(Class<T> type, JSONArray json) {
        return json != null ? new ArrayList<>(readList(type, json.toString())) : null;
    }

    public static <T> List<T> listFromJson(Class<T> type, String json) {
        return readList(type, json);
    }

    public static <T> JSONMap<T> parseJSONMap(Class<T> type, String json) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, TypeToken.getParameterized(JSONMap.class, type).getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJSON(Object value) {
        return GSON.toJson(value);
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static String toJsonArray(Collection<?> values) {
        return GSON.toJson(values);
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
