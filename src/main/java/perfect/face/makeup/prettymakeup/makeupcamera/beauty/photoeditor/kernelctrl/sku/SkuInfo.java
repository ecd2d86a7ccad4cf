package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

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

    private <E extends Enum<E>> E readEnum(Class<E> type, String key, E fallback) {
        String extraInfo = metadata.getExtraInfo();
        if (TextUtils.isEmpty(extraInfo)) {
            return fallback;
        }
        try {
            String value = new JSONObject(extraInfo).optString(key);
            return TextUtils.isEmpty(value) ? fallback : Enum.valueOf(type, value.trim().toUpperCase(Locale.US));
        } catch (Exception e) {
            return fallback;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SkuInfo && TextUtils.equals(metadata.getGuid(), ((SkuInfo) o).metadata.getGuid());
    }

    @Override
    public int hashCode() {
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
