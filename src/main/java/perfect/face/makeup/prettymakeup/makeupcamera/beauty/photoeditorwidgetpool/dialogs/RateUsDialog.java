package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.app.Activity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;

/**
 * Asks the user to rate the app; "OK" opens the app's page in the store. cancelable: back closes
 * the dialog.
 */
public class RateUsDialog extends ConfirmDialog {

    public RateUsDialog(final Activity activity, final boolean cancelable) {
        super(activity);
        // When false, back does not close the dialog; only OK or Later do.
        setCancelable(cancelable);
        // Only onRate is given, so Later and cancel just close the dialog.
        setListener(() -> ActivityHelper.openStore(activity));
    }
}
