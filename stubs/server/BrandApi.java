// Part of the content server's stand-in (see ContentServer): the brands of consultation mode (a store's app set up for
// one brand), which a brand code activates on a device.
//
// Each brand is a folder of content/brands (its name is the brand's code): brand.json holds when its use ends
// ("expires", yyyy-MM-dd), on how many devices it may be active ("maxDevices", none: any number) and its settings
// ("settings", the brand setting as the app reads it; its last change is the brand's "published" date).
// Calls: activateBrand (the code and the device: OK with the end of the brand's use; NOTFOUND for an unknown code,
// EXPIRED after its end, EXCEEDLIMITATION on one device more than it allows), getBrandSettings (the settings of the
// brands of "brandIds").
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
        server.serve("getBrandSettings", api::settings);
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

    private Reply settings(Request request) throws IOException {
        List<Object> brands = new ArrayList<>();
        for (String code : request.list("brandIds")) {
            Map<String, Object> settings = settings(content, code);
            if (settings != null) {
                brands.add(settings);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("brandList", brands);
        return Reply.ok(out);
    }

    /** The brand of the code, or null. */
    static Map<String, Object> brand(Content content, String code) throws IOException {
        if (code.isEmpty() || code.contains("/") || code.contains("..")) {
            return null;
        }
        return content.record(BRANDS + "/" + code + "/" + RECORD);
    }

    /** The brand's settings as the app reads them (its id and last change with them), or null for no such brand. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> settings(Content content, String code) throws IOException {
        Map<String, Object> brand = brand(content, code);
        if (brand == null) {
            return null;
        }
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("brandId", code);
        if (brand.get("settings") instanceof Map) {
            settings.putAll((Map<String, Object>) brand.get("settings"));
        }
        settings.put("lastModified", Content.date(Content.text(brand, "published"), 0));
        return settings;
    }
}
