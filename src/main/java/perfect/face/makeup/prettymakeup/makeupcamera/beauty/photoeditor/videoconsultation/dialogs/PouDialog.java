package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.pf.common.TaskScheduler;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility.VideoConsultationLogger;

import ui.PfImageView;
import ui.dialogs.AlertDialog;
import ui.dialogs.BaseDialog;

/** A dialog of 1-1 Online POU. */
public class PouDialog extends BaseDialog {
    private final String tag = "POUDialog";
    private final Activity activity;
    private final long amount;
    private final String imageUrl;
    private final String title;
    private final String description;
    private final long giftId;
    private final Runnable onDone;
    private final boolean showPrompt;
    private TextView claimButton;

    /**
     * Constructs a new 1-1 Online Pou Dialog instance.
     *
     * @param builder The builder of the dialog.
     */
    private PouDialog(PouDialogBuilder builder) {
        // The third argument is passed as 0.
        super(builder.activity, builder.layoutId, 0);
        activity = builder.activity;
        amount = builder.amount;
        imageUrl = builder.imageUrl;
        title = builder.title;
        description = builder.description;
        giftId = builder.giftId;
        onDone = builder.onDone;
        showPrompt = builder.showPrompt;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        TextView amount = (TextView) findViewById(R.id.amount);
        TextView description = (TextView) findViewById(R.id.description);
        TextView title = (TextView) findViewById(R.id.title);
        claimButton = (TextView) findViewById(R.id.btnWelcomeGiftConfirm);
        PfImageView imgGift = (PfImageView) findViewById(R.id.imgGift);
        // The amount is shown as a plain number with no formatting; for example 500 is shown as
        // "500".
        amount.setText(String.valueOf(this.amount));
        imgGift.setImageURI(Uri.parse(imageUrl));
        description.setText(this.description);
        title.setText(this.title);

        setClaimListener();
    }

    private void setClaimListener() {
        // Without signed-in user info the claim button gets no listener and the click does
        // nothing.
        if (AccountManager.getUserInfo() == null) return;
        claimButton.setOnClickListener(this::claimGift);
    }

    private void claimGift(View view) {
        // The dialog closes before the request finishes, so the outcome is reported only by the
        // prompt or onDone.
        dismiss();
        DoNetworkUser.claimGift(AccountManager.getToken(), giftId)
                .done(
                        new PromisedTask.Callback() {
                            @Override
                            protected void onResult(Object result) {
                                onSuccess((Void) result);
                            }

                            protected void onSuccess(Void result) {
                                // The prompt appears only when requested and when the activity
                                // still passes the check; when not requested, onDone runs at once.
                                if (showPrompt && PermissionChecker.check(activity).pass()) {
                                    final Dialog dialog =
                                            new AlertDialog.AlertDialogBuilder(activity)
                                                    .messageOnly()
                                                    .setMessage((CharSequence)
                                                            String.format(
                                                                    activity.getResources()
                                                                            .getString(R.string.get_pou_prompt),
                                                                    String.valueOf(amount)))
                                                    .show();
                                    // The prompt is dismissed after 2 seconds (2000 ms), and
                                    // onDone runs only then.
                                    TaskScheduler.schedule(
                                            () -> {
                                                dismissAndFinish(dialog);
                                            },
                                            TimeUnit.SECONDS.toMillis(2));
                                } else if (!showPrompt) {
                                    activity.runOnUiThread(onDone);
                                }
                                VideoConsultationLogger.info(tag, "claimGift success");
                            }

                            private void dismissAndFinish(Dialog dialog) {
                                // If the prompt was already closed or the activity no longer
                                // passes, onDone is skipped.
                                if (PermissionChecker.check(activity).pass() && dialog.isShowing()) {
                                    dialog.dismiss();
                                    activity.runOnUiThread(onDone);
                                }
                            }

                            @Override
                            protected void onError(PromisedTask.TaskError error) {
                                VideoConsultationLogger.error(tag, "claimGift fail, task error: " + error);
                                // onDone still runs on failure, so the caller moves on whether or
                                // not the claim worked.
                                activity.runOnUiThread(onDone);
                            }
                        }
                );
    }

    /** The builder of 1-1 Online Pou Dialog. */
    public static class PouDialogBuilder {
        private final Activity activity;
        private final int layoutId;
        private final long amount;
        private final String imageUrl;
        private final String title;
        private final String description;
        private final long giftId;
        private Runnable onDone;
        private boolean showPrompt;

        /**
         * Constructs a new builder instance.
         *
         * @param activity The parent activity of the dialog.
         * @param giftDetail The detail of the gift from 1-1 Online.
         */
        public PouDialogBuilder(Activity activity, DoNetworkUser.GiftDetail giftDetail) {
            this.activity = activity;
            this.layoutId = R.layout.dialog_one_to_one_pou;
            // The gift values are copied at construction, so later changes to giftDetail do not
            // reach the dialog.
            this.amount = giftDetail.getInfo().getAmount();
            this.imageUrl = giftDetail.getInfo().getImageUrl();
            this.title = giftDetail.getInfo().getTitle();
            this.description = giftDetail.getInfo().getDescription();
            this.giftId = giftDetail.getId();
        }

        /**
         * Sets the action runs after the dismiss of the dialog.
         *
         * @param onDone The action runs when the dialog is dismissed.
         */
        public PouDialogBuilder setOnDone(Runnable onDone) {
            this.onDone = onDone;
            return this;
        }

        /**
         * Sets the state of showing the prompt.
         *
         * @param showPrompt The state of showing the prompt.
         */
        public PouDialogBuilder setShowPrompt(boolean showPrompt) {
            this.showPrompt = showPrompt;
            return this;
        }

        /**
         * Generates an 1-1 Online Pou dialog with the builder configuration.
         *
         * @return An instance of {@link PouDialog} object initialized with the {@link PouDialogBuilder}
         * object.
         */
        public PouDialog build() {
            return new PouDialog(this);
        }

        /**
         * Generates the 1-1 Online Pou dialog with the builder configuration and show it.
         *
         * @return An instance of {@link PouDialog} object initialized with the {@link PouDialogBuilder}
         * object.
         */
        public PouDialog show() {
            final PouDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
