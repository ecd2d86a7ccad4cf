// Part of the content server's stand-in (see ContentServer): the beauty tips, categories of films (makeup videos).
//
// Each category is a folder of content/tips (any name): category.json describes it (its id, names, cover picture and
// where the picture and the name sit on the cover page), and each folder under its films/ is one film: film.json
// (its id, description, source, publishing date, the picture and the page or video it plays, a file of its folder or
// an address) and its files.
// Calls: getStatus's "categories" (each category's newest film id and last change, which the app's caches follow; see
// status), getContentList (the categories, paged by sindex (from 1) and count), getCategoryContent (a category's films,
// newest first, paged the same way), getFilmIds (a film was opened: its views are counted); files: /files/tips/PATH.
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

final class TipsApi {
    static final String TIPS = "tips";
    static final String CATEGORY = "category.json";
    static final String FILMS = "films";
    static final String FILM = "film.json";

    private final Content content;
    /** The views of each film since the server started, by film id. */
    private final Map<Long, AtomicLong> views = new ConcurrentHashMap<>();

    private TipsApi(Content content) {
        this.content = content;
    }

    static void register(ContentServer server) {
        TipsApi api = new TipsApi(server.getContent());
        server.serve("getContentList", api::categories);
        server.serve("getCategoryContent", api::films);
        server.serve("getFilmIds", api::viewed);
        server.serveFiles(TIPS, api::file);
    }

    /**
     * The beauty tips' part of the server's status (getStatus): each category with its newest film's id and its last
     * change, the time of the newest change of any category ("categoryLastModified") and that as the version.
     */
    static void status(Content content, Map<String, Object> out) throws IOException {
        List<Object> categories = new ArrayList<>();
        long newest = 0;
        for (Map<String, Object> category : categories(content)) {
            long maxFilmId = 0;
            long modified = Content.date(Content.text(category, "published"), 0);
            for (Map<String, Object> film : films(content, category)) {
                maxFilmId = Math.max(maxFilmId, Content.number(film, "filmId"));
                modified = Math.max(modified, Content.date(Content.text(film, "published"), 0));
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("categoryId", Content.number(category, "categoryId"));
            entry.put("maxFilmId", maxFilmId);
            entry.put("showNew", Content.flag(category, "showNew"));
            entry.put("lastModified", modified);
            categories.add(entry);
            newest = Math.max(newest, modified);
        }
        out.put("categories", categories);
        out.put("categoryLastModified", newest);
        out.put("version", newest);
    }

    // ---------------------------------------------------------------- calls

    private Reply categories(Request request) throws IOException {
        List<Object> page = new ArrayList<>();
        List<Map<String, Object>> categories = categories(content);
        for (Map<String, Object> category : page(categories, request)) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("categoryId", Content.number(category, "categoryId"));
            out.put("name", Content.text(category, "name"));
            out.put("longName", Content.text(category, "longName"));
            out.put("coverImgURL", url(request, category, Content.text(category, "cover")));
            for (String key : new String[] {"x", "y", "w", "h", "textX", "textY", "textW", "textH"}) {
                out.put(key, Content.number(category, key));
            }
            page.add(out);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("categoryList", page);
        out.put("total", categories.size());
        return Reply.ok(out);
    }

    private Reply films(Request request) throws IOException {
        long id = request.number("categoryId", -1);
        Map<String, Object> category = null;
        for (Map<String, Object> each : categories(content)) {
            if (Content.number(each, "categoryId") == id) {
                category = each;
            }
        }
        if (category == null) {
            return Reply.refused(404, "no such category: " + id);
        }
        List<Map<String, Object>> films = films(content, category);
        films.sort(Comparator.comparingLong((Map<String, Object> film) -> Content.date(Content.text(film, "published"), 0))
                .thenComparingLong(film -> Content.number(film, "filmId")).reversed());
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> film : page(films, request)) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("filmId", Content.number(film, "filmId"));
            out.put("description", Content.text(film, "description"));
            out.put("source", Content.text(film, "source"));
            out.put("videoURL", url(request, film, Content.text(film, "video")));
            out.put("thumbnailURL", url(request, film, Content.text(film, "thumbnail")));
            page.add(out);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("filmList", page);
        out.put("total", films.size());
        return Reply.ok(out);
    }

    private Reply viewed(Request request) {
        List<Object> counted = new ArrayList<>();
        for (String id : request.list("filmIds")) {
            try {
                Map<String, Object> film = new LinkedHashMap<>();
                film.put("filmId", Long.parseLong(id));
                film.put("views", views.computeIfAbsent(Long.parseLong(id), k -> new AtomicLong()).incrementAndGet());
                counted.add(film);
            } catch (NumberFormatException e) {
                return Reply.refused(400, "not a film id: " + id);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("films", counted);
        return Reply.ok(out);
    }

    private Reply file(Request request) throws IOException {
        return Reply.of(content.file(TIPS + "/" + request.path));
    }

    // ---------------------------------------------------------------- the tips

    /** The categories, ordered by their "order", each with its "path" (its folder under the content folder). */
    private static List<Map<String, Object>> categories(Content content) throws IOException {
        List<Map<String, Object>> categories = new ArrayList<>();
        for (File folder : content.folders(TIPS)) {
            Map<String, Object> category = content.record(TIPS + "/" + folder.getName() + "/" + CATEGORY);
            if (category != null) {
                category.put("path", TIPS + "/" + folder.getName());
                categories.add(category);
            }
        }
        categories.sort(Comparator.comparingLong(category -> Content.number(category, "order")));
        return categories;
    }

    /** The films of the category, each with its "path". */
    private static List<Map<String, Object>> films(Content content, Map<String, Object> category) throws IOException {
        List<Map<String, Object>> films = new ArrayList<>();
        String path = Content.text(category, "path") + "/" + FILMS;
        for (File folder : content.folders(path)) {
            Map<String, Object> film = content.record(path + "/" + folder.getName() + "/" + FILM);
            if (film != null) {
                film.put("path", path + "/" + folder.getName());
                films.add(film);
            }
        }
        return films;
    }

    /** The page that sindex (the first one's place, from 1) and count ask for. */
    private static <T> List<T> page(List<T> all, Request request) {
        int from = (int) Math.min(Math.max(0, request.number("sindex", 1) - 1), all.size());
        int to = (int) Math.min(all.size(), from + Math.max(0, request.number("count", all.size())));
        return all.subList(from, to);
    }

    /** An address as it is (http...), else the URL of the file of the record's folder; "" for none. */
    private static String url(Request request, Map<String, Object> record, String file) {
        if (file.isEmpty() || file.contains("://")) {
            return file;
        }
        return ContentServer.fileUrl(request, TIPS, Content.text(record, "path").substring(TIPS.length() + 1) + "/" + file);
    }
}
