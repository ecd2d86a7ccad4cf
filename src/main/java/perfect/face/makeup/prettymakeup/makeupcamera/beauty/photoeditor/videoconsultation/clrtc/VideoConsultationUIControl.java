package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc;

import android.text.TextUtils;
import android.view.View;

import com.cyberlink.clgpuimage.m;
import com.cyberlink.clgpuimage.o;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.Log;

import io.reactivex.disposables.Disposable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneDuringTheCallEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.BaseMessage;

/**
 * The call screen of a one-on-one consultation over the consultation server: the messages (try a
 * look, a SKU, teaching mode) go through {@link MessageHelper}, the camera frames through the
 * streaming filter. The call engine and the live socket are services not rebuilt here, so the call
 * never connects; the screen still shows the camera, the makeup panels and the products.
 */
public class VideoConsultationUIControl extends VideoConsultBaseUI {

    /**
     * Tag of this screen's debug log lines.
     */
    private static final String TAG = "VideoConsultationUIControl";
    /**
     * Intent extra read by isInTeachMode(); when it is absent the screen is not in teach mode.
     */
    private static final String KEY_TEACHING_MODE = "BUNDLE_KEY_IS_TEACHING_MODE";

    /** The video quality of the call. */
    public static final class QVI {
        private QVI() {
        }

        public static final class Settings {
            /** Frames per second of the camera preview during the call. */
            public static final int fps = 15;

            private Settings() {
            }
        }
    }

    /**
     * Field initializers run after the base constructor. So this filter and the message helper are
     * still null while setupCallUi() runs.
     */
    private final VideoConsultationStreamingFilter streamingFilter = new VideoConsultationStreamingFilter();
    private final MessageHelper messageHelper = new MessageHelper(this);
    private boolean muted;
    private boolean callEnded;
    private boolean cameraOpened;
    private String currentLookId = "";
    private Disposable callTimer;

    VideoConsultationUIControl(BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        super(activity, cameraCtrl);
    }

    /* Notes over the call screen, shown by the message helper while a message is on its way. */

    public void showNote(int textResId) {
        messageNote.setText(textResId);
        messageNote.setVisibility(View.VISIBLE);
    }

    public void dismissNote() {
        messageNote.setVisibility(View.GONE);
    }

    /** Whether the advisor is teaching (the customer's screen follows the advisor's). */
    public boolean isTeachMode() {
        return isInTeachMode();
    }

    /** A message waits for the other side's answer. */
    @Override
    boolean isSending() {
        return messageHelper.hasPendingTimeouts();
    }

    @Override
    ListenableFuture<Void> sendAck(MessageHelper.Error error) {
        return messageHelper.onSendAck(error);
    }

    @Override
    ListenableFuture<Void> sendMessage(BaseMessage baseMessage) {
        return messageHelper.sendMessage(baseMessage);
    }

    @Override
    void addListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        messageHelper.addListener(clazz, listener);
    }

    @Override
    void removeListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        messageHelper.removeListener(clazz, listener);
    }

    /** The other side opened a look: its products show. */
    @Override
    public void openLook(String id) {
        // An empty id is ignored and the previous look stays current.
        if (!TextUtils.isEmpty(id)) {
            currentLookId = id;
            showProducts(id, isBa());
        }
    }

    /** The look of the call changed: its products show, once per look. */
    @Override
    public void onLookChanged(String bcArticleId) {
        // Repeated notices for the same look do not reload its products. An empty id keeps the
        // current look.
        if (!TextUtils.isEmpty(bcArticleId) && !bcArticleId.equals(currentLookId)) {
            openLook(bcArticleId);
        }
    }

    @Override
    void trackOperation(YMKOneToOneDuringTheCallEvent.Operation operation) {
        new YMKOneToOneDuringTheCallEvent(operation).send();
    }

    /** A SKU of the makeup panel was picked: the screen is redrawn for it. */
    @Override
    void showSku(SkuController skuController, int skuControllerPosition) {
        Log.d(TAG, "showSku position=" + skuControllerPosition);
        refreshUi();
    }

    @Override
    void setWebViewVisible(boolean visible) {
        webViewComponent.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateContainerVisibility();
    }

    @Override
    boolean isInTeachMode() {
        // Read from the intent on every call, never cached.
        return activity.getIntent().getBooleanExtra(KEY_TEACHING_MODE, false);
    }

    @Override
    boolean isMuted() {
        return muted;
    }

    /** Runs from the base constructor: only base fields are set then. */
    @Override
    void setupCallUi() {
        // These click handlers read fields only when tapped, after construction has finished.
        // setupCallUi() itself touches no field of this class.
        muteButton.setOnClickListener(v -> {
            muted = !muted;
            v.setSelected(muted);
        });
        // Both hang-up buttons share one handler. The call ends only after the user confirms.
        final View.OnClickListener hangUp = v -> showHangUpConfirm(this::endCall);
        hangupButton.setOnClickListener(hangUp);
        hangupButtonWhenPanelOpen.setOnClickListener(hangUp);
    }

    private void endCall() {
        // Releases the timer, the filter and the message helper before the screen closes.
        // onDestroy() later runs onCallEnded() a second time.
        onCallEnded();
        activity.finish();
    }

    @Override
    m getFilter() {
        return streamingFilter;
    }

    @Override
    public void hideLoading() {
        dismissNote();
    }

    /** The call engine is not there, so a retry cannot connect; the user is told so. */
    @Override
    public boolean retryConnection() {
        Log.d(TAG, "retryConnection: no call engine");
        return false;
    }

    @Override
    public boolean isCameraReady() {
        return cameraOpened;
    }

    @Override
    public void onCameraOpened() {
        // Set before the base runs, so anything it calls sees the camera as ready.
        cameraOpened = true;
        super.onCameraOpened();
    }

    @Override
    public void onCameraClosed() {
        // Cleared before the base runs, so anything it calls sees the camera as not ready.
        cameraOpened = false;
        super.onCameraClosed();
    }

    /** The checkout finished: the cart button takes taps again. */
    @Override
    public void dismissCartProgress() {
        checkoutCartButton.setEnabled(true);
    }

    @Override
    void onCallStarted() {
        callEnded = false;
        // A restarted call disposes the old timer first, so two timers never run at once.
        if (callTimer != null) {
            callTimer.dispose();
        }
        callTimer = startCallTimer();
        // The filter is prepared before it starts streaming.
        streamingFilter.prepare();
        streamingFilter.start();
    }

    @Override
    void onCallEnded() {
        // The flag is set first, so isCallEnded() is already true while the rest is torn down.
        callEnded = true;
        if (callTimer != null) {
            callTimer.dispose();
            // Nulled so that a second run, from onDestroy(), skips the dispose.
            callTimer = null;
        }
        streamingFilter.dispose();
        messageHelper.shutdown();
    }

    @Override
    void refreshUi() {
        updateContainerVisibility();
    }

    /** The camera frames go to the call's stream. */
    @Override
    o.e<? super o.i> getCameraListener() {
        // Every rendered camera frame is handed to the streaming filter.
        return streamingFilter::onFrameRendered;
    }

    @Override
    boolean isCallEnded() {
        return callEnded;
    }

    /** The call uses the front camera. */
    @Override
    boolean isFrontFacing() {
        return true;
    }

    /** The advisor's id: the session the looks and the cart of the call belong to. */
    @Override
    long getSessionId() {
        // No meeting yet gives 0.
        if (meetingInfo == null) {
            return 0L;
        }
        // The host is the advisor, so the user's own id is the session.
        if (meetingInfo.isHost) {
            return meetingInfo.getUserId();
        }
        try {
            // A guest takes the peer's id, e.g. "42" gives 42. An empty or non-numeric id gives 0.
            return Long.parseLong(meetingInfo.peerId);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public void onDestroy() {
        // Covers a screen closed without hanging up, so the timer and filter are released either
        // way.
        onCallEnded();
        super.onDestroy();
    }
}
