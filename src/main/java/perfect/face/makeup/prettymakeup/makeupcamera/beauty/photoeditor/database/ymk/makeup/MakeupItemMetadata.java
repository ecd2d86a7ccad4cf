package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One makeup item of the store (a look or a single-feature item) as the item list describes it.
 * The JSON it was read from is kept, so it can be stored and written out again unchanged.
 */
public class MakeupItemMetadata {

    /**
     * Stands for "no metadata found"; compared by identity.
     */
    public static final MakeupItemMetadata EMPTY = new MakeupItemMetadata();

    /**
     * The "type" of the items that are whole looks.
     */
    private static final String TYPE_LOOK = "look";

    private final JSONObject json;
    private final long id;
    private final String guid;
    private final String type;
    private final String name;
    private final String localizedName;
    private final String label;
    private final String detail;
    private final int status;
    private final long lastModified;
    private final long size;
    private final URI uri;
    private final URI thumbnailUri;
    private final URI imageUri;
    private final String inplaceUrl;
    private final String templateGuid;
    private final String funGuid;
    private final String filterGuid;
    private final String itemFilterGuid;
    private final boolean builtIn;
    private final boolean promotion;
    private final boolean liveSupported;
    private final boolean photoSupported;
    private final List<UrlItem> folderList;
    private final List<URI> imageUris;
    private final List<String> names;

    /**
     * Only used to build EMPTY. Every getter on it returns an empty, zero, false or null value.
     */
    private MakeupItemMetadata() {
        this.json = new JSONObject();
        this.id = 0L;
        this.guid = "";
        this.type = "";
        this.name = "";
        this.localizedName = "";
        this.label = "";
        this.detail = "";
        this.status = 0;
        this.lastModified = 0L;
        this.size = 0L;
        this.uri = null;
        this.thumbnailUri = null;
        this.imageUri = null;
        this.inplaceUrl = "";
        this.templateGuid = "";
        this.funGuid = "";
        this.filterGuid = "";
        this.itemFilterGuid = "";
        this.builtIn = false;
        this.promotion = false;
        this.liveSupported = false;
        this.photoSupported = false;
        this.folderList = Collections.emptyList();
        this.imageUris = Collections.emptyList();
        this.names = Collections.emptyList();
    }

    /**
     * Reads one entry of the item list. An entry without a GUID, or with a malformed URL, is
     * rejected with ParseException.
     */
    public MakeupItemMetadata(JSONObject json) throws ParseException {
        this.json = json;
        this.guid = json.optString("guid");
        // The GUID is the storage key in MakeupItemDao, so an entry without one is rejected rather
        // than kept.
        if (TextUtils.isEmpty(guid)) {
            throw new ParseException("makeup item without guid: " + json, 0);
        }
        // A missing id gives 0. MakeupItemDao stores it as ItemId, which is why that column is not
        // unique.
        this.id = json.optLong("id", 0L);
        this.type = json.optString("type");
        this.name = json.optString("name");
        this.localizedName = json.optString("localizedName");
        this.label = json.optString("label");
        this.detail = json.optString("detail");
        this.status = json.optInt("status", 0);
        this.lastModified = json.optLong("lastModified", 0L);
        this.size = json.optLong("downloadFileSize", 0L);
        // A malformed URL here, in folderList or in images throws ParseException, which rejects
        // the whole entry. An empty one only gives null.
        this.uri = toUri(json.optString("downloadurl"));
        this.thumbnailUri = toUri(json.optString("thumbnail"));
        this.imageUri = toUri(json.optString("image"));
        this.inplaceUrl = json.optString("inplace");
        // When "templateGUID" is absent, the item's own GUID is used as its template GUID.
        this.templateGuid = json.optString("templateGUID", guid);
        this.funGuid = json.optString("funGUID");
        this.filterGuid = json.optString("filterGUID");
        this.itemFilterGuid = json.optString("itemFilterGUID");
        this.builtIn = json.optBoolean("builtIn", false);
        this.promotion = json.optBoolean("promotion", false);
        // Unlike builtIn and promotion, both support flags default to true when the key is absent.
        this.liveSupported = json.optBoolean("liveSupported", true);
        this.photoSupported = json.optBoolean("photoSupported", true);

        List<UrlItem> folders = new ArrayList<>();
        JSONArray folderJson = json.optJSONArray("folderList");
        if (folderJson != null) {
            for (int i = 0; i < folderJson.length(); ++i) {
                JSONObject item = folderJson.optJSONObject(i);
                // Array elements that are not JSON objects are skipped.
                if (item != null) {
                    // A folder entry without a "guid" is still kept, with an empty GUID.
                    folders.add(new UrlItem(item.optString("guid"), toUri(item.optString("downloadurl")),
                            item.optLong("downloadFileSize", 0L)));
                }
            }
        }
        this.folderList = Collections.unmodifiableList(folders);

        List<URI> uris = new ArrayList<>();
        List<String> imageNames = new ArrayList<>();
        JSONArray imagesJson = json.optJSONArray("images");
        if (imagesJson != null) {
            for (int i = 0; i < imagesJson.length(); ++i) {
                JSONObject image = imagesJson.optJSONObject(i);
                // The URI and the name are added together, so getImageUris and getNames stay the
                // same length and aligned. An image without a URL adds a null URI in its place.
                if (image != null) {
                    uris.add(toUri(image.optString("url")));
                    imageNames.add(image.optString("name"));
                }
            }
        }
        this.imageUris = Collections.unmodifiableList(uris);
        this.names = Collections.unmodifiableList(imageNames);
    }

    /**
     * Empty text gives null, not an error. The error offset 0 in the ParseException does not point
     * into the text.
     */
    private static URI toUri(String url) throws ParseException {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new ParseException("malformed url: " + url, 0);
        }
    }

    /**
     * A null reference also counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(MakeupItemMetadata metadata) {
        return metadata == null || metadata == EMPTY;
    }

    public JSONObject getJson() {
        return json;
    }

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    /**
     * The item's label text, empty when the entry gave none.
     */
    public String getLabel() {
        return label;
    }

    /**
     * The item's detail text, empty when the entry gave none.
     */
    public String getDetail() {
        return detail;
    }

    /**
     * 0 when the item can be used, 1 when it was not found and 2 when this build's template
     * version is too low for it.
     */
    public int getStatus() {
        return status;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    /**
     * The URI of the item's zip, or null when the list gave none.
     */
    public URI getUri() {
        return uri;
    }

    public URI getThumbnailUri() {
        return thumbnailUri;
    }

    public URI getImageUri() {
        return imageUri;
    }

    public String getInplaceUrl() {
        return inplaceUrl;
    }

    public String getTemplateGuid() {
        return templateGuid;
    }

    public String getFunGuid() {
        return funGuid;
    }

    /** How the item's template version compares with this build's (2: too new for it), as the server says. */
    public int getTemplateVersionStatus() {
        // Read from the JSON on each call rather than kept in a field. EMPTY holds an empty
        // object, so it gives 0.
        return json != null ? json.optInt("templateVersionStatus", 0) : 0;
    }

    public String getFilterGuid() {
        return filterGuid;
    }

    public String getItemFilterGuid() {
        return itemFilterGuid;
    }

    public boolean isMakeupLook() {
        // The comparison ignores case, so "Look" and "LOOK" both count as looks.
        return TYPE_LOOK.equalsIgnoreCase(type);
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public boolean isPromotion() {
        return promotion;
    }

    public boolean isLiveSupported() {
        return liveSupported;
    }

    public boolean isPhotoSupported() {
        return photoSupported;
    }

    public List<UrlItem> getFolderList() {
        return folderList;
    }

    public List<URI> getImageUris() {
        return imageUris;
    }

    /**
     * The names of the images, at the same positions as getImageUris.
     */
    public List<String> getNames() {
        return names;
    }

    /**
     * One further zip that belongs to a batch item.
     */
    public static final class UrlItem {
        private final String guid;
        private final URI uri;
        private final long size;

        UrlItem(String guid, URI uri, long size) {
            this.guid = guid;
            this.uri = uri;
            this.size = size;
        }

        public String getGuid() {
            return guid;
        }

        public URI getUri() {
            return uri;
        }

        public long getSize() {
            return size;
        }
    }
}
