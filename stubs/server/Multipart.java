// Part of the content server's stand-in (see ContentServer): the parts of a multipart/form-data body (an upload), as
// the app's network layer sends them: text fields and files, each by its name.
package server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class Multipart {
    /** One part: its bytes, and its file name ("" for a text field). */
    static final class Part {
        final byte[] data;
        final String fileName;

        Part(byte[] data, String fileName) {
            this.data = data;
            this.fileName = fileName;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /** The parts of the request's body by name; empty when it is not a multipart body. */
    static Map<String, Part> parts(Request request) {
        Map<String, Part> parts = new LinkedHashMap<>();
        int at = request.type.indexOf("boundary=");
        if (!request.type.startsWith("multipart/form-data") || at < 0) {
            return parts;
        }
        byte[] boundary = ("--" + request.type.substring(at + "boundary=".length()).trim()).getBytes(StandardCharsets.UTF_8);
        byte[] body = request.body;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersAt = start + boundary.length + 2; // past the boundary's line end
            int dataAt = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headersAt);
            int next = indexOf(body, boundary, headersAt);
            if (dataAt < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersAt, dataAt - headersAt, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, new Part(Arrays.copyOfRange(body, dataAt + 4, next - 2), attribute(headers, "filename") != null
                        ? attribute(headers, "filename") : ""));
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
