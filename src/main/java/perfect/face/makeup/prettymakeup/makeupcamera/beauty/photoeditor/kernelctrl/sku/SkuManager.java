package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

/**
 * Read-only facade over one SkuMemoryCache.TypeCache; every lookup is delegated to it, so results
 * reflect whatever that cache currently holds.
 */
public class SkuManager {
    private final SkuMemoryCache.TypeCache typeCache;

    /** The built-in "Perfect" SKU; {@link SkuManager2#PERFECT_SKU}. */
    public static final SkuMetadata PERFECT_SKU = SkuManager2.PERFECT_SKU;
    /** No SKU; {@link SkuManager2#NO_SKU}. */
    public static final SkuMetadata EMPTY_METADATA = SkuManager2.NO_SKU;

    public static boolean isPerfectSku(SkuMetadata skuMetadata) {
        return SkuManager2.isPerfectSku(skuMetadata);
    }

    /** The SKUs of the current display language; {@link SkuManager2#getDefaultSkuUnit()}. */
    public static SkuManager getInstance() {
        return SkuManager2.getDefaultSkuUnit();
    }

    public static SkuManager getManager() {
        return getInstance();
    }

    public static SkuManager getDataHandler() {
        return getInstance();
    }

    /** The SKU's display name; {@link #getDisplayName}. */
    public String getSkuDisplayName(final String guid, boolean includeDeletedSkus) {
        return getDisplayName(guid, includeDeletedSkus);
    }

    public static SkuManager getQueryHelper() {
        return getInstance();
    }

    /** Whether the SKU is known and fully downloaded; {@link #isDownloaded}. */
    public boolean isReady(final String guid, boolean includeDeletedSkus) {
        return isDownloaded(guid, includeDeletedSkus);
    }

    /** The SKU's metadata; {@link #getSku(String, boolean)}. */
    public SkuMetadata getMetadata(final String guid, boolean includeDeletedSkus) {
        return getSku(guid, includeDeletedSkus);
    }

    /** The SKU of the type that lists the item; {@link #findSku}. */
    public SkuMetadata querySku(String type, String itemGuid, Collection<String> deletedIncludedSkuIds) {
        return findSku(type, itemGuid, deletedIncludedSkuIds);
    }

    /** The SKUs of the type with one of the sub types; {@link #getSkusOfTypes}. */
    public List<SkuMetadata> getSkus(String type, ItemSubType[] subTypes) {
        return getSkusOfTypes(type, subTypes);
    }

    /** The SKU's main image; {@link #getImagePath}. */
    public String getImageUri(final String guid, boolean includeDeletedSkus) {
        return getImagePath(guid, includeDeletedSkus);
    }

    /** The image of one of the SKU's items (named after the item), "" when the image zip has none. */
    public String getPaletteImagePath(final String guid, final String itemGuid, boolean includeDeletedSkus) {
        return TextUtils.isEmpty(itemGuid) ? "" : getImageFile(guid, itemGuid + ".png", includeDeletedSkus);
    }

    /** The remote image of the SKU, for when its item image is not downloaded; {@link #getImageUrl}. */
    public String getPaletteImageUrl(final String guid, final String itemGuid, boolean includeDeletedSkus) {
        String url = getImageUrl(guid, includeDeletedSkus);
        return url == null ? "" : url;
    }

    /** The name of the SKU's item (shade), else the SKU's display name. */
    public String getName(final String guid, final String itemGuid) {
        SkuMetadata.ItemInfo item = getSkuItem(guid, itemGuid, false);
        if (item != null && !TextUtils.isEmpty(item.getName())) {
            return item.getName();
        }
        String name = getDisplayName(guid, false);
        return name == null ? "" : name;
    }

    SkuManager(SkuMemoryCache.TypeCache typeCache) {
        // Fails at construction rather than on the first lookup if no cache is given.
        this.typeCache = Objects.requireNonNull(typeCache);
    }

    /**
     * Get SkuMetadata of the provided guid
     *
     * @param guid The guid of the target Sku
     * @return SkuMetadata
     */
    public SkuMetadata getSku(final String guid) {
        // Deleted skus are excluded by default.
        return getSku(guid, false);
    }

    public SkuMetadata getSku(final String guid,boolean includeDeletedSkus) {
        return typeCache.getSkuMetadata(guid, includeDeletedSkus);
    }

    /**
     * The SKU of the guid (deleted ones included) when it lists the item, or when no item is
     * given; {@link #EMPTY_METADATA} otherwise.
     */
    public SkuMetadata findMetadata(String skuGuid, String itemGuid) {
        final SkuMetadata sku = skuGuid == null ? null : getSku(skuGuid, true);
        if (sku == null) {
            return EMPTY_METADATA;
        }
        if (itemGuid == null || itemGuid.isEmpty()) {
            return sku;
        }
        for (SkuMetadata.ItemInfo item : sku.getItems()) {
            if (itemGuid.equals(item.getGuid())) {
                return sku;
            }
        }
        return EMPTY_METADATA;
    }

    /**
     * Find metadata of the provided guid, category and Sku list
     *
     * @return SkuMetadata
     */
    public SkuMetadata findSku(String guid,
                               String category,
                               Collection<String> skuGuids) {
        return typeCache.findSkuWithItem(guid, category, skuGuids);
    }

    /**
     * Get SkuMetadata.ItemInfo of the specified asset id, null will be returned if it is not found
     *
     * @param guid The target sku guid to find
     * @param assetId  The target asset id.
     * @return SkuMetadata.ItemInfo
     */
    public SkuMetadata.ItemInfo getSkuEntry(String guid, String assetId, boolean incluedeDeletedSku) {
        SkuMetadata skuMetadata = typeCache.getSkuMetadata(guid, incluedeDeletedSku);
        // The shared PERFECT_SKU instance is compared by identity and has no asset list to search,
        // so it yields null like a miss.
        if (skuMetadata == null || skuMetadata == SkuManager2.PERFECT_SKU) {
            return null;
        }
        // Asset ids are compared with equals on the stored id, so a null stored id throws, while a
        // null assetId only never matches.
        for (SkuMetadata.ItemInfo asr : skuMetadata.getItems()) {
            if (asr.getGuid().equals(assetId)) {
                return asr;
            }
        }
        return null;
    }

    /**
     * Get SkuMetadata.ItemInfo of the specified item id, null will be returned if it is not found
     *
     * @param guid The target sku guid to find
     * @param itemId  The target item id.
     * @return SkuMetadata.ItemInfo
     */
    public SkuMetadata.ItemInfo getSkuItem(String guid, String itemId, boolean incluedeDeletedSku) {
        SkuMetadata skuMetadata = typeCache.getSkuMetadata(guid, incluedeDeletedSku);
        // Same identity check as getSkuEntry: PERFECT_SKU has no items to search.
        if (skuMetadata == null || skuMetadata == SkuManager2.PERFECT_SKU) {
            return null;
        }
        // First item with a matching id wins; duplicates later in the list are never returned.
        for (SkuMetadata.ItemInfo item : skuMetadata.getItems()) {
            if (item.getGuid().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Get Sku id of Sku metadata, null will be returned if there is no info for the guid
     *
     * @param guid The target sku guid to find
     * @return id String
     */
    public String getSkuId(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        // This getter and the ones that follow return null on a miss, while the text getters
        // further down return an empty string instead.
        return skuInfo != null ? skuInfo.getSkuId() : null;
    }

    /**
     * Get icon URL of Sku metadata, null will be returned if there is no info for the guid
     *
     * @param guid The target sku guid to find
     * @return IconUrl
     */
    public String getIconUrl(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getIconUrl() : null;
    }

    /**
     * Get image URL of Sku metadata, null will be returned if there is no info for the guid
     *
     * @param guid The target sku guid to find
     * @return ImageUrl
     */
    public String getImageUrl(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getImageUrl() : null;
    }

    public PanelDataCenter.PanelType getPanelType(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getPanelType() : null;
    }

    public String getDisplayName(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getDisplayName() : null;
    }

    public String getPreviewUrl(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getPreviewUrl() : null;
    }

    public String getBannerUrl(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getBannerUrl() : null;
    }

    public String getLinkUrl(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getLinkUrl() : null;
    }

    public PanelDataCenter.PanelType getGroupType(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getGroupType() : null;
    }

    public PanelDataCenter.PanelType getSubGroupType(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getSubGroupType() : null;
    }

    public String getTitle(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        // Missing skus give "" rather than null, so callers can show the result directly.
        return skuInfo != null ? skuInfo.getTitle() : "";
    }

    public String getBestName(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        if (skuInfo != null) {
            // An empty localized name falls back to the base name; for example, "" and "Rose"
            // gives "Rose".
            return !TextUtils.isEmpty(skuInfo.getLocalizedName()) ? skuInfo.getLocalizedName() : skuInfo.getName();
        } else {
            return "";
        }
    }

    public boolean hasLocalizedName(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null && !TextUtils.isEmpty(skuInfo.getLocalizedName());
    }

    public String getBestDescription(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        if (skuInfo != null) {
            return skuInfo.getDescription();
        } else {
            return "";
        }
    }

    public String getSubtitle(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getSubtitle() : "";
    }

    public String getTextFor(final String guid, final String langGuid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getTextFor(langGuid) : "";
    }

    public String getFallbackTextFor(final String guid, final String langGuid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getFallbackTextFor(langGuid) : "";
    }

    /**
     * Get sku category name
     */
    public String getCategoryName(final String guid, boolean includeDeletedSkus) {
        // Perfect-style ids are answered from a string resource before the cache is consulted, so
        // they resolve even without a cache entry.
        if (SkuManager2.isPerfectSkuId(guid)) {
            return Globals.getContext().getString(R.string.common_perfect_style);//hardcode "perfect style" category name
        }
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getCategoryName() : "";
    }


    public String getFullName(final String guid, boolean includeDeletedSkus) {
        // Same perfect-style short-circuit as getCategoryName.
        if (SkuManager2.isPerfectSkuId(guid)) {
            return Globals.getContext().getString(R.string.common_perfect_style);//hardcode "perfect style" category name
        }
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getFullName() : "";
    }

    public String getStringFor(final String guid, final String key, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getStringFor(key) : "";
    }

    public String getOptionalStringFor(final String guid, final String key, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getOptionalStringFor(key) : "";
    }

    public String getAltStringFor(final String guid, final String key, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getAltStringFor(key) : "";
    }

    public String getNameOrShortName(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        // Nested ternary: missing sku gives "", otherwise the localized name, or the short name
        // when that is empty.
        return skuInfo != null ? !TextUtils.isEmpty(skuInfo.getLocalizedName()) ?
                skuInfo.getLocalizedName() : skuInfo.getShortName() : "";
    }

    public SkuInfo.ButtonAction getButtonAction(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        // A missing sku maps to UNDEFINED, never null.
        return skuInfo != null ? skuInfo.getButtonAction() : SkuInfo.ButtonAction.UNDEFINED;
    }

    public SkuInfo.ButtonImage getButtonImage(final String guid, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null ? skuInfo.getButtonImage() : SkuInfo.ButtonImage.UNDEFINED;
    }

    public boolean hasFlag(final String guid, final String key, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null && skuInfo.hasFlag(key);
    }

    public boolean hasOption(final String guid, final String key, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return skuInfo != null && skuInfo.hasOption(key);
    }

    public boolean hasSku(final String guid, boolean includeDeletedSkus) {
        SkuInfo info = typeCache.getSkuInfo(guid, includeDeletedSkus);
        return info != null;
    }

    /**
     * Returns the ready skus of the setting's type that pass the setting's filters.
     *
     * @param fs the filter setting
     * @return the matching SkuMetadata list
     */
    public List<SkuMetadata> getSkusWithFilter(SkuFilterSetting fs) {
        List<SkuMetadata> skuMetadataList = new ArrayList<>();
        // The true argument is passed through unchanged to getReadySkus; the sub-types narrow the
        // type.
        List<SkuMetadata> allSkus = typeCache.getReadySkus(fs.type, true, fs.subTypes);
        ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] all skus in type " + fs.type + " is " + Collections2.transform(allSkus, SkuManager::getSkuName));
        ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] setting support mode " + fs.skuSupportedMode + " white list " + fs.whiteList + " includeNonDeletedSkus " + fs.includeNonDeletedSkus + " useOnlyWhiteListSkus " + fs.useOnlyWhiteListSkus );
        for (SkuMetadata metadata : allSkus) {
            if (!fs.skuSupportedMode.contains(SupportedMode.getSupportedMode(metadata))) {
                ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] " + metadata.getName() + " is filtered by SupportedMode, its SupportedMode=" + SupportedMode.getSupportedMode(metadata));
                continue;
            }
            if (CollectionUtils.isEmpty(metadata.getItems())) {
                continue;
            }
            // Makeup collections are dropped unless the setting asks for hidden skus.
            if (!fs.includeHidden && TextUtils.equals("MAKEUP_COLLECTION", metadata.getType())) {
                continue;
            }
            if (fs.whiteList.contains(metadata.getName())) {
                skuMetadataList.add(metadata);
            } else if (!fs.useOnlyWhiteListSkus && fs.includeNonDeletedSkus && !metadata.isDeleted()) {
                skuMetadataList.add(metadata);
            } else {
                ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] " +
                        metadata.getName() + " is filtered, isDeleted=" + metadata.isDeleted());
            }
        }
        ConsultationModeUnit.log("SkuManager", "[getSkusWithFilter] return skus with size " + skuMetadataList.size());
        return skuMetadataList;
    }

    /**
     * Used only for logging, so a null entry prints a placeholder instead of throwing.
     */
    private static String getSkuName(SkuMetadata skuMetadata) {
        return skuMetadata != null ?
                skuMetadata.getName() : "NullMetadata";
    }


    /**
     * One vendor per distinct localized name, keeping the first sku seen with that name, then
     * sorted by that name.
     */
    public List<SkuInfo3> getSkuVendors(SkuFilterSetting fs) {
        List<SkuInfo3> skuVendors = new ArrayList<>();
        List<SkuMetadata> skuMetadataList;
        ConsultationModeUnit.log("SkuManager", "[getSkuVendors] filter setting " + fs);
        skuMetadataList =  getSkusWithFilter(fs);
        for (SkuMetadata skuMetadata : skuMetadataList) {
            SkuInfo3 skuVendor = new SkuInfo3(skuMetadata);
            boolean contains = false;
            // Linear scan makes this quadratic in the sku count; the inner loop does not stop at
            // the first match.
            for (SkuInfo3 v: skuVendors) {
                if (skuVendor.getLocalizedName().equals(v.getLocalizedName())) {
                    contains = true;
                }
            }
            if (!contains) {
                skuVendors.add(skuVendor);
            }
        }
        Collections.sort(skuVendors, SkuManager::compareVendors);
        ConsultationModeUnit.log("SkuManager", "[getSkuVendors] return with vendor size " + skuVendors.size());
        return skuVendors;
    }

    private static int compareVendors(SkuInfo3 v1, SkuInfo3 v2) {
        // Plain String.compareTo, so the ordering is case-sensitive and not locale-aware.
        return v1.getLocalizedName().compareTo(v2.getLocalizedName());
    }

    /**
     * Skus with a parent come first, deduplicated by description; parentless skus follow,
     * deduplicated by order value. The result is not sorted.
     */
    public List<SkuInfo3> getSkuVendorsUnique(SkuFilterSetting fs) {

        List<SkuInfo3> vendorInfos = new ArrayList<>();

        List<SkuInfo3> skuVendors = new ArrayList<>();
        List<SkuMetadata> skuWithoutParent = new ArrayList<>();
        List<SkuMetadata> skuMetadataList;

        ConsultationModeUnit.log("SkuManager", "[getSkuVendors] filter setting " + fs);

        skuMetadataList =  getSkusWithFilter(fs);
        for (SkuMetadata skuMetadata : skuMetadataList) {
            // Parentless skus are held back for the second pass and are not compared against the
            // first group.
            if (TextUtils.isEmpty(skuMetadata.getParentId())) {
                skuWithoutParent.add(skuMetadata);
                continue;
            }
            SkuInfo3 skuVendor = new SkuInfo3(skuMetadata);
            boolean contains = false;
            for (SkuInfo3 v: skuVendors) {
                if (skuVendor.getDescription().equals(v.getDescription())) {
                    contains = true;
                }
            }
            if (!contains) {
                skuVendors.add(skuVendor);
            }
        }
        vendorInfos.addAll(skuVendors);

        // A fresh list, so the order check only compares parentless skus with each other.
        skuVendors = new ArrayList<>();
        for (SkuMetadata skuMetadata : skuWithoutParent) {
            SkuInfo3 skuVendor = new SkuInfo3(skuMetadata);
            boolean contains = false;
            for (SkuInfo3 v: skuVendors) {
                if (skuVendor.getOrder() == v.getOrder()) {
                    contains = true;
                }
            }
            if (!contains) {
                skuVendors.add(skuVendor);
            }
        }
        vendorInfos.addAll(skuVendors);

        return vendorInfos;
    }

    public List<SkuMetadata> getSkusOfTypes(String type, ItemSubType... subTypes) {
        // A call with no subtypes passes an empty list.
        return typeCache.getReadySkus(type, true, Arrays.asList(subTypes));
    }

    /** Whether a SKU of the type lists the palette as one of its items. */
    public boolean containsPalette(String type, String paletteId) {
        for (SkuMetadata metadata : typeCache.getReadySkus(type, true, Collections.<ItemSubType>emptyList())) {
            for (SkuMetadata.ItemInfo item : metadata.getItems()) {
                if (TextUtils.equals(item.getGuid(), paletteId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The patterns that the SKUs of the type list as items and that have been stored (registered). */
    public List<String> getSavedPatternIds(String type) {
        List<String> ids = new ArrayList<>();
        for (SkuMetadata metadata : typeCache.getReadySkus(type, true, Collections.<ItemSubType>emptyList())) {
            for (SkuMetadata.ItemInfo item : metadata.getItems()) {
                if (PanelDataCenter.hasPattern(item.getGuid()) && !ids.contains(item.getGuid())) {
                    ids.add(item.getGuid());
                }
            }
        }
        return ids;
    }

    /** Whether every file of the SKU has been downloaded and unpacked. */
    public boolean isDownloaded(final String guid, boolean includeDeletedSkus) {
        SkuMetadata metadata = typeCache.getSkuMetadata(guid, includeDeletedSkus);
        return metadata != null && metadata != SkuManager2.PERFECT_SKU && SkuDownloader.isComplete(metadata, null);
    }

    /** The SKU's main image in its unpacked image zip, "" when the SKU or file is missing. */
    public String getImagePath(final String guid, boolean includeDeletedSkus) {
        return getImageFile(guid, "image.png", includeDeletedSkus);
    }

    public String getThumbPath(final String guid, boolean includeDeletedSkus) {
        return getImageFile(guid, "thumb.png", includeDeletedSkus);
    }

    public String getRoomPath(final String guid, boolean includeDeletedSkus) {
        return getImageFile(guid, "room.png", includeDeletedSkus);
    }

    public String getOverlayPath(final String guid, boolean includeDeletedSkus) {
        return getImageFile(guid, "overlay.png", includeDeletedSkus);
    }

    /** The image named after the SKU (e.g. "Rose.png"), "" when the image zip has none. */
    public String getNamedImagePath(final String guid, boolean includeDeletedSkus) {
        SkuMetadata metadata = typeCache.getSkuMetadata(guid, includeDeletedSkus);
        return metadata != null && !TextUtils.isEmpty(metadata.getName())
                ? getImageFile(guid, metadata.getName() + ".png", includeDeletedSkus) : "";
    }

    /** The image shown when the SKU has no named image: its main image. */
    public String getFallbackImagePath(final String guid, boolean includeDeletedSkus) {
        return getImagePath(guid, includeDeletedSkus);
    }

    /**
     * The comma-separated hex colors the SKU gives the palette, kept under "paletteColors" in its
     * extraInfo; "" when it gives none.
     */
    public String getPaletteColors(final String guid, final String paletteId, boolean includeDeletedSkus) {
        SkuInfo skuInfo = typeCache.getSkuInfo(guid, includeDeletedSkus);
        if (skuInfo == null || TextUtils.isEmpty(skuInfo.getMetadata().getExtraInfo())) {
            return "";
        }
        try {
            org.json.JSONObject colors = new org.json.JSONObject(skuInfo.getMetadata().getExtraInfo()).optJSONObject("paletteColors");
            return colors != null && paletteId != null ? colors.optString(paletteId, "") : "";
        } catch (org.json.JSONException e) {
            return "";
        }
    }

    private String getImageFile(final String guid, final String fileName, boolean includeDeletedSkus) {
        SkuMetadata metadata = typeCache.getSkuMetadata(guid, includeDeletedSkus);
        if (metadata == null || metadata == SkuManager2.PERFECT_SKU) {
            return "";
        }
        java.io.File file = new java.io.File(SkuDownloader.getTypeFolderPath(metadata, SkuDownloader.DownloadType.IMAGE_ZIP, null), fileName);
        return file.exists() ? file.getAbsolutePath() : "";
    }

    public String getSkuPropertyValue(String skuGuid, String key) {
        // Always excludes deleted skus.
        SkuInfo skuInfo = typeCache.getSkuInfo(skuGuid, false);
        return skuInfo != null ? skuInfo.getSkuPropertyValue(key) : "";
    }
}
