package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

/**
 * The panel kind a SKU is made for. The server names it in the SKU's extraInfo as
 * "supportedMode"; a SKU that names none, or an unknown one, is NORMAL.
 */
public enum SupportedMode {
    NORMAL,
    EXCLUSIVE,
    LIVE,
    CAMERA,
    EYEBROW,
    EYEBROW_3D,
    HAIR_DYE,
    FACE_CONTOUR,
    MULTI_TYPE;

    /** The SKUs every ordinary panel shows. */
    public static final Set<SupportedMode> DEFAULT_MODES = Collections.unmodifiableSet(EnumSet.of(NORMAL));
    /** The SKUs of the feature panels (eyebrow, hair dye, contour), which also show ordinary ones. */
    public static final Set<SupportedMode> FEATURE_MODES = Collections.unmodifiableSet(
            EnumSet.of(NORMAL, EYEBROW, EYEBROW_3D, HAIR_DYE, FACE_CONTOUR, MULTI_TYPE));
    /** The SKUs a live-camera filter may apply. */
    public static final Set<SupportedMode> FILTER_MODES = Collections.unmodifiableSet(EnumSet.of(NORMAL, LIVE, CAMERA));

    public static SupportedMode getSupportedMode(SkuMetadata metadata) {
        // A null metadata is treated like one without extraInfo.
        String extraInfo = metadata != null ? metadata.getExtraInfo() : null;
        if (TextUtils.isEmpty(extraInfo)) {
            return NORMAL;
        }
        // Malformed JSON and names that match no constant (valueOf throws) both fall back to
        // NORMAL.
        try {
            String mode = new JSONObject(extraInfo).optString("supportedMode");
            // Locale.US keeps the upper-casing fixed: under a Turkish default locale "live" would
            // become "LİVE" and match nothing.
            return TextUtils.isEmpty(mode) ? NORMAL : valueOf(mode.trim().toUpperCase(Locale.US));
        } catch (Exception e) {
            return NORMAL;
        }
    }
}
