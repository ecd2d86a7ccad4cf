package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.content.Intent;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.io.Serializable;

/**
 * "Download and use": an item downloaded from the store is applied at once. The item travels to
 * the editing or camera screen as a UseTemplate in the intent.
 */
public final class DownloadUseUtils {
    private static final String EXTRA_TEMPLATE = "EXTRA_KEY_DOWNLOADED_TEMPLATE";
    private static final String EXTRA_DOWNLOAD_AND_USE = "EXTRA_KEY_DOWNLOAD_AND_USE";

    /**
     * Marking is on until setEnabled(false) is called.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean used;

    private DownloadUseUtils() {
    }

    /** The item to apply, with the guid of the template and the mode it belongs to. */
    public static class UseTemplate implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String typeGUID;
        public final MakeupMode makeupMode;
        /**
         * This field is not final, so getPatternId and getPaletteId follow whatever mode it holds
         * when they are called.
         */
        public BeautyMode beautyMode;
        public final boolean isLook;
        public final String collectionGuid;

        public UseTemplate(String typeGUID, MakeupMode makeupMode, BeautyMode beautyMode, boolean isLook, String collectionGuid) {
            this.typeGUID = typeGUID;
            this.makeupMode = makeupMode;
            this.beautyMode = beautyMode;
            this.isLook = isLook;
            this.collectionGuid = collectionGuid;
        }

        /** The features whose items are colours (palettes) rather than shapes (patterns). */
        public static boolean usesPalette(BeautyMode mode) {
            if (mode == null) {
                return false;
            }
            // A null mode counts as a pattern feature.
            switch (mode) {
                case LIP_STICK:
                case BLUSH:
                case SKIN_TONER:
                case HAIR_DYE:
                case EYE_BROW:
                case EYE_LASHES:
                case EYE_CONTACT:
                    return true;
                default:
                    return false;
            }
        }

        public String getPatternId() {
            // typeGUID is a single id; the mode decides which getter answers it. For LIP_STICK,
            // getPaletteId answers typeGUID and getPatternId answers null.
            return usesPalette(beautyMode) ? null : typeGUID;
        }

        public String getPaletteId() {
            return usesPalette(beautyMode) ? typeGUID : null;
        }

        @Override
        public String toString() {
            return "UseTemplate{" + typeGUID + ", " + makeupMode + ", " + beautyMode + ", look=" + isLook + ", collection=" + collectionGuid + "}";
        }
    }

    /** The item the activity was started to apply, or null. */
    public static UseTemplate getUseTemplate(Activity activity) {
        if (activity == null || activity.getIntent() == null) {
            return null;
        }
        final Serializable extra = activity.getIntent().getSerializableExtra(EXTRA_TEMPLATE);
        // A missing extra and an extra of another class both give null.
        return extra instanceof UseTemplate ? (UseTemplate) extra : null;
    }

    /** Turns the marking of store intents for download-and-use on or off. */
    public static void setEnabled(boolean enabled) {
        DownloadUseUtils.enabled = enabled;
    }

    /** Marks the intent so the item it downloads is applied at once, while that is enabled. */
    public static void setDownloadAndUse(Intent intent, boolean downloadAndUse) {
        // When disabled, the extra is still written, as false, so any earlier true on the same
        // intent is overwritten.
        intent.putExtra(EXTRA_DOWNLOAD_AND_USE, enabled && downloadAndUse);
    }

    /** Whether the intent asks that the item it downloads be applied at once. */
    public static boolean isDownloadAndUse(Intent intent) {
        // A missing extra reads as false.
        return intent != null && intent.getBooleanExtra(EXTRA_DOWNLOAD_AND_USE, false);
    }

    public static void setUsed(boolean used) {
        DownloadUseUtils.used = used;
    }

    /** The item was applied: it is taken off the activity's intent so it is not applied again. */
    public static void notifyUsed(Activity activity) {
        // Nothing is removed unless setUsed(true) was called first. Only the template extra is
        // removed; the download-and-use flag stays on the intent.
        if (used && activity != null && activity.getIntent() != null) {
            activity.getIntent().removeExtra(EXTRA_TEMPLATE);
        }
    }
}
