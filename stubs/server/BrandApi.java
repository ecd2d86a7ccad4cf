// Part of the content server's stand-in (see ContentServer): the brands of consultation mode (a store's app set up for
// one brand), which a brand code activates on a device.
//
// Each brand is a folder of content/brands (its name is the brand's code): brand.json holds its name, when its use ends
// ("expires", yyyy-MM-dd) and on how many devices it may be active ("maxDevices", none: any number).
// Calls: activateBrand (the code and the device: OK with the end of the brand's use; NOTFOUND for an unknown code,
// EXPIRED after its end, EXCEEDLIMITATION on one device more than it allows).
package server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class BrandApi {
    static final String BRANDS = "brands";
    static final String RECORD = "brand.json";

    private final Content content;
    /** The devices each brand was activated on since the server started, by brand code. */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();

    private BrandApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        BrandApi api = new BrandApi(server.getContent());
        server.serve("activateBrand", api::activate);
    }

    private Reply activate(Request request) throws IOException {
        String code = request.get("brandId", "");
        Map<String, Object> brand = brand(content, code);
        Map<String, Object> out = new LinkedHashMap<>();
        if (brand == null) {
            out.put("status", "NOTFOUND");
            return Reply.json(out);
        }
        long expires = Content.date(Content.text(brand, "expires"), Long.MAX_VALUE);
        long allowed = brand.containsKey("maxDevices") ? Content.number(brand, "maxDevices") : Long.MAX_VALUE;
        Set<String> active = devices.computeIfAbsent(code, k -> ConcurrentHashMap.newKeySet());
        String status = "OK";
        synchronized (active) {
            String device = request.get("deviceId", "");
            if (expires <= System.currentTimeMillis()) {
                status = "EXPIRED";
            } else if (!active.contains(device) && active.size() >= allowed) {
                status = "EXCEEDLIMITATION";
            } else {
                active.add(device);
            }
        }
        out.put("status", status);
        out.put("expiredDate", expires);
        return Reply.json(out);
    }

    /** The brand of the code, or null. */
    static Map<String, Object> brand(Content content, String code) throws IOException {
        if (code.isEmpty() || code.contains("/") || code.contains("..")) {
            return null;
        }
        return content.record(BRANDS + "/" + code + "/" + RECORD);
    }
}
