/*
 * Lists three build modes and tells whether one is active by comparing its name, ignoring case,
 * with a string resource read through the global app instance.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting;

import android.support.annotation.Keep;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * Build mode, matched against the FN_ENABLE_INPUT_SKU_SECRET_IDS string resource.
 */
@Keep
public enum BuildMode {
    NORMAL,
    SECRET,
    BRAND;

    /**
     * When the resource matches no constant's name, every constant returns false. For example, a
     * resource value of "secret" makes only SECRET current.
     */
    public boolean isCurrent() {
        return name().equalsIgnoreCase(Globals.getInstance().getString(R.string.FN_ENABLE_INPUT_SKU_SECRET_IDS));
    }
}
