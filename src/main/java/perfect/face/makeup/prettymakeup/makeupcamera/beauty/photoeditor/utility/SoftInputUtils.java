package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

/** Asks the user to type a text (such as a look's name) in a dialog with the soft keyboard up. */
public final class SoftInputUtils {
    private SoftInputUtils() {
    }

    /** What the callback says of a typed text. */
    public enum CheckResult {
        NAME_VALID, NAME_EMPTY, NAME_CONFLICT
    }

    /** How the input was left without a text: by its cancel button, or by back or a tap outside. */
    public enum CancelType {
        BUTTON, DISMISS
    }

    /** Checks and takes the typed text. */
    public interface TextInputCallback {
        CheckResult check(String input);

        /** The text was valid; it is given as the object. */
        void onConfirm(Object object);

        /** The hint of the empty field (may be null). */
        String getHint();

        void onCancel(CancelType type);

        /** Shown when a valid text was taken (may be null for none). */
        String getSuccessMessage();

        /** Shown when the text conflicts with another. */
        String getConflictMessage();

        /** Told of the taken text, after onConfirm. */
        default void onTextChanged(String text) {
        }
    }

    /**
     * Shows the input with the text in it; OK takes a valid text and closes, an empty or
     * conflicting text keeps the input open.
     */
    public static void show(final Activity activity, String text, final TextInputCallback callback) {
        // For a missing or finishing activity nothing is shown and no callback is called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setText(text);
        // Puts the cursor after the given text.
        editText.setSelection(editText.getText().length());
        editText.setHint(callback.getHint());
        // Set when the input ends by OK or cancel, so the dismiss that follows does not report a
        // second cancel as DISMISS.
        final boolean[] done = {false};
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    done[0] = true;
                    callback.onCancel(CancelType.BUTTON);
                })
                .setOnDismissListener(d -> {
                    if (!done[0]) {
                        callback.onCancel(CancelType.DISMISS);
                    }
                })
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // The button is only reached after show(). Its listener decides for itself whether to
        // close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Trimmed, so "  Look " is checked and taken as "Look", and a blank text reaches check
            // as "".
            String input = editText.getText().toString().trim();
            switch (callback.check(input)) {
                case NAME_CONFLICT:
                    Toast.makeText(activity, callback.getConflictMessage(), Toast.LENGTH_SHORT).show();
                    break;
                case NAME_VALID:
                    done[0] = true;
                    callback.onConfirm(input);
                    callback.onTextChanged(input);
                    // getSuccessMessage is asked twice and must give the same text both times.
                    if (!TextUtils.isEmpty(callback.getSuccessMessage())) {
                        Toast.makeText(activity, callback.getSuccessMessage(), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                    break;
                // An empty text keeps the input open and shows no message.
                case NAME_EMPTY:
                default:
                    break;
            }
        });
    }
}
