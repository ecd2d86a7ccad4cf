/*
 * Presents an ad inside a leave-confirmation dialog: one button finishes the activity, the other
 * cancels the dialog, and back presses are ignored. The constructor starts a HandlerThread and
 * initializes an AdController. onCreate builds a main-looper handler, finds the ad containers and
 * waits for the first global layout to send messages 300 and 301; these attach the ad to its
 * container, send a SHOW event and start duration timing. A VisibilityMonitor created in onStart
 * switches window animations and duration timing as the activity becomes visible or invisible.
 * onStop releases the controller, quits the thread and clears queued messages.
 */
package ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pf.common.android.VisibilityMonitor;
import com.pfAD.PFADInitParam;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAdPopupEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdInitParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdListener2;

public class LeaveAdPresentDialog extends BaseDialog implements View.OnClickListener, AdListener2 {

    private boolean cancelEventSent;
    private HandlerThread handlerThread;
    private Handler demoHandler;
    private ViewGroup adContainer;
    private View adContainer_panel;
    private AdController m_AdController;
    private VisibilityMonitor m_VisibilityMonitor;
    /**
     * The leave button stops duration timing, sends an END event and finishes the host activity.
     */
    private final View.OnClickListener onAdClickListener = view -> onLeaveClicked(view);

    public LeaveAdPresentDialog(Activity mainActivity) {
        super(mainActivity, R.layout.dialog_leave_ad_present);

        // Started here and quit in release, which onStop calls.
        handlerThread = new HandlerThread("LeaveAdPresentDialogThread");
        handlerThread.start();

        // The ad is set up in the constructor, before onCreate, so the controller exists when the
        // layout messages arrive. The NONE animation then replaces the FADE_IN that loadAd
        // requested.
        loadAd(AdInitParams.forLeaveDialog());
        setAnimationType(AdController.AnimationType.NONE);
    }

    /**
     * 初始化DIALOG
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the static shown flag and duration so a new dialog does not inherit timing from
        // an earlier one.
        YMKAdPopupEvent.setAdShown(false);
        YMKAdPopupEvent.resetDuration();
        // Must come before setupAdLayout, whose layout listener sends messages through
        // demoHandler.
        createHandler();

        setupAdLayout();
        bindClickListeners();
        setCancelable(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startVisibilityMonitor();
    }

    @Override
    protected void onStop() {
        stopVisibilityMonitor();
        super.onStop();

        // Stop and release ad
        release();

        // Drops any still-queued 300 and 301 messages, so the ad is not attached after release has
        // destroyed the controller.
        demoHandler.removeMessages(300);
        demoHandler.removeMessages(301);
        demoHandler.removeCallbacks(getActivity().getMainLooper().getThread());
    }

    public void release() {
        m_AdController.destroy(getActivity());
        m_AdController.refresh();
        handlerThread.quit();
    }

    private void setAnimationType(AdController.AnimationType animationType) {
        if (null != m_AdController) {
            m_AdController.playAnimation(animationType);
        }
    }

    @Override
    public void onClick(View v) {
        cancelLeave();
    }

    // Back press is ignored.
    @Override
    public void onBackPressed() {
    }

    private void startVisibilityMonitor() {
        // onVisible restarts the duration and fades the window out; onInvisible stops the duration
        // and turns window animation off.
        m_VisibilityMonitor = new VisibilityMonitor(getActivity()) {
            @Override
            protected void onVisible() {
                fadeOutWindow();
            }

            @Override
            protected void onInvisible() {
                disableWindowAnimation();
            }
        };
    }

    private void stopVisibilityMonitor() {
        m_VisibilityMonitor.stop();
    }

    /**
     * 开窗口淡出动画
     */
    private void fadeOutWindow() {
        // A hidden dialog starts no duration and leaves the window animation unchanged.
        if (!isShowing()) return;
        YMKAdPopupEvent.startDuration();
        hideAd();
        if (getWindow() != null)
            getWindow().setWindowAnimations(R.style.WindowFadeOutAnimationFast);
    }

    private void disableWindowAnimation() {
        // The duration stops before the showing check, so timing ends even when the dialog is no
        // longer showing.
        YMKAdPopupEvent.stopDuration();
        if (!isShowing()) return;

        if (getWindow() != null)
            getWindow().setWindowAnimations(R.style.WindowNoAnimation);
    }

    /**
     * Each value is sent as its own message with what set to it, so the main looper handles them
     * in the given order.
     */
    private void sendMessages(int... messages) {
        for (int i = 0; i < messages.length; i++) {
            Message ms = demoHandler.obtainMessage();
            ms.what = messages[i];
            demoHandler.sendMessage(ms);
        }
    }

    private void bindClickListeners() {
        View leave = findViewById(R.id.ad_container_leave_activity);
        leave.setOnClickListener(onAdClickListener);

        View cancelLeave = findViewById(R.id.ad_container_cancel_leave_activity);
        cancelLeave.setOnClickListener(this);
        if (adContainer != null) {
            adContainer.setBackgroundResource(R.drawable.bg_ad_egg_dialog_with_bottom_panel);
        }
        if (adContainer_panel != null) {
            adContainer_panel.setVisibility(View.VISIBLE);
        }
        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    private void onLeaveClicked(View view) {
        YMKAdPopupEvent.stopDuration();
        new YMKAdPopupEvent(YMKAdPopupEvent.Operation.END).send();
        getActivity().finish();
    }

    private void setupAdLayout() {
        YMKAdPopupEvent.setAdLoaded(false);
        adContainer = findViewById(R.id.ad_container);
        adContainer_panel = findViewById(R.id.ad_container_panel);

        ViewTreeObserver vto = getContentView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first callback sends 300 and 301 once per dialog,
                // after the containers have been laid out.
                getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                sendMessages(300, 301);
            }
        });
    }

    private void createHandler() {
        demoHandler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Attaches the ad to the container with the panel id, then registers this
                    // dialog as the ad listener.
                    case 300: {
                        m_AdController.attachAdToView(adContainer, adContainer_panel, R.id.ad_container_panel);
                        m_AdController.setAdListener(LeaveAdPresentDialog.this);
                    }
                    break;
                    case 301: {
                        // Records the show, starts duration timing and preloads while the dialog
                        // is still showing.
                        new YMKAdPopupEvent(YMKAdPopupEvent.Operation.SHOW).send();
                        YMKAdPopupEvent.startDuration();
                        hideAd();
                    }
                    break;
                }
            }
        };
    }

    private void loadAd(PFADInitParam initParam) {
        m_AdController = new AdController();
        m_AdController.initAd(getActivity(), this, initParam, false);
        // The listener is removed right after initialization; message 300 adds it back once the
        // container has been laid out.
        m_AdController.removeAdListener(this);
        setAnimationType(AdController.AnimationType.FADE_IN);
    }

    private void hideAd() {
        if (!isShowing()) {
            return;
        }
        // Preloads only while the dialog is showing; otherwise it does nothing.
        m_AdController.preload();
    }

    private void cancelLeave() {
        // The dialog is canceled first, then duration timing stops and a CANCEL event is sent
        // unless cancelEventSent is set.
        cancel();

        YMKAdPopupEvent.stopDuration();

        if (!cancelEventSent) {
            new YMKAdPopupEvent(YMKAdPopupEvent.Operation.CANCEL).send();
        }
    }
}
