package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import ui.dialogs.BackPressListener;

/**
 * A screen's modal busy spinner, as a session: closing the session dismisses it. A back press
 * goes first to the listener set; when that does not handle it, the spinner is cancelled if it
 * is cancelable.
 */
public class BusyIndicator extends Dialog implements Session {
    private BackPressListener onBackPressListener;

    public BusyIndicator(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        // Not cancelable, so a back press the listener leaves unhandled keeps the spinner up until
        // the session closes.
        setCancelable(false);
    }

    public void setOnBackPressListener(BackPressListener listener) {
        this.onBackPressListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (onBackPressListener != null && onBackPressListener.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void close() {
        // Closing after the spinner is already gone does nothing, so a session may be closed more
        // than once.
        if (isShowing()) {
            dismiss();
        }
    }
}
