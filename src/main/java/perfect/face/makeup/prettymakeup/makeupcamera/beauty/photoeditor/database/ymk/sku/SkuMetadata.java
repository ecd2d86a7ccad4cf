package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku;

import android.text.TextUtils;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

/**
 * One SKU (a brand product series) as the server describes it: its ids, names, feature type, the
 * time window it may be shown in, its items (shades or patterns) and the zips that carry its
 * content. Built from the server's JSON, or through Builder for local placeholder SKUs.
 */
public class SkuMetadata {

    private final String guid;
    private final String name;
    private final String longName;
    private final String brandName;
    private final String vendor;
    private final String type;
    private final String subType;
    private final String category;
    private final String customerId;
    private final String country;
    private final String description;
    private final String altName;
    private final long order;
    private final long startTime;
    private final long endTime;
    private final long lastModified;
    private final boolean defaultSku;
    private final boolean colorPickerEnabled;
    private final URI imageZipUrl;
    private final String imageZipMd5;
    private final URI contentZipUrl;
    private final String contentZipMd5;
    private final URI dfpUrl;
    private final String dfpZipMd5;
    private final String extraInfo;
    private final String parentId;
    private final String downloadStatus;
    private final boolean preloaded;
    private final List<ItemInfo> items;

    /**
     * These marks are the only state that changes after construction. They are volatile so a
     * change made on one thread is seen on others, and the copy constructor carries them over.
     */
    private volatile String attachment = "";
    private volatile String extra = "";
    private volatile boolean deleted;
    private volatile boolean included;

    /**
     * A SKU known only by its id, with no items: the "no SKU", the built-in one and the
     * placeholder of the SKU sets.
     */
    public SkuMetadata(String guid) {
        this(new Builder(guid));
    }

    /**
     * Reads one entry of the server's "skus" array. The GUID is required; everything else falls
     * back to empty values.
     */
    public SkuMetadata(JSONObject json, String country) throws Exception {
        // getString throws when "skuGUID" is absent, so the whole SKU is rejected. The optString
        // calls give "" for absent keys instead.
        this.guid = json.getString("skuGUID");
        this.name = json.optString("name");
        this.longName = json.optString("longName");
        this.brandName = json.optString("brandName");
        this.vendor = json.optString("vendor");
        this.type = json.optString("type");
        this.subType = json.optString("subType");
        this.category = json.optString("category");
        this.customerId = json.optString("customerId");
        this.country = country == null ? "" : country;
        this.description = json.optString("description");
        this.altName = json.optString("altName");
        // -1 marks "no order"; getSkuId returns this same value.
        this.order = json.optLong("order", -1L);
        this.startTime = json.optLong("startDate", 0L);
        // An absent start date means the SKU is shown from time 0, and an absent end date means it
        // is shown with no end (Long.MAX_VALUE).
        this.endTime = json.optLong("endDate", Long.MAX_VALUE);
        this.lastModified = json.optLong("lastModified", 0L);
        this.defaultSku = json.optBoolean("isDefault", false);
        this.colorPickerEnabled = json.optBoolean("colorPicker", false);
        // toUri gives an empty URI for an absent address and null for a malformed one, so these
        // three URI fields may be null.
        this.imageZipUrl = toUri(json.optString("imageZipURL"));
        this.imageZipMd5 = json.optString("imageZipMD5");
        this.contentZipUrl = toUri(json.optString("contentZipURL"));
        this.contentZipMd5 = json.optString("contentZipMD5");
        this.dfpUrl = toUri(json.optString("dfpZipURL"));
        this.dfpZipMd5 = json.optString("dfpZipMD5");
        // The server may send extraInfo as a nested object or as a string. It is kept as JSON text
        // either way and parsed again by getPaletteColors and isShimmerSupported.
        JSONObject extraInfoJson = json.optJSONObject("extraInfo");
        this.extraInfo = extraInfoJson != null ? extraInfoJson.toString() : json.optString("extraInfo");
        this.parentId = json.optString("parentId");
        this.downloadStatus = json.optString("downloadStatus");
        this.preloaded = json.optBoolean("preload", false);

        List<ItemInfo> parsed = new ArrayList<>();
        JSONArray itemsJson = json.optJSONArray("items");
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); ++i) {
                JSONObject itemJson = itemsJson.optJSONObject(i);
                // Entries of "items" that are not JSON objects are skipped without failing the
                // SKU.
                if (itemJson != null) {
                    parsed.add(new ItemInfo(itemJson));
                }
            }
        }
        // The list is unmodifiable, which lets the copy constructor share it instead of copying
        // it.
        this.items = Collections.unmodifiableList(parsed);
    }

    private SkuMetadata(Builder builder) {
        this.guid = builder.guid;
        this.name = builder.name;
        this.longName = "";
        this.brandName = "";
        this.vendor = "";
        this.type = builder.type;
        this.subType = builder.subType;
        this.skuSetGuid = builder.skuSetGuid;
        this.category = builder.category;
        this.customerId = "";
        this.country = "";
        this.description = "";
        this.altName = "";
        this.order = -1L;
        this.startTime = 0L;
        this.endTime = Long.MAX_VALUE;
        this.lastModified = 0L;
        this.defaultSku = false;
        this.colorPickerEnabled = false;
        // Local SKUs have null zip URLs, where a JSON SKU with no address has the empty URI.
        // zipNameOf gives "" for both.
        this.imageZipUrl = null;
        this.imageZipMd5 = "";
        this.contentZipUrl = null;
        this.contentZipMd5 = "";
        this.dfpUrl = null;
        this.dfpZipMd5 = "";
        this.extraInfo = "";
        this.parentId = "";
        this.downloadStatus = "";
        this.preloaded = false;
        this.items = Collections.emptyList();
    }

    /**
     * A copy that callers may mark (attachment, extra, deleted, included) without touching the
     * cached original.
     */
    public SkuMetadata(SkuMetadata other) {
        this.guid = other.guid;
        this.name = other.name;
        this.longName = other.longName;
        this.brandName = other.brandName;
        this.vendor = other.vendor;
        this.type = other.type;
        this.subType = other.subType;
        this.skuSetGuid = other.skuSetGuid;
        this.category = other.category;
        this.customerId = other.customerId;
        this.country = other.country;
        this.description = other.description;
        this.altName = other.altName;
        this.order = other.order;
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.lastModified = other.lastModified;
        this.defaultSku = other.defaultSku;
        this.colorPickerEnabled = other.colorPickerEnabled;
        this.imageZipUrl = other.imageZipUrl;
        this.imageZipMd5 = other.imageZipMd5;
        this.contentZipUrl = other.contentZipUrl;
        this.contentZipMd5 = other.contentZipMd5;
        this.dfpUrl = other.dfpUrl;
        this.dfpZipMd5 = other.dfpZipMd5;
        this.extraInfo = other.extraInfo;
        this.parentId = other.parentId;
        this.downloadStatus = other.downloadStatus;
        this.preloaded = other.preloaded;
        // The item list is shared with the original, not copied.
        this.items = other.items;
        this.attachment = other.attachment;
        this.extra = other.extra;
        this.deleted = other.deleted;
        this.included = other.included;
    }

    /**
     * The file name that ends the URL's path, or "" when there is no URL.
     */
    private static String zipNameOf(URI url) {
        // A null URL and a URL with no path both give "".
        if (url == null || TextUtils.isEmpty(url.getPath())) {
            return "";
        }
        String path = url.getPath();
        // A path of "/a/b/c.zip" gives "c.zip", and a path ending in '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** An address the SKU lacks is an empty one (no path), as the download steps read it. */
    private static URI toUri(String url) {
        if (TextUtils.isEmpty(url)) {
            // The empty URI has an empty path, which zipNameOf reads as no zip.
            return URI.create("");
        }
        try {
            return URI.create(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Two SKUs are the same when both are null or their GUIDs match.
     */
    public static boolean isSame(SkuMetadata first, SkuMetadata second) {
        // This covers the same instance and two nulls.
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        // TextUtils.equals also counts two null GUIDs as equal.
        return TextUtils.equals(first.guid, second.guid);
    }

    public String getGuid() {
        return guid;
    }

    /** The SKU's GUID; {@link #getGuid()}. */
    public String getSkuGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getVendor() {
        return vendor;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    /** The guid of the SKU set the placeholder SKU of a set stands for; "" for other SKUs. */
    private String skuSetGuid = "";

    /**
     * The guid of the set the placeholder SKU stands for; for the placeholder of a category's sets
     * (made without a set guid) the category; "" for other SKUs.
     */
    public String getSkuSetGuid() {
        // An explicit set guid wins. Without one, only the placeholder "SKU_SET_SKU_ID" falls back
        // to its category, and a null category gives "".
        if (!TextUtils.isEmpty(skuSetGuid)) {
            return skuSetGuid;
        }
        return "SKU_SET_SKU_ID".equals(guid) && category != null ? category : "";
    }

    public String getSkuSetId() {
        return getSkuSetGuid();
    }

    /** The key the SKU ids of a store are kept under: the SKU's type. */
    public String getKey() {
        return getType();
    }

    /** The SKU's guid; {@link #getGuid()}. */
    public String getId() {
        return getGuid();
    }

    /** The feature type; {@link #getType()}. */
    public String getTypeName() {
        return getType();
    }

    /** The sub type's name; {@link #getSubType()}. */
    public String getSubTypeName() {
        return getSubType();
    }

    /** The sub type's name; {@link #getSubType()}. */
    public String getFirstSubType() {
        return getSubType();
    }

    public String getItemSubType() {
        return getSubType();
    }

    public ItemSubType getSubtype() {
        return ItemSubType.fromString(BeautyMode.UNDEFINED, subType);
    }

    /** The guid of the first of the SKU's items that is a known pattern, or "". */
    public String getPatternGuid() {
        for (ItemInfo item : items) {
            // Items are checked in their listed order, and the first one PanelDataCenter knows as
            // a pattern wins.
            if (PanelDataCenter.hasPattern(item.getGuid())) {
                return item.getGuid();
            }
        }
        return "";
    }

    /** The guid of the first of the SKU's items that is a known palette (colour set), or "". */
    public String getColorSetGuid() {
        for (ItemInfo item : items) {
            // The first item PanelDataCenter knows as a palette wins; items that are not palettes
            // are skipped.
            if (PanelDataCenter.hasPalette(item.getGuid())) {
                return item.getGuid();
            }
        }
        return "";
    }

    /** The SKU's pattern ({@link #getPatternGuid()}), or the NONE pattern. */
    public YMKPrimitiveData.Pattern getPatternInfo() {
        return PanelDataCenter.getPattern(getPatternGuid());
    }

    /** Where the SKU's face contour pattern goes: by sub type the highlight, the contour, or both. */
    public List<TemplateConsts.PatternPosition> getPatternPositions() {
        switch (getSubtype()) {
            case HIGHLIGHT:
                return Collections.singletonList(TemplateConsts.PatternPosition.HIGHLIGHT);
            case CONTOUR:
                return Collections.singletonList(TemplateConsts.PatternPosition.CONTOUR);
            // Every sub type other than the two above, including an unknown one, gets both
            // positions.
            default:
                // This branch returns a fresh modifiable list in the order HIGHLIGHT then CONTOUR.
                // The single-position lists above cannot be changed.
                List<TemplateConsts.PatternPosition> both = new ArrayList<>();
                both.add(TemplateConsts.PatternPosition.HIGHLIGHT);
                both.add(TemplateConsts.PatternPosition.CONTOUR);
                return both;
        }
    }

    public String getCategory() {
        return category;
    }

    public String getCustomerId() {
        return customerId;
    }

    /** The customer id as a number, the vendor's id; 0 when it is empty or not a number. */
    public Long getVendorId() {
        try {
            // The text is trimmed first, so " 42 " gives 42, while "abc" or a value beyond the
            // long range gives 0.
            return customerId == null || customerId.isEmpty() ? 0L : Long.valueOf(customerId.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    public String getAltName() {
        return altName;
    }

    public long getOrder() {
        return order;
    }

    /** The SKU's numeric id, the "order" the server gives it; -1 when it gave none. */
    public long getSkuId() {
        return order;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isDefaultSku() {
        return defaultSku;
    }

    public boolean isColorPickerEnabled() {
        return colorPickerEnabled;
    }

    public URI getImageZipUrl() {
        return imageZipUrl;
    }

    public String getImageZipMd5() {
        return imageZipMd5;
    }

    public URI getContentZipUrl() {
        return contentZipUrl;
    }

    public String getContentZipMd5() {
        return contentZipMd5;
    }

    public URI getDfpUrl() {
        return dfpUrl;
    }

    public String getDfpZipMd5() {
        return dfpZipMd5;
    }

    public String getImageZipName() {
        return zipNameOf(imageZipUrl);
    }

    public String getTemplateZipName() {
        return zipNameOf(contentZipUrl);
    }

    public String getDfpZipName() {
        return zipNameOf(dfpUrl);
    }

    public String getParentId() {
        return parentId;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    /**
     * The hex colours the SKU gives its palettes, by palette id, kept under "paletteColors" in its
     * extraInfo; empty when it gives none.
     */
    public java.util.Map<String, String> getPaletteColors() {
        // A new map is built and extraInfo is parsed again on every call.
        java.util.Map<String, String> colors = new java.util.HashMap<>();
        if (TextUtils.isEmpty(extraInfo)) {
            return colors;
        }
        try {
            JSONObject json = new JSONObject(extraInfo).optJSONObject("paletteColors");
            if (json != null) {
                java.util.Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns non-string values into their text, and a JSON null becomes
                    // "".
                    colors.put(key, json.optString(key, ""));
                }
            }
        } catch (org.json.JSONException e) {
            // Malformed extraInfo yields an empty map, never an exception.
            colors.clear();
        }
        return colors;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * Whether the SKU's colors may shimmer (its extraInfo's "shimmerSupported"); false when the
     * SKU does not say so.
     */
    public boolean isShimmerSupported() {
        if (TextUtils.isEmpty(extraInfo)) {
            return false;
        }
        try {
            // A malformed extraInfo counts as not supported.
            return new JSONObject(extraInfo).optBoolean("shimmerSupported", false);
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    public List<ItemInfo> getItems() {
        return items;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        // A null attachment is stored as "" so the getter never returns null.
        this.attachment = attachment == null ? "" : attachment;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        // A null extra is likewise stored as "".
        this.extra = extra == null ? "" : extra;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return "SkuMetadata [guid=" + guid + ", type=" + type + ", subType=" + subType + ", name=" + name + "]";
    }

    /**
     * One item of a SKU: a shade or a pattern, with the links its product buttons open.
     */
    public static final class ItemInfo {
        private final String guid;
        private final String shadeId;
        private final String name;
        private final boolean featured;
        private final URI shoppingUri;
        private final URI freeSampleUri;
        private final URI moreInfoUri;

        public ItemInfo(JSONObject json) {
            this.guid = json.optString("itemGUID");
            this.shadeId = json.optString("shadeId");
            this.name = json.optString("name");
            this.featured = json.optBoolean("featured", false);
            // Unlike toUri, linkOf never returns null, so item links are always non-null.
            this.shoppingUri = linkOf(json.optString("shoppingURL"));
            this.freeSampleUri = linkOf(json.optString("freeSampleURL"));
            this.moreInfoUri = linkOf(json.optString("moreInfoURL"));
        }

        public ItemInfo(String guid) {
            this.guid = guid;
            this.shadeId = "";
            this.name = "";
            this.featured = false;
            this.shoppingUri = linkOf("");
            this.freeSampleUri = linkOf("");
            this.moreInfoUri = linkOf("");
        }

        /**
         * A missing or malformed link reads as the empty URI, which callers compare against.
         */
        private static URI linkOf(String url) {
            URI uri = toUri(url);
            // A malformed link becomes the empty URI rather than null.
            return uri != null ? uri : URI.create("");
        }

        public String getGuid() {
            return guid;
        }

        public String getShadeId() {
            return shadeId;
        }

        public String getName() {
            return name;
        }

        public boolean isFeatured() {
            return featured;
        }

        public URI getShoppingUri() {
            return shoppingUri;
        }

        public URI getFreeSampleUri() {
            return freeSampleUri;
        }

        public URI getMoreInfoUri() {
            return moreInfoUri;
        }
    }

    /**
     * Builds a local SKU that did not come from the server. Unset texts stay empty.
     */
    public static final class Builder {
        private final String guid;
        private String name = "";
        private String type = "";
        private String subType = "";
        private String category = "";
        private String skuSetGuid = "";

        public Builder(String guid) {
            this.guid = guid;
        }

        public Builder setName(String name) {
            // Unlike setSkuSetGuid, the other setters store null as given.
            this.name = name;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSubType(String subType) {
            this.subType = subType;
            return this;
        }

        public Builder setSkuSetGuid(String skuSetGuid) {
            // A null set guid is stored as "", so getSkuSetGuid falls through to the category
            // check.
            this.skuSetGuid = skuSetGuid == null ? "" : skuSetGuid;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public SkuMetadata build() {
            return new SkuMetadata(this);
        }
    }
}
