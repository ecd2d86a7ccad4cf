/*
 * Two-button dialog built through its Builder, which collects the activity, the negative and
 * positive callbacks and the cancelable flag. build hands the builder to the private constructor,
 * which copies these values. onCreate then binds the two layout buttons to the stored callbacks,
 * passing BUTTON_NEGATIVE or BUTTON_POSITIVE as the which argument. The click handlers here do not
 * dismiss the dialog, so closing it is left to the callbacks.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import ui.dialogs.BaseDialog;

public class LocationPromotionDialog extends BaseDialog
{
    /**
     * No-op default; the builder puts it in place of any null listener, so bindButtons can call
     * both listeners without null checks.
     */
    private static final DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    private final OnClickListener negativeListener;
    private final OnClickListener positiveListener;
    private LocationPromotionDialog(Builder builder) {
        super(builder.activity, R.layout.dialog_location_promotion);
        negativeListener = builder.negativeListener;
        positiveListener = builder.positiveListener;
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Buttons are bound after super.onCreate so they are looked up once the dialog has been
        // created.
        bindButtons();
    }

    private void bindButtons() {
        findViewById(R.id.locationDialogNegative).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The which constant lets one listener shared by both buttons tell them
                        // apart.
                        negativeListener.onClick(LocationPromotionDialog.this, BUTTON_NEGATIVE);
                    }
                }
        );
        findViewById(R.id.locationDialogPositive).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positiveListener.onClick(LocationPromotionDialog.this, BUTTON_POSITIVE);
                    }
                }
        );
    }

    public static class Builder {
        private final Activity activity;
        private OnClickListener negativeListener = emptyListener;
        private OnClickListener positiveListener = emptyListener;
        /**
         * Defaults to cancelable; the constructor applies it through setCancelable.
         */
        private boolean cancelable = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setNegativeButton(OnClickListener listener) {
            negativeListener = listener != null
                    ? listener : emptyListener;
            return this;
        }

        public Builder setPositiveButton(OnClickListener listener) {
            positiveListener = listener != null
                    ? listener : emptyListener;
            return this;
        }

        public Builder setCancelable2(boolean cancelable2) {
            this.cancelable = cancelable2;
            return this;
        }

        /**
         * Each call creates a new dialog from the builder's current settings, so one builder can
         * produce several dialogs.
         */
        public LocationPromotionDialog build() {
            return new LocationPromotionDialog(this);
        }
    }
}
