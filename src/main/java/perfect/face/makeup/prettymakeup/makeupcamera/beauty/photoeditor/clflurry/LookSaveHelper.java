package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.text.TextUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * Marks the makeup of a photo being saved and tells whether it is the user's own makeup, as the
 * save event reports it ("user_create").
 */
public final class LookSaveHelper {
    private LookSaveHelper() {
    }

    /**
     * Records whether the makeup is kept with the look, then answers whether the makeup is the
     * user's own: makeup with no look applied, or a look changed afterwards.
     */
    public static Boolean saveLooks(DataEditCenter dataEditCenter, boolean saveToLook) {
        // The flag is set before the check, whatever the answer is.
        dataEditCenter.setSaveToLook(saveToLook);
        // Without edit data the answer is false even with no look; a look applied and left
        // unchanged is also false.
        return dataEditCenter.hasEditData()
                && (TextUtils.isEmpty(dataEditCenter.getLookGuid()) || dataEditCenter.isModified());
    }
}
