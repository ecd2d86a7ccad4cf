package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.app.Activity;

/**
 * A progress bar dialog counting downloaded items (set the total with setMax); it stays until
 * the download dismisses it.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Activity activity) {
        super(activity);
        setProgressStyle(STYLE_HORIZONTAL);
        setIndeterminate(false);
        // Back and outside touches cannot close it; only a dismiss from the caller does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
