// Part of the content server's stand-in (see ContentServer): one call as it came, its parameters read from the
// query and from a form body, as the app's network layer sends them.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public final class Request {
    public final String method;
    /** The path after the area's prefix, e.g. "getMakeupItemList" or "download/GUID.zip". */
    public final String path;
    /** The server's own base URL as the caller named it (scheme, host and port), for the URLs in answers. */
    public final String base;
    private final Map<String, List<String>> params = new LinkedHashMap<>();

    Request(HttpExchange exchange, String path) throws IOException {
        this.method = exchange.getRequestMethod();
        this.path = path;
        String host = exchange.getRequestHeaders().getFirst("Host");
        this.base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        read(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            read(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }
    }

    private void read(String query) throws UnsupportedEncodingException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    /** The parameter's first value, or the default when the call has none. */
    public String get(String name, String otherwise) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? otherwise : values.get(0);
    }

    /** The parameter as a number; the default when it is missing or not a number. */
    public long number(String name, long otherwise) {
        try {
            return Long.parseLong(get(name, "").trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Every value of the parameter, each split at commas (the app sends lists either way). */
    public List<String> list(String name) {
        List<String> out = new ArrayList<>();
        for (String value : params.getOrDefault(name, Collections.emptyList())) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(method).append(' ').append(path);
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            out.append(out.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=').append(String.join(",", e.getValue()));
        }
        return out.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
