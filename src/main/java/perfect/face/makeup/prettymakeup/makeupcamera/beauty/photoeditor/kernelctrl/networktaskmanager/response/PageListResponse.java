/*
 * Parses a list of pages into a map from page ID to Page. Lookups of unknown IDs return a shared
 * empty Page rather than null. PageLookup gives the same lookup over a response's map, or over a
 * map supplied by the caller, without keeping the response. Each Page keeps its source JSON and
 * reads its ID, its URL as a URI, and its zip URL.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class PageListResponse extends BaseResponse2 {
    private Map<String, Page> pages;

    public PageListResponse(final String body) throws IOException, JSONException {
        super(body);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // On a non-OK status pages becomes an empty map, as it does for a missing pages array below.
            pages = Collections.emptyMap();
            return;

        }

        final JSONObject json = this.json;
        // optJSONArray gives null when pages is missing or is not an array.
        final JSONArray array = json.optJSONArray("pages");
        if (array == null) {
            pages = Collections.emptyMap();
            return;
        }

        pages = new HashMap<>(array.length());

        for (int i = 0; i < array.length(); ++i) {
            final JSONObject item = array.optJSONObject(i);
            // Elements that are not objects are skipped without an entry.
            if (item == null) {
                continue;
            }

            final Page page = new Page(item);
            // The key is the raw id, which is an empty string when id is missing, while
            // Page.pageId falls back to "0" in that case. Duplicate IDs keep the last page.
            pages.put(item.optString("id"), page);
        }
    }

    /**
     * pages is set on every path of the constructor, and each stored value is a Page, so this
     * never returns null.
     */
    public Page getPage(final String pageId) {
        if (!pages.containsKey(pageId)) {
            return Page.EMPTY;
        }

        return pages.get(pageId);
    }

    /**
     * Looks up pages the same way as getPage, from a map held on its own.
     */
    public static final class PageLookup {
        private final Map<String, Page> pages;

        private PageLookup(final Map<String, Page> pages) {
            // Rejects a null map; a response always has one.
            this.pages = Objects.requireNonNull(pages);
        }

        public Page getPage(final String pageId) {
            if (!pages.containsKey(pageId)) {
                return Page.EMPTY;
            }

            return pages.get(pageId);
        }

        public static PageLookup of(final PageListResponse src) {
            // Shares the response's map rather than copying it.
            return new PageLookup(src.pages);
        }

        public static PageLookup of(final Map<String, Page> pages) {
            return new PageLookup(pages);
        }

    }

    public static class Page {
        static final Page EMPTY = new Page(new JSONObject());

        public Page(final JSONObject json) {
            this.json = json;

            pageId = json.optString("id", "0");
            // URI.create throws IllegalArgumentException for a malformed pageURL; during parsing
            // that exception leaves the PageListResponse constructor.
            pageUrl = URI.create(json.optString("pageURL", "http://none"));
            pageZipUrl = json.optString("pageZipURL");
        }

        public final JSONObject json;
        public final String pageId;
        public final URI pageUrl;

        public final String pageZipUrl;
    }
}
