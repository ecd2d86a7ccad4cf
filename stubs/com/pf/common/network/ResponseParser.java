// Stands in for com.pf.common.network.ResponseParser of the vendor common library: turns a response body into
// the result of a network task.
package com.pf.common.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public interface ResponseParser<T> extends ResponseConverter<T> {
    /** The body read as JSON of the given type. */
    class GsonParser<T> extends ResponseConverter.GsonConverter<T> implements ResponseParser<T> {
        public GsonParser(Gson gson, TypeToken<T> type) {
            super(gson, type);
        }
    }
}
