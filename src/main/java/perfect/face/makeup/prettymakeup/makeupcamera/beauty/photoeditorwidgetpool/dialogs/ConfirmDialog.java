/*
 * Builds a two-button alert whose buttons and back press all go to one replaceable listener. Each
 * callback reads the listener field when it fires, so setListener works at any time, even while
 * the dialog shows.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * Asks the user to rate the app: "OK" rates, "Later" postpones, back cancels.
 */
public class ConfirmDialog extends AlertDialog {
    /**
     * Starts as the no-op NONE so the button lambdas never meet a null listener.
     */
    private RateDialogListener listener = RateDialogListener.NONE;

    public ConfirmDialog(final Activity activity) {
        super(activity);
        setMessage(activity.getString(R.string.rating_prompt));
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.dialog_Ok), (dialog, which) -> listener.onRate());
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.dialog_Later), (dialog, which) -> listener.onLater());
        setOnCancelListener(dialog -> listener.onCancel());
    }

    public void setListener(final RateDialogListener listener) {
        // Null falls back to NONE, which keeps that rule.
        this.listener = listener != null ? listener : RateDialogListener.NONE;
    }

    public interface RateDialogListener {
        /**
         * A lambda can implement this interface because onLater and onCancel have empty defaults,
         * leaving onRate as the only abstract method.
         */
        RateDialogListener NONE = () -> {
        };

        void onRate();

        default void onLater() {
        }

        default void onCancel() {
        }
    }
}
