package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye;

import android.app.Activity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * The hair dye fine tune dialog as the hair dye panel opens it: the dialog's content layout, the
 * hair dye being tuned and what to do when the tuning is applied.
 */
class FineTuneDialog extends HairDyeFineTuneDialog {
    /**
     * Everything is passed to HairDyeFineTuneDialog; layoutId is the dialog's content layout.
     */
    FineTuneDialog(final Activity activity, final int layoutId, final DataEditCenter.HairDyeItem dyeItem, final FineTuneCallback callback) {
        super(activity, layoutId, dyeItem, callback);
    }

    /**
     * Called when the fine tuned hair dye is applied.
     */
    interface FineTuneCallback extends ApplyCallback {
    }
}
