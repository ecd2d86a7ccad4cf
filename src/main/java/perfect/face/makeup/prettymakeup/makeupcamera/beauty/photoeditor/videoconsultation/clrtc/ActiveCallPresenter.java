/*
 * Presenter for the video-consultation screen in preview mode, where no call is connected:
 * sendMessage and sendAck fail at once, and most call hooks do nothing or leave the screen. The
 * constructor enables the controls, resets the tab bar, installs a filter from the activity, wires
 * the action button to leave and reapplies the current panel. Once the camera is ready it sets up
 * the makeup panel, shows the default panel and shows the preview-mode dialog. That dialog also
 * appears after an error. A single streaming filter serves as the GPU filter, the streaming
 * listener and the camera frame listener.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc;

import android.content.Context;
import android.view.View;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.clgpuimage.GPUImageFilter;
import com.cyberlink.clgpuimage.GPUImageRender;
import com.cyberlink.clgpuimage.o;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneDuringTheCallEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.BaseMessage;

import ui.dialogs.AlertDialog;

public class ActiveCallPresenter extends VideoConsultBaseUI {
    /**
     * One instance is handed out by getFilter, getStreamingListener and getCameraListener, so the
     * render path and both frame listeners share the same object.
     */
    private final VideoConsultationStreamingFilter streamingFilter = new VideoConsultationStreamingFilter();
    /** Set once the camera opened; not initialised here, as the base constructor runs first. */
    private boolean cameraReady;
    ActiveCallPresenter(final BaseFragmentActivity activity, final CameraCtrl owner) {
        super(activity, owner);

        // init
        setControlsEnabled(true);
        // Controls start enabled here; afterwards onPanelVisibilityChanged keeps them opposite to
        // the panel's visibility.
        tabBar.reset();
        setFilter(activity.openEmptySession());

        // set listeners
        actionButton.setOnClickListener(this::onButtonClicked);

        this.activity.postTask(this.createRunnable());

        setPanel(panel.getCurrentPanel());
    }

    private void onButtonClicked(View view) {
        // The action button has the same effect as back when no web page or popup is open: the
        // screen is left.
        leaveScreen();
    }

    private void showPreviewDialog() {
        new AlertDialog.AlertDialogBuilder(activity)
                .setTitle(R.string.preview_mode)
                .setMessage(R.string.enter_preview_mode_message)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show();
    }

    @Override
    void onCameraReady(CameraCtrl cameraCtrl) {
        super.onCameraReady(cameraCtrl);
        // The flag is set before the panel set-up and the default panel, so isCameraReady already
        // reports true to anything those two calls run.
        cameraReady = true;
        cameraCtrl.setupMakeupPanel();
        showDefaultPanel();
        showPreviewDialog();
    }

    @Override
    void onError(Throwable t) {
        super.onError(t);
        // The preview dialog is shown after a camera error as well as on success, so the user sees
        // the preview notice either way.
        showPreviewDialog();
    }

    @Override
    void initViews() {
        // hide un-used views
        tipView.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        headerView.setVisibility(View.GONE);

        // Only the views that stay in use are collected here; the three hidden above are left out.
        cachedViews = ViewGroupHelper.toList(new View[]{cameraView, actionButton, footerView, sideBar, previewArea, captionView, closeButton});
    }

    @Override
    void onPanelVisibilityChanged(boolean visible) {
        // Controls are disabled while the panel is open. For example, visible=true disables them,
        // shows the camera layer, hides the overlay and stops the recorder. visible=false
        // re-enables them, hides the camera layer and brings back the default panel.
        setControlsEnabled(!visible);

        if (visible) {
            cameraLayer.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.INVISIBLE);
            recorder.stop();
        } else {
            cameraLayer.setVisibility(View.INVISIBLE);
            showDefaultPanel();
        }

    }

    @Override
    public void onStatusChanged(String message, boolean showAsBubble) {
        // The status view is made visible before the base class handles the message, so the text
        // or bubble is not set on a hidden view.
        statusView.setVisibility(View.VISIBLE);
        super.onStatusChanged(message, showAsBubble);
    }

    @Override
    boolean isPanelReady() {
        // The null check makes this report not ready instead of throwing when no panel exists.
        return panel != null && panel.ready;
    }

    @Override
    GPUImageFilter getFilter() {
        return streamingFilter;
    }

    @Override
    public boolean onBackPressed() {
        // When the guard does not pass, false is returned and nothing here runs, leaving back
        // handling to the caller. When it passes, steps are tried in order: web history, then
        // leaving web mode, then closing a popup, and only then leaving the screen. In that case
        // true is always returned.
        if (backGuard.pass()) {
            if (isWebMode()) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    exitWebMode();
                }
            } else if(dismissPopup()) {
                // no-op
            } else {
                leaveScreen();
            }

            return true;
        }

        return false;
    }

    private void leaveScreen() {
        // The isFinishing check keeps repeated triggers (action button, back, onCallEnded) from
        // opening the launcher a second time while the activity is already closing.
        if (!activity.isFinishing()) {
            ActivityHelper.openLauncher((Context) activity);
            activity.finish();
        }
    }

    @Override
    ListenableFuture<Void> sendMessage(BaseMessage message) {
        return Futures.immediateFailedFuture(new IllegalStateException("not implemented"));
    }

    @Override
    ListenableFuture<Void> sendAck(MessageHelper.Error error) {
        return Futures.immediateFailedFuture(new IllegalStateException("not implemented"));
    }

    @Override
    long getUserId() {
        try {
            // Returns -1 when the account has no id or the lookup throws. The id is read twice,
            // once for the null test and once for the value.
            return AccountManager.getUserId() == null ? -1 : AccountManager.getUserId();
        } catch (Throwable t) {
            return -1;
        }
    }

    @Override
    void addListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener) {
    }

    @Override
    public void onSubtitleChanged(String subtitle) {

    }

    @Override
    void removeListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener) {

    }

    @Override
    boolean isBusy() {
        return false;
    }

    @Override
    public void onCallStateChanged() {

    }

    @Override
    void onStartCall() {

    }

    @Override
    void onEndCall() {

    }

    @Override
    void onRetry() {

    }

    @Override
    public void onCameraOpened() {
        // no-op
    }

    @Override
    public boolean isVisibleToUser() {
        return true;
    }

    @Override
    boolean isRecording() {
        return false;
    }

    @Override
    boolean canSwitchCamera() {
        return false;
    }

    @Override
    void onSkuSelected(SkuController controller, int previousSkuPosition) {

    }

    @Override
    void logOperation(YMKOneToOneDuringTheCallEvent.Operation operation) {

    }

    @Override
    public void onTextChanged(String text) {

    }

    @Override
    GPUImageRender.FrameListener<? super GPUImageRender.FrameData> getStreamingListener() {
        return streamingFilter;
    }
    /* No call is connected in preview: the call hooks below keep to the screen itself. */

    @Override
    public void openLook(String id) {
        // Ids that fail isNotEmpty are ignored, so no product list opens for them.
        if (isNotEmpty(id)) {
            showProducts(id, isBa());
        }
    }

    @Override
    public void onLookChanged(String bcArticleId) {
        // Delegates to openLook, so the same empty-id check applies.
        openLook(bcArticleId);
    }

    @Override
    void trackOperation(YMKOneToOneDuringTheCallEvent.Operation operation) {
        Log.d("ActiveCallPresenter", "preview operation: " + operation);
    }

    @Override
    void showSku(SkuController skuController, int skuControllerPosition) {
        // The controller and position are not used; only container visibility is refreshed.
        refreshUi();
    }

    @Override
    void setWebViewVisible(boolean visible) {
        webViewComponent.setVisibility(visible ? View.VISIBLE : View.GONE);
        // GONE rather than INVISIBLE frees the web view's space, and the container is then updated
        // to match.
        updateContainerVisibility();
    }

    @Override
    boolean isInTeachMode() {
        return false;
    }

    @Override
    boolean isMuted() {
        return false;
    }

    /** Runs from the base constructor: the call-only buttons go, the preview caption shows. */
    @Override
    void setupCallUi() {
        muteButton.setVisibility(View.GONE);
        hangupCenterButton.setVisibility(View.GONE);
        previewModeText.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        messageNote.setVisibility(View.GONE);
    }

    /** There is no call to connect again. */
    @Override
    public boolean retryConnection() {
        return false;
    }

    @Override
    public boolean isCameraReady() {
        return cameraReady;
    }

    @Override
    public void dismissCartProgress() {
        // Re-enables the checkout button so another checkout can be started.
        checkoutCartButton.setEnabled(true);
    }

    @Override
    void onCallStarted() {
        Log.d("ActiveCallPresenter", "onCallStarted: preview has no call");
    }

    @Override
    void onCallEnded() {
        // Ending the call leaves the screen through the same guarded path as the action button.
        leaveScreen();
    }

    @Override
    void refreshUi() {
        updateContainerVisibility();
    }

    @Override
    o.e<? super o.i> getCameraListener() {
        return streamingFilter::onFrameRendered;
    }

    /** No call ever runs in preview. */
    @Override
    boolean isCallEnded() {
        return true;
    }

    @Override
    boolean isFrontFacing() {
        return true;
    }

    /** The user's own id: the looks saved in preview belong to the user. */
    @Override
    long getSessionId() {
        // Falls back to 0 when no meeting info is set.
        return meetingInfo != null ? meetingInfo.getUserId() : 0L;
    }
}
