/*
 * Receives deep-link intents and drops any whose data URI is missing or that arrive in special
 * mode. A static guard, shared across instances, also drops a repeat of the same URL within 500
 * ms. Links that pass go through LoginGate, and on acceptance the intent goes to the push and
 * promotion handlers and then to ActionUrlHelper to start its target. After a successful launch, a
 * finish is scheduled 4000 ms later but runs at once on a later onResume or on onStop. After a
 * failed launch, a dialog is shown instead and the finish runs from its buttons.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyberlink.beautycircle.utility.LoginGate;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.push.PushListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.dau.DauPromoteUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.Analytics;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLogger;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.ConfirmDialog;

public class DeepLinkActivity extends BaseFragmentActivity {
    /**
     * The first onResume only sets this. Any later onResume, such as returning from the launched
     * screen, finishes immediately.
     */
    boolean resumed;

    /**
     * This is true only when launchActionUrl succeeded. It gates cancelPendingFinish, so the
     * failure path relies on its dialog to finish.
     */
    private boolean hasPendingFinish;

    /**
     * Because the guard is static, a second instance created for the same URL within 500 ms sees
     * the first one's timestamp and finishes without processing.
     */
    private static final DeepLinkGuard guard = new DeepLinkGuard();

    private final Runnable finishRunnable = new Runnable() {
        // This flag makes the runnable act once. It can be reached from the delayed post, from
        // cancelPendingFinish and from the dialog callbacks, and only the first call finishes.
        boolean finished;

        @Override
        public void run() {
            if (!finished) {
                finish();
                // Passing zero for both animations suppresses the transition for this finish.
                overridePendingTransition(0, 0);
                finished = true;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent == null || intent.getData() == null || Support.isSpecialMode()) {
            finish();
            return;
        }

        if (guard.shouldProcess(intent.getData().toString())) {
            // LoginGate.check receives two callbacks. Acceptance leads to handleIntent, and
            // rejection just finishes.
            LoginGate.check(this, () -> onAccepted(intent), () -> onRejected(intent));
        } else {
            finish();
        }
    }

    private void onRejected(Intent intent) {
        finish();
    }

    private void onAccepted(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        PushListener.handlePushIntent(intent);
        DauPromoteUnit.handleClick(intent);
        // This returns false whenever launching threw, so no delayed finish is posted in that
        // case.
        hasPendingFinish = launchActionUrl(intent);

        if (hasPendingFinish) {
            // finishRunnable is posted with a 4000 ms delay, and cancelPendingFinish can pre-empt
            // it.
            Globals.postDelayed(finishRunnable, 4000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumed) {
            cancelPendingFinish();
        }
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground finishes the activity without waiting for the delay.
        cancelPendingFinish();
    }

    private void cancelPendingFinish() {
        // drop the delayed callback and finish right away
        if (hasPendingFinish) {
            // The delayed post is removed before the runnable runs directly.
            Globals.removeCallbacks(finishRunnable);
            finishRunnable.run();
        }
    }

    /**
     * this method would finish the activity after checked dialog is dismissed
     * (if dialog has been shown, would return false)
     */
    private boolean launchActionUrl(final Intent intent) {
        if (intent == null || intent.getData() == null) {
            return false;
        }

        final String url = intent.getData().toString();
        try {
            // The catch takes any Throwable, so errors as well as exceptions reach the dialogs
            // below.
            ActionUrlHelper.startActivityByActionUrl(url, this, intent);
            return true;
        } catch (final Throwable throwable) {
            Log.error("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed",
                throwable);
            ConsultationLogger
                .logDebugWithError("DeepLinkActivity",
                    "ActionUrlHelper.startActivityByActionUrl failed",
                    throwable);

            // A version mismatch gets a rating-style confirm dialog. Every other failure gets the
            // unsupported-deeplink message.
            if (throwable instanceof ActionUrlHelper.IllegalVersionException) {
                final ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setListener(new ConfirmDialog.RateDialogListener() {
                    @Override
                    public void onCancel() {
                        finishRunnable.run();
                    }

                    @Override
                    public void onRate() {
                        if (Analytics.openAppStore(DeepLinkActivity.this)) {
                            // The preference is set only when openAppStore returns true, but the
                            // activity finishes either way.
                            PreferenceHelper.setBoolean("HAS_RATE_THIS_APP", true);
                        }
                        finishRunnable.run();
                    }
                });
                dialog.show();
            } else {
                ActionUrlHelper.showMessageDialog(this, R.string.Message_Dialog_unsupported_deeplink,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            finishRunnable.run();
                        }
                    });
            }
            // The activity stays open behind the dialog until one of its callbacks runs
            // finishRunnable.
            return false;
        }
    }

    private final static class DeepLinkGuard {
        private final AtomicLong lastHandledTime = new AtomicLong(0);
        private String lastUrl = "";

        /**
         * Example: URL A at t=1000 returns true and is stored. A at t=1300 returns false (300 <
         * 500) and leaves the timestamp unchanged. A at t=1600 returns true (600). A different URL
         * always returns true and replaces the stored one.
         */
        private boolean shouldProcess(String url) {
            final long now = System.currentTimeMillis();
            if (Objects.equals(url, lastUrl) && now - lastHandledTime.get() < 500) {
                return false;
            } else {
                lastHandledTime.set(now);
                lastUrl = url;
                return true;
            }
        }
    }
}
