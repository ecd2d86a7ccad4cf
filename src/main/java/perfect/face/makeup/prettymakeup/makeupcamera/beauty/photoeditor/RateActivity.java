/*
 * Shows a rating confirm dialog whose rate action opens the store and whose later action sets the
 * HAS_RATE_THIS_APP preference when Analytics.isRateEnabled is true; it also provides a finish
 * that can be vetoed through two overridable checks.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.Analytics;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.ConfirmDialog;

class RateActivity extends com.cyberlink.beautycircle.BaseActivity {
    private ConfirmDialog rateDialog;

    public void ensureRateDialog() {
        // Creates the dialog at most once per activity instance; later calls neither show it again
        // nor replace it.
        if (rateDialog != null) {
            return;
        }

        rateDialog = showRateDialog(this);
    }

    /**
     * Static so that any activity can show the dialog; it returns the dialog already shown, for
     * the caller to keep.
     */
    public static ConfirmDialog showRateDialog(final Activity activity) {
        ConfirmDialog rateDialog = new ConfirmDialog(activity);
        rateDialog.setListener(new ConfirmDialog.RateDialogListener() {
            @Override
            public void onRate() {
                ActivityHelper.openStore((Context) activity);
            }

            @Override
            public void onLater() {
                if (Analytics.isRateEnabled(activity)) {
                    PreferenceHelper.setBoolean("HAS_RATE_THIS_APP", true);
                }
            }
        });
        rateDialog.show();
        return rateDialog;
    }

    /*
     * Finish current activity.
     * Return true if this function does finish it;
     * return false otherwise.
     */
    @Deprecated
    public boolean tryFinish() {
        // A task root finishes only if canFinishRootTask allows it; with both defaults false, a
        // non-root activity finishes and a root one does not.
        boolean shouldFinish = !isFinishBlocked() && (!isTaskRoot() || canFinishRootTask());

        if (shouldFinish) finish();
        return shouldFinish;
    }

    @Deprecated
    public boolean isFinishBlocked() {
        // Subclasses may override this to keep tryFinish from finishing.
        return false;
    }

    @Deprecated
    public boolean canFinishRootTask() {
        return false;
    }
}
