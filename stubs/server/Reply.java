// Part of the content server's stand-in (see ContentServer): an answer, its HTTP status, type and body.
package server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    final int code;
    final String type;
    final byte[] body;

    private Reply(int code, String type, byte[] body) {
        this.code = code;
        this.type = type;
        this.body = body;
    }

    /** A JSON answer. */
    public static Reply json(Object value) {
        return new Reply(200, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON answer whose "status" is OK, with the given fields after it. */
    public static Reply ok(Map<String, Object> fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "OK");
        out.putAll(fields);
        return json(out);
    }

    /** A file. */
    public static Reply file(String type, byte[] body) {
        return new Reply(200, type, body);
    }

    /** The file of the content store, unless it is missing or one of the records (the JSON files) of the store. */
    public static Reply of(java.io.File file) throws java.io.IOException {
        if (file == null || !file.isFile() || file.getName().endsWith(".json")) {
            return refused(404, "no such file");
        }
        return file(Content.type(file.getName()), java.nio.file.Files.readAllBytes(file.toPath()));
    }

    /** A refusal with its HTTP status and a line that tells why. */
    public static Reply refused(int code, String why) {
        return new Reply(code, "text/plain; charset=UTF-8", why.getBytes(StandardCharsets.UTF_8));
    }
}
