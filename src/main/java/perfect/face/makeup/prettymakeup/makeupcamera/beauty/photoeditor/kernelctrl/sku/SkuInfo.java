package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

/**
 * A SKU held by the memory cache: its metadata and the zip files downloaded for it. Two infos of
 * the same SKU guid are equal, so a newer one replaces the older in the cache.
 */
public final class SkuInfo {
    /** Stands for a file the SKU does not have (for example no DFP zip). */
    public static final File EMPTY_FILE = new File("");

    private final SkuMetadata metadata;
    private final File imageZip;
    private final File dfpZip;

    /**
     * The constructor writes the attachment into the given metadata, so the caller's metadata
     * object is changed. A null metadata throws here.
     */
    public SkuInfo(SkuMetadata metadata, File imageZip, File dfpZip, String attachment) {
        this.metadata = metadata;
        this.imageZip = imageZip;
        this.dfpZip = dfpZip;
        metadata.setAttachment(attachment);
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }

    /** The product button the SKU shows, named by "buttonAction" in its extraInfo. */
    public ButtonAction getButtonAction() {
        return readEnum(ButtonAction.class, "buttonAction", ButtonAction.UNDEFINED);
    }

    /** The image of the product button, named by "buttonImage" in its extraInfo. */
    public ButtonImage getButtonImage() {
        return readEnum(ButtonImage.class, "buttonImage", ButtonImage.UNDEFINED);
    }

    public String getSkuId() {
        return metadata.getGuid();
    }

    public String getIconUrl() {
        return getStringFor("iconUrl");
    }

    public String getImageUrl() {
        // Returns "" when the metadata has no image zip url.
        return metadata.getImageZipUrl() != null ? metadata.getImageZipUrl().toString() : "";
    }

    public String getPreviewUrl() {
        return getStringFor("previewUrl");
    }

    public String getBannerUrl() {
        return getStringFor("bannerUrl");
    }

    public String getLinkUrl() {
        return getStringFor("linkUrl");
    }

    /** The panel the SKU is listed in, named by "panelType" in its extraInfo. */
    public PanelDataCenter.PanelType getPanelType() {
        return PanelDataCenter.PanelType.fromName(getStringFor("panelType"));
    }

    public PanelDataCenter.PanelType getGroupType() {
        return PanelDataCenter.PanelType.fromName(getStringFor("groupType"));
    }

    public PanelDataCenter.PanelType getSubGroupType() {
        return PanelDataCenter.PanelType.fromName(getStringFor("subGroupType"));
    }

    public String getName() {
        return nonNull(metadata.getName());
    }

    /** The name shown in the consultation mode: the alternative name when it has one. */
    public String getLocalizedName() {
        // Outside consultation mode this is "" even when an alternative name exists, so
        // getDisplayName falls back to getName.
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && !TextUtils.isEmpty(metadata.getAltName())
                ? metadata.getAltName() : "";
    }

    public String getDisplayName() {
        return !TextUtils.isEmpty(getLocalizedName()) ? getLocalizedName() : getName();
    }

    public String getShortName() {
        final String shortName = getStringFor("shortName");
        return !TextUtils.isEmpty(shortName) ? shortName : getName();
    }

    public String getFullName() {
        return !TextUtils.isEmpty(metadata.getLongName()) ? metadata.getLongName() : getName();
    }

    public String getTitle() {
        final String title = getStringFor("title");
        return !TextUtils.isEmpty(title) ? title : getDisplayName();
    }

    public String getSubtitle() {
        return getStringFor("subtitle");
    }

    public String getDescription() {
        return nonNull(metadata.getDescription());
    }

    public String getCategoryName() {
        // The brand name wins over the vendor. The result is "" when both are missing.
        return !TextUtils.isEmpty(metadata.getBrandName()) ? metadata.getBrandName() : nonNull(metadata.getVendor());
    }

    /** The text kept for the language under "texts" in the extraInfo, "" when there is none. */
    public String getTextFor(String langGuid) {
        final JSONObject texts = readExtra().optJSONObject("texts");
        return texts != null && langGuid != null ? texts.optString(langGuid, "") : "";
    }

    /** The text for the language, else the description. */
    public String getFallbackTextFor(String langGuid) {
        final String text = getTextFor(langGuid);
        return !TextUtils.isEmpty(text) ? text : getDescription();
    }

    public String getStringFor(String key) {
        // The extraInfo is parsed again on every call. A null key or a missing key gives "". A key
        // holding JSON null can read as the text "null", which getOptionalStringFor avoids.
        return key != null ? readExtra().optString(key, "") : "";
    }

    /** Like getStringFor, but a JSON null reads as "". */
    public String getOptionalStringFor(String key) {
        final JSONObject extra = readExtra();
        return key != null && !extra.isNull(key) ? extra.optString(key, "") : "";
    }

    /** The value kept under key + "Alt", else the one under key. */
    public String getAltStringFor(String key) {
        // For key "title", "titleAlt" is read first. An empty or missing "titleAlt" falls back to
        // "title".
        final String alt = getStringFor(key + "Alt");
        return !TextUtils.isEmpty(alt) ? alt : getStringFor(key);
    }

    public boolean hasFlag(String key) {
        // A null key, a missing key or a value that is not a boolean reads as false.
        return key != null && readExtra().optBoolean(key, false);
    }

    /** Whether the key is one of the "options" listed in the extraInfo. */
    public boolean hasOption(String key) {
        final org.json.JSONArray options = readExtra().optJSONArray("options");
        if (options != null && key != null) {
            for (int i = 0; i < options.length(); i++) {
                // Entries are compared as strings with equals, so the match is exact and
                // case-sensitive.
                if (key.equals(options.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A property of the SKU kept under "properties" in the extraInfo, "" when there is none. */
    public String getSkuPropertyValue(String key) {
        final JSONObject properties = readExtra().optJSONObject("properties");
        return properties != null && key != null ? properties.optString(key, "") : "";
    }

    private JSONObject readExtra() {
        final String extraInfo = metadata.getExtraInfo();
        if (!TextUtils.isEmpty(extraInfo)) {
            // An extraInfo that cannot be parsed yields an empty object, so every getter returns
            // its default instead of throwing.
            try {
                return new JSONObject(extraInfo);
            } catch (Exception ignored) {
                // An unreadable extraInfo counts as empty.
            }
        }
        return new JSONObject();
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    private <E extends Enum<E>> E readEnum(Class<E> type, String key, E fallback) {
        String extraInfo = metadata.getExtraInfo();
        if (TextUtils.isEmpty(extraInfo)) {
            return fallback;
        }
        try {
            String value = new JSONObject(extraInfo).optString(key);
            // The value is trimmed and upper-cased with Locale.US, so " free_sample " maps to
            // FREE_SAMPLE whatever the device locale. An unknown name makes valueOf throw, and the
            // catch returns the fallback.
            return TextUtils.isEmpty(value) ? fallback : Enum.valueOf(type, value.trim().toUpperCase(Locale.US));
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the guid decides equality; the zip files and the attachment are ignored. Two infos
        // with null guids are equal.
        return o instanceof SkuInfo && TextUtils.equals(metadata.getGuid(), ((SkuInfo) o).metadata.getGuid());
    }

    @Override
    public int hashCode() {
        // Hashes the guid alone to stay consistent with equals. A null guid hashes to 0.
        return metadata.getGuid() != null ? metadata.getGuid().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "SkuInfo{" + metadata.getGuid() + ", imageZip=" + imageZip + ", dfpZip=" + dfpZip + "}";
    }

    public enum ButtonAction {
        UNDEFINED, SHOPPING, FREE_SAMPLE, MORE_INFO
    }

    public enum ButtonImage {
        UNDEFINED(""), SHOPPING("shopping"), FREE_SAMPLE("free_sample"), MORE_INFO("more_info");

        /** The name part of the button's drawable. */
        public final String name;

        ButtonImage(String name) {
            this.name = name;
        }
    }
}
