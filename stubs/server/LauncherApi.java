// Part of the content server's stand-in (see ContentServer): what the app asks at its start and the launcher shows.
//
// Calls: init (the caller's country, the server's time and the versions of the content that badges follow),
// getStatus (the versions of the content: the store's newest item), getBanner (the banners of the asked ad units
// that have not ended, or the one of the asked item id); files: /files/launcher/ID.zip (a banner's pictures).
// Each banner is a folder of content/launcher/banners (its name is the banner's id): banner.json describes it, and
// its pictures are named as the app looks for them after unzipping (banner_16to9.jpg, banner_4to3.jpg).
package server;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LauncherApi {
    static final String BANNERS = "launcher/banners";
    static final String RECORD = "banner.json";

    private final Content content;

    private LauncherApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        LauncherApi api = new LauncherApi(server.getContent());
        server.serve("init", api::init);
        server.serve("getStatus", api::status);
        server.serve("getBanner", api::banners);
        server.serveFiles("launcher", api::file);
    }

    private Reply init(Request request) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("countryCode", country(request));
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        out.put("currentDate", format.format(new Date()));
        Map<String, Object> badges = new LinkedHashMap<>();
        badges.put("extra", StoreApi.version(content));
        out.put("newBadge", badges);
        return Reply.ok(out);
    }

    /** The country the caller named, else that of its language ("en_US": US). */
    static String country(Request request) {
        String country = request.get("countryCode", request.get("country", ""));
        String lang = request.get("lang", "");
        return !country.isEmpty() ? country : lang.contains("_") ? lang.substring(lang.indexOf('_') + 1) : "";
    }

    private Reply status(Request request) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        long store = StoreApi.version(content);
        out.put("extraVersion", store);
        out.put("treeVersion", store);
        return Reply.ok(out);
    }

    private Reply banners(Request request) throws IOException {
        String itemId = request.get("adUnitItemID", "");
        List<Object> bundles = new ArrayList<>();
        for (String unit : request.list("adUnitIDs")) {
            List<Object> banners = new ArrayList<>();
            for (File folder : content.folders(BANNERS)) {
                Map<String, Object> banner = content.record(BANNERS + "/" + folder.getName() + "/" + RECORD);
                long ends = banner == null ? 0 : Content.date(Content.text(banner, "ends"), Long.MAX_VALUE);
                if (banner != null && unit.equals(Content.text(banner, "adUnitID")) && ends > System.currentTimeMillis()
                        && (itemId.isEmpty() || itemId.equals(folder.getName()))) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("adUnitItemID", folder.getName());
                    out.put("type", Content.text(banner, "type"));
                    out.put("bannerTitle", Content.text(banner, "title"));
                    out.put("adImageURL", ContentServer.fileUrl(request, "launcher", folder.getName() + ".zip"));
                    out.put("actionURL", Content.text(banner, "action"));
                    out.put("rotationMS", Content.number(banner, "rotationSeconds") * 1000);
                    out.put("lastModified", Content.date(Content.text(banner, "published"), 0));
                    out.put("endDate", ends);
                    banners.add(out);
                }
            }
            if (!banners.isEmpty()) {
                Map<String, Object> adUnit = new LinkedHashMap<>();
                adUnit.put("adUnitID", unit);
                Map<String, Object> bundle = new LinkedHashMap<>();
                bundle.put("adUnit", adUnit);
                bundle.put("banners", banners);
                bundles.add(bundle);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", bundles);
        return Reply.ok(out);
    }

    /** A banner's pictures, zipped flat as the app unpacks them into the banner's folder. */
    private Reply file(Request request) throws IOException {
        String id = request.path.endsWith(".zip") ? request.path.substring(0, request.path.length() - 4) : "";
        File folder = id.isEmpty() || id.contains("/") || id.contains("..") ? null : content.file(BANNERS + "/" + id);
        if (folder == null || !new File(folder, RECORD).isFile()) {
            return Reply.refused(404, "no such banner: " + request.path);
        }
        return Reply.file("application/zip", Content.zip(folder, RECORD));
    }
}
