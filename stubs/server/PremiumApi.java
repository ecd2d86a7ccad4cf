// Part of the content server's stand-in (see ContentServer): the premium looks. A premium look is an item of the
// store whose item.json says "premium": true; no store category lists it, its collections do. Each collection is a
// folder of content/premium/collections (its name is the collection's guid): collection.json names its looks, and
// its cover picture lies beside it.
//
// Calls: getMakeupCollection (without guids: the guids of the collections, newest first; with "guids": each
// collection's payload, what it holds), getSubscriptionIds (the guids of the premium items: what needs a
// subscription); files: /files/premium/GUID/NAME (a collection's pictures).
package server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Without guids, collections loads each folder's record through collection, which turns away empty
 * guids and guids holding a slash or "..", and stamps the folder name in as the guid. It then
 * sorts the records by published date, newest first, with 0 as the date fallback, and returns the
 * guids alone. With guids, each collection that is found gets a payload whose subItems are the
 * looks StoreApi.item finds, and unknown guids and looks are dropped. subscriptionIds lists the
 * guids of store items flagged premium.
 */
final class PremiumApi {
    static final String COLLECTIONS = "premium/collections";
    static final String RECORD = "collection.json";

    private final Content content;

    private PremiumApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        PremiumApi api = new PremiumApi(server.getContent());
        server.serve("getMakeupCollection", api::collections);
        server.serve("getSubscriptionIds", api::subscriptionIds);
        server.serveFiles("premium", api::file);
    }

    private Reply collections(Request request) throws IOException {
        List<String> guids = request.list("guids");
        List<Object> items = new ArrayList<>();
        if (guids.isEmpty()) {
            List<Map<String, Object>> all = new ArrayList<>();
            for (File folder : content.folders(COLLECTIONS)) {
                Map<String, Object> collection = collection(folder.getName());
                if (collection != null) {
                    all.add(collection);
                }
            }
            all.sort(Comparator.comparingLong((Map<String, Object> c) -> Content.date(Content.text(c, "published"), 0))
                    .reversed());
            for (Map<String, Object> collection : all) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("guid", collection.get("guid"));
                items.add(item);
            }
        } else {
            for (String guid : guids) {
                Map<String, Object> collection = collection(guid);
                if (collection != null) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("guid", guid);
                    item.put("payload", payload(request, collection));
                    items.add(item);
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        return Reply.ok(out);
    }

    /** What the collection holds, as the app reads it (IAPWebStoreHelper.Payload). */
    private Map<String, Object> payload(Request request, Map<String, Object> collection) throws IOException {
        String guid = Content.text(collection, "guid");
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("collectionGUID", guid);
        payload.put("title", Content.text(collection, "title"));
        payload.put("description", Content.text(collection, "description"));
        String cover = ContentServer.fileUrl(request, "premium", guid + "/" + Content.text(collection, "thumbnail"));
        payload.put("thumbnail", thumbnail(cover));
        List<Object> subItems = new ArrayList<>();
        for (Object look : (List<?>) collection.getOrDefault("looks", new ArrayList<>())) {
            Map<String, Object> item = StoreApi.item(content, String.valueOf(look));
            if (item == null) {
                continue;
            }
            Map<String, Object> sub = new LinkedHashMap<>();
            sub.put("guid", item.get("guid"));
            sub.put("type", Content.text(item, "type"));
            sub.put("title", Content.text(item, "name"));
            sub.put("description", Content.text(item, "detail"));
            String picture = ContentServer.fileUrl(request, "store", item.get("guid") + "/" + Content.text(item, "thumbnail"));
            sub.put("thumbnail", thumbnail(picture));
            subItems.add(sub);
        }
        payload.put("subItems", subItems);
        return payload;
    }

    private static Map<String, Object> thumbnail(String url) {
        Map<String, Object> thumbnail = new LinkedHashMap<>();
        thumbnail.put("list", url);
        thumbnail.put("viewPage", url);
        return thumbnail;
    }

    private Map<String, Object> collection(String guid) throws IOException {
        if (guid.isEmpty() || guid.contains("/") || guid.contains("..")) {
            return null;
        }
        Map<String, Object> collection = content.record(COLLECTIONS + "/" + guid + "/" + RECORD);
        if (collection != null) {
            collection.put("guid", guid);
        }
        return collection;
    }

    private Reply subscriptionIds(Request request) throws IOException {
        List<Object> guids = new ArrayList<>();
        for (Map<String, Object> item : StoreApi.items(content)) {
            if (Content.flag(item, "premium")) {
                guids.add(Content.text(item, "guid"));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", guids);
        return Reply.ok(out);
    }

    private Reply file(Request request) throws IOException {
        return Reply.of(content.file(COLLECTIONS + "/" + request.path));
    }
}
