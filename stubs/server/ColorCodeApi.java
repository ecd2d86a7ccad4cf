// Part of the content server's stand-in (see ContentServer): the colour code that the app asks for at its start and
// when a call to an adviser opens the camera (RemoteModelLoader keeps it for the makeup engine).
//
// content/colorcode/codes.json names the code of each country it lists ("countries", by country code) and the code of
// the others ("default").
// Calls: getColorCode (the code of the caller's country).
package server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class ColorCodeApi {
    static final String CODES = "colorcode/codes.json";

    private final Content content;

    private ColorCodeApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        ColorCodeApi api = new ColorCodeApi(server.getContent());
        server.serve("getColorCode", api::colorCode);
    }

    @SuppressWarnings("unchecked")
    private Reply colorCode(Request request) throws IOException {
        Map<String, Object> codes = content.record(CODES);
        if (codes == null) {
            return Reply.refused(404, "no colour codes");
        }
        Object countries = codes.get("countries");
        Object code = countries instanceof Map ? ((Map<String, Object>) countries).get(request.get("country", "")) : null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("colorCode", code != null ? String.valueOf(code) : Content.text(codes, "default"));
        return Reply.ok(out);
    }
}
