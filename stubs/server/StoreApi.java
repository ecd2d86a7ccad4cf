// Part of the content server's stand-in (see ContentServer): the makeup store. Its items are the folders of
// content/store/items (the folder's name is the item's guid): item.json describes the item, the other files are what
// its download holds (the template file makeup_template.xml and its pictures), zipped flat as the app unpacks them.
// content/store/categories.json names the store's categories by the ids the app gives them.
//
// Calls: getMakeupTree (the categories with their items' ids and times), getMakeupItemList (a category's items,
// filtered by type, country and template version, ordered TOP (most downloaded) or NEW (newest first) and paged by
// sindex/count; or the items of the ids "mkIds"), getMakeupItemByGuids (the items of the guids); files:
// /files/store/GUID.zip (the download; refused for an item without its template file) and /files/store/GUID/NAME
// (its pictures).
package server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class StoreApi {
    static final String ITEMS = "store/items";
    static final String CATEGORIES = "store/categories.json";
    static final String RECORD = "item.json";
    static final String TEMPLATE = "makeup_template.xml";

    private final Content content;
    /** The downloads served since the server started, by guid; added to each item's "downloads" of the store. */
    private final Map<String, AtomicLong> downloads = new ConcurrentHashMap<>();

    private StoreApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        StoreApi api = new StoreApi(server.getContent());
        server.serve("getMakeupItemList", api::itemList);
        server.serve("getMakeupItemByGuids", api::itemsByGuids);
        server.serve("getMakeupTree", api::tree);
        server.serveFiles("store", api::file);
    }

    // ---------------------------------------------------------------- calls

    private Reply itemList(Request request) throws IOException {
        List<String> ids = request.list("mkIds");
        if (!ids.isEmpty()) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> item : items(content)) {
                if (ids.contains(String.valueOf(Content.number(item, "id")))) {
                    found.add(answer(content, request, item));
                }
            }
            return list(found, found.size());
        }
        long category = request.number("categoryId", -1);
        String type = request.get("type", "");
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : items(content)) {
            if (Content.number(item, "categoryId") == category
                    && (type.isEmpty() || type.equalsIgnoreCase(Content.text(item, "type")))
                    && availableIn(item, request.get("country", ""))) {
                items.add(item);
            }
        }
        Comparator<Map<String, Object>> newest = Comparator.comparingLong(StoreApi::lastModified).reversed();
        items.sort("TOP".equalsIgnoreCase(request.get("order", "NEW"))
                ? Comparator.comparingLong(this::downloadCount).reversed().thenComparing(newest) : newest);
        int from = (int) Math.min(Math.max(0, request.number("sindex", 0)), items.size());
        int to = (int) Math.min(items.size(), from + Math.max(0, request.number("count", items.size())));
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> item : items.subList(from, to)) {
            page.add(answer(content, request, item));
        }
        return list(page, items.size());
    }

    private Reply itemsByGuids(Request request) throws IOException {
        List<Object> found = new ArrayList<>();
        for (String guid : request.list("guids")) {
            Map<String, Object> item = item(content, guid);
            if (item != null && availableIn(item, request.get("country", ""))) {
                found.add(answer(content, request, item));
            }
        }
        return list(found, found.size());
    }

    /** The store's categories (categoryId -1: all of them) with their items' ids and times. */
    private Reply tree(Request request) throws IOException {
        long asked = request.number("categoryId", -1);
        List<Map<String, Object>> items = items(content);
        List<Object> categories = new ArrayList<>();
        for (Map<String, Object> category : content.list(CATEGORIES)) {
            long id = Content.number(category, "id");
            if (asked >= 0 && asked != id) {
                continue;
            }
            long lastModified = 0;
            List<Object> members = new ArrayList<>();
            for (Map<String, Object> item : items) {
                if (Content.number(item, "categoryId") == id && availableIn(item, request.get("country", ""))) {
                    Map<String, Object> member = new LinkedHashMap<>();
                    member.put("mkId", Content.number(item, "id"));
                    member.put("guid", item.get("guid"));
                    member.put("lastModified", lastModified(item));
                    members.add(member);
                    lastModified = Math.max(lastModified, lastModified(item));
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("categoryId", String.valueOf(id));
            out.put("lastModified", String.valueOf(lastModified));
            out.put("internalName", Content.text(category, "name"));
            out.put("makeupItems", members);
            categories.add(out);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("makeupItemTree", categories);
        return Reply.ok(out);
    }

    private Reply file(Request request) throws IOException {
        String path = request.path;
        if (path.endsWith(".zip") && path.indexOf('/') < 0) {
            String guid = path.substring(0, path.length() - ".zip".length());
            File folder = folder(content, guid);
            if (folder == null || !new File(folder, TEMPLATE).isFile()) {
                return Reply.refused(404, "no download for " + guid);
            }
            downloads.computeIfAbsent(guid, k -> new AtomicLong()).incrementAndGet();
            return Reply.file("application/zip", Content.zip(folder, RECORD));
        }
        return Reply.of(content.file(ITEMS + "/" + path));
    }

    // ---------------------------------------------------------------- the items

    /** Every item of the store, each with its "guid" (its folder's name). */
    static List<Map<String, Object>> items(Content content) throws IOException {
        List<Map<String, Object>> items = new ArrayList<>();
        for (File folder : content.folders(ITEMS)) {
            Map<String, Object> item = item(content, folder.getName());
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /** The item of the guid, or null. */
    static Map<String, Object> item(Content content, String guid) throws IOException {
        if (folder(content, guid) == null) {
            return null;
        }
        Map<String, Object> item = content.record(ITEMS + "/" + guid + "/" + RECORD);
        if (item != null) {
            item.put("guid", guid);
        }
        return item;
    }

    private static File folder(Content content, String guid) {
        File folder = guid.isEmpty() || guid.contains("/") || guid.contains("..") ? null : content.file(ITEMS + "/" + guid);
        return folder != null && folder.isDirectory() ? folder : null;
    }

    /** An item with no "countries" is sold everywhere. */
    private static boolean availableIn(Map<String, Object> item, String country) {
        Object countries = item.get("countries");
        return !(countries instanceof List) || ((List<?>) countries).isEmpty() || ((List<?>) countries).contains(country);
    }

    private long downloadCount(Map<String, Object> item) {
        AtomicLong served = downloads.get(Content.text(item, "guid"));
        return Content.number(item, "downloads") + (served != null ? served.get() : 0);
    }

    /** The item's "published" date in milliseconds. */
    static long lastModified(Map<String, Object> item) {
        return Content.date(Content.text(item, "published"), 0L);
    }

    /** The newest item's time: the version of the store's content. */
    static long version(Content content) throws IOException {
        long version = 0;
        for (Map<String, Object> item : items(content)) {
            version = Math.max(version, lastModified(item));
        }
        return version;
    }

    /** The item as the app's item list reads it (MakeupItemMetadata). */
    static Map<String, Object> answer(Content content, Request request, Map<String, Object> item) throws IOException {
        String guid = Content.text(item, "guid");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", Content.number(item, "id"));
        out.put("guid", guid);
        out.put("type", Content.text(item, "type"));
        out.put("name", Content.text(item, "name"));
        out.put("localizedName", Content.text(item, "name"));
        out.put("detail", Content.text(item, "detail"));
        // 2: this app's template version is lower than the item's. The item lists send it as makeupVer; the lookups
        // send it as a contentVer beside the API's own (7.0), so the highest one counts.
        double version = 0;
        for (String value : request.list(request.list("makeupVer").isEmpty() ? "contentVer" : "makeupVer")) {
            try {
                version = Math.max(version, Double.parseDouble(value));
            } catch (NumberFormatException e) {
                // not a version
            }
        }
        int status = version > 0 && version < Content.number(item, "makeupVer") ? 2 : 0;
        out.put("status", status);
        out.put("templateVersionStatus", status);
        out.put("lastModified", lastModified(item));
        File folder = folder(content, guid);
        if (folder != null && new File(folder, TEMPLATE).isFile()) {
            out.put("downloadFileSize", Content.zip(folder, RECORD).length);
        }
        out.put("downloadurl", ContentServer.fileUrl(request, "store", guid + ".zip"));
        out.put("promotion", Content.flag(item, "premium"));
        for (String picture : new String[] {"thumbnail", "image"}) {
            if (!Content.text(item, picture).isEmpty()) {
                out.put(picture, ContentServer.fileUrl(request, "store", guid + "/" + Content.text(item, picture)));
            }
        }
        return out;
    }

    private static Reply list(List<Object> items, int total) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("itemList", items);
        out.put("totalCount", total);
        return Reply.ok(out);
    }
}
