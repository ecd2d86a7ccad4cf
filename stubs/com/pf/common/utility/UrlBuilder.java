// Stands in for com.pf.common.utility.UrlBuilder of the vendor common library: a URL with its query or form
// parameters (and multipart files), as handed to the network task manager.
package com.pf.common.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UrlBuilder {
    /** A file part of a multipart request. */
    public static final class FilePart {
        public final String name;
        public final byte[] data;
        public final String contentType;
        public final String fileName;

        FilePart(String name, byte[] data, String contentType, String fileName) {
            this.name = name;
            this.data = data;
            this.contentType = contentType;
            this.fileName = fileName;
        }
    }

    private final String baseUrl;
    private final List<String[]> params = new ArrayList<>();
    private final List<FilePart> files = new ArrayList<>();
    private String contentType;

    /** The url may hold a query already; its parameters are kept. */
    public UrlBuilder(String url) {
        int q = url.indexOf('?');
        baseUrl = q < 0 ? url : url.substring(0, q);
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                params.add(new String[]{decode(eq < 0 ? pair : pair.substring(0, eq)),
                        eq < 0 ? "" : decode(pair.substring(eq + 1))});
            }
        }
    }

    public UrlBuilder addParameter(String name, Object value) {
        params.add(new String[]{name, String.valueOf(value)});
        return this;
    }

    /** Sets the parameter: its first value is replaced, or it is added when missing. */
    public UrlBuilder setParameter(String name, Object value) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                p[1] = String.valueOf(value);
                return this;
            }
        }
        return addParameter(name, value);
    }

    public UrlBuilder addParam(String name, Object value) {
        return addParameter(name, value);
    }

    public UrlBuilder add(String name, Object value) {
        return addParameter(name, value);
    }

    public UrlBuilder appendQueryParameter(String name, Object value) {
        return addParameter(name, value);
    }

    public UrlBuilder addFile(String name, byte[] data, String contentType, String fileName) {
        files.add(new FilePart(name, data, contentType, fileName));
        return this;
    }

    public UrlBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /** The first value of the parameter, or null. */
    public String getParameter(String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    /** The url without its parameters. */
    public String getUrl() {
        return baseUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public List<String[]> getParameters() {
        return Collections.unmodifiableList(params);
    }

    public List<FilePart> getFiles() {
        return Collections.unmodifiableList(files);
    }

    /** The parameters url-encoded as name=value pairs joined by '&'. */
    public String getQuery() {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(p[0])).append('=').append(encode(p[1]));
        }
        return sb.toString();
    }

    /** The url with all parameters in its query. */
    public String build() {
        String query = getQuery();
        return query.isEmpty() ? baseUrl : baseUrl + "?" + query;
    }

    public String buildUrl() {
        return build();
    }

    @Override
    public String toString() {
        return build();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
