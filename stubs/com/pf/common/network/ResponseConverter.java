// Stands in for com.pf.common.network.ResponseConverter of the vendor common library: turns a response body into
// the result of a network task.
package com.pf.common.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public interface ResponseConverter<T> {
    T convert(String response);

    /** The body as it is. */
    class StringConverter implements ResponseConverter<String> {
        @Override
        public String convert(String response) {
            return response;
        }
    }

    /** The body read as JSON of the given type. */
    class GsonConverter<T> implements ResponseConverter<T> {
        private final Gson gson;
        private final TypeToken<T> type;

        public GsonConverter(Gson gson, TypeToken<T> type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public T convert(String response) {
            return gson.fromJson(response, type.getType());
        }
    }

    /** The body read as JSON of the given type. */
    class JsonConverter<T> extends GsonConverter<T> {
        public JsonConverter(Gson gson, TypeToken<T> type) {
            super(gson, type);
        }
    }
}
