/*
 * Runs the screen of a one-to-one video consultation call. The constructor looks up the call's
 * views once and wires the capture, camera-switch, cart and product controls. Call-specific
 * behaviour, such as messaging, teach mode, the camera filter and showing the browser, is left to
 * subclasses through abstract methods. A captured photo goes from the camera controller through an
 * export step and, when live makeup is applied, into a look saved against the session. Product
 * actions and cart checkout open an in-app WebView; its links are routed to app handlers, and its
 * cookies are handed to the cart when it closes. A call timer updates both duration labels once a
 * second until the subclass reports that the call has ended.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;
import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.controller.fragment.YcsShopFragment;
import com.cyberlink.beautycircle.utility.CartHelper;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.beautycircle.utility.js.UrlHandler;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.cyberlink.clgpuimage.m;
import com.cyberlink.clgpuimage.o;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.utility.DeepLinkUtils;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.ActionUriParser;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkStateChecker;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.RedirectUrlResolver;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlBuilder;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.Single;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMK1To1TryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneDuringTheCallEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ShoppingCartTopBar;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuActionListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility.VideoConsultationLogger;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.BaseMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit.LookSaver;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.app.AppInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.PurchaseDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

import ui.AutoResizeTextView;
import ui.PfWebView;
import ui.dialogs.AlertDialog;

/**
 * Implements SkuActionListener so the purchase panel's shop, free-sample and more-info actions
 * open the in-app browser through openWebView. The camera controller is held only weakly, so every
 * use of it has to allow for it being gone.
 */
public abstract class VideoConsultBaseUI implements SkuActionListener {

    /**
     * Every findView lookup and every dialog goes through this activity, so its content view must
     * already be inflated when the constructor runs; otherwise each lookup returns null.
     */
    final BaseFragmentActivity activity;
    /**
     * This is a PermissionChecker token bound to the activity. Its pass() decides whether page
     * links are intercepted, whether the product panel may open or close, and whether the screen
     * counts as visible to the user.
     */
    final PromisedTaskUtils.TokenTask tokenTask;
    /**
     * Read from the intent extra MEETING_INFO. The checkout URL, the cart widget's meeting id, the
     * host and preview checks, getUserId and getSessionInfo all read it.
     */
    final MeetingInfo meetingInfo;
    /**
     * Holds the GUIDs of the looks saved during this call. One is added only when
     * meetingInfo.keepSavedLooks is set, and the add happens on an io thread inside
     * saveLookToStore.
     */
    final ArrayList<String> savedLooks;
    final View webViewComponent;
    private final ShoppingCartTopBar topBar;
    private final ViewGroup webViewContainer;
    private final TextView customToast;
    final View bottomContainer;
    final View cameraPanelContainer;
    /**
     * Groups the bottom container and the camera panel container so that one hide() call covers
     * both. They stay hidden from construction until updateContainerVisibility finds no open
     * browser.
     */
    final ViewGroupHelper bottomViews;
    final AutoResizeTextView teachingModeMessage;
    final TextView messageNote;
    final TextView othersName;
    final ImageView switchCamButton;
    final TextView callDuration;
    final ImageView brandLogo;
    final View captureButton;
    final View checkoutCartButton;
    final TextView checkoutCartIndicator;
    final View hangupButtonWhenPanelOpen;
    final View backButton;
    final View previewModeText;
    final View tryOnMakeupIndicator;
    final View tryOnMakeup;
    final View muteButton;
    final View hangupCenterButton;
    final View noCamButton;
    final View hangupButton;
    /**
     * Groups the try-on, mute, centre hang-up and hang-up buttons so they can be handled as one.
     */
    final ViewGroupHelper actionButtons;
    final ViewGroup mainPreviewContainer;
    final ViewGroup mainForePreviewOffMaskContainer;
    final ViewGroup mainBackPreviewOffMaskContainer;
    final View mainPreviewOffMask;
    final TextView mainPreviewMaskText;
    final View mainPreviewClickArea;
    final ViewGroup remoteViewPanel0;
    final ViewGroup remoteViewPanel1;
    final View subPreviewOffMask;
    final View subPreviewMuteIcon;
    final View subPreviewMuteOnlyIcon;
    final View subPreviewArea;
    private final View videoConsultationBackgroundMask;
    final View productsContainer;
    private final ImageView imgCapture;
    private final View imgCaptureArea;
    final ViewGroupHelper zoomGroup;
    final View bothCameraOffView;
    final ImageView cameraOffOthersAvatar;
    final TextView cameraOffOthersName;
    private final TextView cameraOffCallDuration;
    final View preselectedInfo;

    final ShoppingCartWidget shoppingCartWidget;
    /**
     * Android's process-wide cookie store. closeWebView reads from it the cookies of every URL the
     * browser has finished loading.
     */
    private final CookieManager cookieManager = CookieManager.getInstance();

    /**
     * Every URL whose page finished loading in any web view this screen opened. Being a set, a
     * page loaded twice is stored once. Nothing in this class clears it, so each close gathers the
     * cookies of all pages loaded since construction.
     */
    private final Collection<String> loadedUrls = new HashSet<>();

    /**
     * Created anew by each showProducts call. hideProductPanel calls its onPanelHide when the
     * slide-out starts, which relies on showProducts having run before the products container
     * became visible.
     */
    private PurchaseDialog purchaseDialog;

    /**
     * The bridge for the current page. showWebView creates it and registers it with YouCamEvent;
     * closeWebView unregisters it and sets it to null; onPause and onResume unregister and
     * re-register it while a page is open.
     */
    private JsBridge jsBridge;
    /**
     * Non-null only between showWebView and closeWebView. setupWebView returns early with an error
     * log when it is null.
     */
    WebView webView;
    /**
     * Not assigned anywhere in this class. setCartVisible dereferences it, so a subclass has to
     * set it before that method is called.
     */
    ViewGroupHelper panelGroup;

    /* The views and helpers a call screen works with, named by their role on the screen. */
    final ShoppingCartTopBar tabBar;
    /** The button that ends the screen (hang up). */
    final View actionButton;
    /**
     * Each of these role-named fields is given, in the constructor, the same object as a field
     * above; for example tipView is teachingModeMessage and headerView is othersName. The one
     * exception is cameraView, which is looked up by its own id.
     */
    final View tipView;
    final View bottomBar;
    final View headerView;
    final View cameraView;
    final View footerView;
    final View sideBar;
    final View previewArea;
    final View captionView;
    final View closeButton;
    /** Shown over the camera only while a makeup panel is open. */
    final View cameraLayer;
    /** Hidden while a makeup panel is open. */
    final View overlayView;
    /**
     * This is the same TextView as messageNote. onStatusChanged writes non-bubble statuses here
     * and onTextChanged writes messageNote, so both end up in one view and the later write wins.
     */
    final TextView statusView;
    /** Records the call's video while it streams. */
    final VideoConsultationStreamingCtrl recorder = new VideoConsultationStreamingCtrl();
    /** Lets the back key act only while the activity is alive. */
    final PromisedTaskUtils.TokenTask backGuard;
    /**
     * Holds the camera controller weakly, as cameraCtrl does, together with a ready flag. setPanel
     * keeps that flag current.
     */
    final PanelHost panel;
    /** The controls that {@link #setControlsEnabled(boolean)} turns on and off. */
    List<View> cachedViews;

    /**
     * Holds the System.nanoTime reading taken when startCallTimer ran. Zero means no timer has
     * been started yet, which isConnected reads as not connected. It is atomic because it is set
     * on the caller's thread and read on the main thread in every tick.
     */
    private final AtomicLong callStartNanos = new AtomicLong(0);
    /**
     * May be cleared once the controller is collected. The click listeners return early on null,
     * and onQueryDone turns null into an IllegalStateException passed to onQueryError.
     */
    final WeakReference<CameraCtrl> cameraCtrl;

    /**
     * Looks up every view at once and builds the cart widget from meetingInfo. It ends with the
     * abstract setupCallUi; under Java rules, that call and getSessionId run before the subclass's
     * own field initialisers and constructor body.
     */
    VideoConsultBaseUI(final BaseFragmentActivity activity, final CameraCtrl cameraCtrl) {
        this.cameraCtrl = new WeakReference<>(cameraCtrl);
        this.activity = activity;
        this.tokenTask = PermissionChecker.newToken(this.activity);
        this.meetingInfo = activity.getIntent().getParcelableExtra("MEETING_INFO");
        this.savedLooks = new ArrayList<>();

        this.webViewComponent = findView(R.id.web_view_component);
        this.topBar = new ShoppingCartTopBar(this.activity);
        this.webViewContainer = findView(R.id.web_view_container);
        // The top bar's close action is the same closeWebView that the page's back host and the
        // device back key use.
        this.topBar.setCloseAction(this::closeWebView);
        this.customToast = findView(R.id.customToast);

        this.bottomContainer = findView(R.id.bottomContainer);
        this.cameraPanelContainer = findView(R.id.cameraPanelContainer);
        this.bottomViews = ViewGroupHelper.of(new View[]{this.bottomContainer, this.cameraPanelContainer});
        this.bottomViews.hide();

        this.teachingModeMessage = findView(R.id.teaching_mode_message_text);
        this.messageNote = findView(R.id.message_note);

        this.othersName = findView(R.id.others_name);
        this.switchCamButton = findView(R.id.switch_cam_button);
        this.callDuration = findView(R.id.call_duration);
        this.brandLogo = findView(R.id.brand_logo);
        this.captureButton = findView(R.id.capture_button);
        this.captureButton.setOnClickListener(this.activity.getCallbacks().wrap(new CaptureClickListener()));
        // On a device with a single camera, the switch button is removed from the layout and gets
        // no listener. canSwitchCamera applies the same count test.
        if (Camera.getNumberOfCameras() == 1) {
            this.switchCamButton.setVisibility(View.GONE);
        } else {
            this.switchCamButton.setOnClickListener(this.activity.getCallbacks().wrap(new SwitchCameraClickListener()));
        }
        this.checkoutCartButton = findView(R.id.checkout_cart_button);
        this.checkoutCartIndicator = findView(R.id.checkout_cart_indicator_text);
        this.hangupButtonWhenPanelOpen = findView(R.id.hangup_button_when_panel_open);
        this.backButton = findView(R.id.back_button);
        this.previewModeText = findView(R.id.preview_mode_text);
        this.tryOnMakeupIndicator = findView(R.id.try_on_makeup_indicator);
        this.tryOnMakeup = findView(R.id.try_on_makeup);
        this.muteButton = findView(R.id.mute_button);
        this.hangupCenterButton = findView(R.id.hangup_center_button);
        this.noCamButton = findView(R.id.no_cam_button);
        this.hangupButton = findView(R.id.hangup_button);
        this.actionButtons = ViewGroupHelper.of(new View[]{this.tryOnMakeup, this.muteButton, this.hangupCenterButton, this.hangupButton});

        this.mainPreviewContainer = findView(R.id.main_preview_container);
        this.mainForePreviewOffMaskContainer = findView(R.id.main_fore_preview_off_mask_container);
        this.mainBackPreviewOffMaskContainer = findView(R.id.main_back_preview_off_mask_container);
        this.mainPreviewOffMask = findView(R.id.main_preview_off_mask);
        this.mainPreviewMaskText = findView(R.id.main_preview_mask_text);
        this.mainPreviewClickArea = findView(R.id.main_preview_click_area);
        this.remoteViewPanel0 = findView(R.id.remoteViewPanel0);
        this.remoteViewPanel1 = findView(R.id.remoteViewPanel1);
        this.subPreviewOffMask = findView(R.id.sub_preview_off_mask);
        this.subPreviewMuteIcon = findView(R.id.sub_preview_mute_icon);
        this.subPreviewMuteOnlyIcon = findView(R.id.sub_preview_mute_only_icon);
        this.subPreviewArea = findView(R.id.sub_preview_area);
        this.videoConsultationBackgroundMask = findView(R.id.video_consultation_background_mask);

        this.productsContainer = findView(R.id.video_consultation_products_container);
        // A tap on the products container itself closes the product panel through
        // hideProductPanel, which does nothing unless the container is visible and the token
        // passes.
        productsContainer.setOnClickListener(this::onProductsContainerClick);

        this.imgCapture = findView(R.id.imgCapture);
        this.imgCaptureArea = findView(R.id.imgCaptureArea);

        this.zoomGroup = ViewGroupHelper.ofIds(this.activity, R.id.cameraZoomView, R.id.focusAreaView);
        this.bothCameraOffView = findView(R.id.bothCameraOffView);
        this.cameraOffOthersAvatar = findView(R.id.cameraOffOthersAvatar);
        this.cameraOffOthersName = findView(R.id.cameraOffOthersName);
        this.cameraOffCallDuration = findView(R.id.cameraOffCallDuration);
        this.preselectedInfo = findView(R.id.preselectedInfo);

        this.shoppingCartWidget = new ShoppingCartWidget.ShoppingCartWidgetBuilder(activity, this.checkoutCartButton)
                .setIndicator(this.checkoutCartIndicator)
                .setCheckoutCallback(new FutureCallback() {
                    // The checkout callback is handed the checkout URL as a String. That URL is
                    // extended with campaign data and opened in the in-app browser.
                    @Override
                    public void onSuccess(final Object result) {
                        handleCheckout((String) result);
                    }

                    public void handleCheckout(final String url)  {
                        // The cart's progress indicator is dismissed and the top bar reset before
                        // the page opens, so the browser starts from a plain top bar.
                        dismissCartProgress();
                        VideoConsultBaseUI.this.topBar.reset();
                        UrlBuilder urlBuilder = new UrlBuilder(url);
                        // Builds the value as meeting id, then the non-host party's id, then the
                        // host's id, joined by "@". For meeting 7, peer 3 and user 5, a host sends
                        // 7@3@5 and a non-host sends 7@5@3.
                        urlBuilder.setParameter("utm_campaign", meetingInfo.getMeetingId() + "@" + (meetingInfo.isHost ? meetingInfo.peerId + "@" + meetingInfo.getUserId(): meetingInfo.getUserId() + "@" + meetingInfo.peerId));
                        String finalUrl = urlBuilder.build();
                        Log.d("VideoConsultBaseUI", "OnCheckoutCartCallback: " + finalUrl);
                        VideoConsultBaseUI.this.showWebView(finalUrl);
                    }

                    @Override
                    public void onFailure(final Throwable e1) {
                        // A failed checkout is only logged; the user gets no message and no page
                        // opens.
                        Log.e("VideoConsultBaseUI", "shoppingCartWidget checkout cart server response error.", e1);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .setAffiliateType(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_DURING_CALL)
                .setMeetingId(meetingInfo.getMeetingId())
                .build();
        // The session id comes from the abstract getSessionId. Because this runs inside the base
        // constructor, it sees only the subclass state that exists at that point.
        shoppingCartWidget.setSessionId(getSessionId());

        // These role-named aliases share their objects with the fields above, so a visibility or
        // text change made through either name affects the same view.
        this.tabBar = this.topBar;
        this.actionButton = this.hangupButton;
        this.tipView = this.teachingModeMessage;
        this.bottomBar = this.bottomContainer;
        this.headerView = this.othersName;
        this.cameraView = findView(R.id.cameraGLSurfaceView);
        this.footerView = this.captureButton;
        this.sideBar = this.switchCamButton;
        this.previewArea = this.subPreviewArea;
        this.captionView = this.previewModeText;
        this.closeButton = this.backButton;
        this.cameraLayer = this.hangupButtonWhenPanelOpen;
        this.overlayView = this.tryOnMakeupIndicator;
        this.statusView = this.messageNote;
        // A second PermissionChecker token, separate from tokenTask, that the back-key handling
        // can check.
        this.backGuard = PermissionChecker.newToken(this.activity);
        this.panel = new PanelHost(cameraCtrl);
        // The switch button is in this list even when it was set to GONE, so setControlsEnabled
        // also changes its enabled state.
        this.cachedViews = ViewGroupHelper.toList(new View[]{this.captureButton, this.switchCamButton, this.tryOnMakeup, this.muteButton, this.hangupCenterButton, this.hangupButton});

        // Called last, so the subclass sees every base field assigned, but none of its own fields
        // yet.
        setupCallUi();
    }

    private void onProductsContainerClick(final View view) {
        // The tapped view is ignored; the whole container acts as a close target.
        hideProductPanel();
    }

    /**
     * Runs after the capture has been exported. A look is saved only when live makeup is on, at
     * least one effect is applied, the capture succeeded and at least one face was detected;
     * otherwise the user is just told the photo was saved.
     */
    private void onPhotoReady(final LiveMakeupCtrl.CaptureResult captureResult) {
        if (MakeupCameraManager.getInstance().isLiveMakeupOn() && !MakeupCameraManager.getInstance().getAppliedEffects().isEmpty() &&
                captureResult.success &&
                !CollectionUtils.isEmpty((Collection) captureResult.detectedFaces)) {

            // The detected faces are stored in StatusManager before buildMakeupData is called. The
            // look-name error path and the save-cancel path reset them to an empty list.
            StatusManager.getCurrent().setSelectedFaces((Collection) captureResult.detectedFaces);
            final DataEditCenter task = LiveMakeupData.buildMakeupData();

            // The look name is generated asynchronously, so saveLook runs on an io thread. A
            // failure goes to onLookNameError instead of saving.
            TemplateUtils.generateOneOnOneLookName().observeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe((Consumer<String>) lookName -> saveLook(task, captureResult, lookName), VideoConsultBaseUI::onLookNameError);
        } else {
            showMessage(R.string.photo_saved);
        }
    }

    /**
     * LookSaver.save returns a future. Its callbacks may run on any thread (CallingThread.ANY),
     * and on success the result is the saved look's uid.
     */
    private void saveLook(final DataEditCenter task, final LiveMakeupCtrl.CaptureResult captureResult, final String lookName) throws Exception {
        CallbackBinder.addCallbackOn(LookSaver.save(task, captureResult.bitmap, lookName, true), new CallbackAdapter() {
            @Override
            public void onSuccess(final Object result) {
                handleSaved((String) result);
            }

            public void handleSaved(final String bizUid) {
                // Moves the bookkeeping onto an io scheduler. Any exception thrown there goes to
                // RxUtils.ERROR_HANDLER, not to onFailure below.
                io.reactivex.Completable.fromAction((io.reactivex.functions.Action) () -> saveLookToStore(bizUid))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(Functions.EMPTY_ACTION, RxUtils.ERROR_HANDLER);
            }

            private void saveLookToStore(final String bizUid) throws Exception {
                VideoConsultationLogger.info("VideoConsultBaseUI", "[saveLook] look saved.");
                long baId = getSessionId();
                // With a session id of 0 or an empty uid, nothing is recorded, and the user is not
                // shown the look-saved message either.
                if (baId == 0 || TextUtils.isEmpty(bizUid)) {
                    VideoConsultationLogger.info("VideoConsultBaseUI", "[saveLook] invalid BA ID, saved look map not updated.");
                } else {
                    // Makes the saved look the camera manager's current one and marks it
                    // unchanged. The history store then maps the session id to the look uid.
                    MakeupCameraManager.getInstance().setLookGuid(bizUid);
                    MakeupCameraManager.getInstance().setLookInfo(PanelDataCenter.getLookInfo(bizUid));
                    MakeupCameraManager.getInstance().setLookChanged(false);
                    PreferenceHelper2.LookHistoryStore.put(baId, bizUid);

                    if (meetingInfo.keepSavedLooks) {
                        savedLooks.add(bizUid);
                    }
                    // The message is posted through AppContext.post because this method runs on an
                    // io thread and showMessage touches views.
                    AppContext.post(() -> notifyLookSaved());
                }
            }

            private void notifyLookSaved() {
                showMessage(R.string.look_saved);
            }

            @Override
            public void onFailure(final Throwable error) {
                // A failed save shows the raw error text in a toast as well as logging it.
                ToastUtils.show((CharSequence) ("error:" + error));
                Log.e("VideoConsultBaseUI", "[saveLook] failed", error);
            }

            @Override
            public void onCancel() {
                // Cancelling the save drops the faces selected in onPhotoReady.
                StatusManager.getCurrent().setSelectedFaces(Collections.emptyList());
            }
        }, CallingThread.ANY);
    }

    /**
     * Called when look-name generation fails. It clears the selected faces, shows the error in a
     * toast and logs it; no look is saved.
     */
    private static void onLookNameError(final Throwable error) throws Exception {
        StatusManager.getCurrent().setSelectedFaces(Collections.emptyList());
        ToastUtils.show((CharSequence) ("error:" + error));
        VideoConsultationLogger.error("VideoConsultBaseUI", "[saveLook] generateOneOnOneLookName failed. " + error);
    }

    /**
     * Picks the brand or the product flow from the utility's flag. It then chains the optional
     * product query and delivers the outcome on the main thread. The subscription is added to the
     * activity's disposables, and the session is closed by doFinally on success, error or
     * disposal.
     */
    final void bindSession(final Session session) {
        Single networkWatcherObservable;

        if (VideoConsultationUtility.getInstance().isUseBrandFlow()) {
            // Brand Flow
            networkWatcherObservable = VideoConsultationUtility.getInstance().createBrandObservable(meetingInfo);
        } else {
            // Product Flow
            networkWatcherObservable = VideoConsultationUtility.getInstance().createProductObservable(meetingInfo.getCurrentLookId(), meetingInfo.isHost);
        }

        // subscribeOn places the upstream work on io wherever it appears in the chain. observeOn
        // then brings onQueryDone and onQueryError to the main thread.
        activity.addDisposable(
                networkWatcherObservable
                        .flatMapObservable((Function<DoNetworkBrand.ProductObjects, ObservableSource>) VideoConsultBaseUI::resolveProducts)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .doFinally(session::close)
                        .subscribe((Consumer<Boolean>) this::onQueryDone, (Consumer<Throwable>) this::onQueryError));
    }

    /**
     * The product objects passed in are ignored. When the type helper asks for a product query,
     * the utility's shared productQuery observable is returned; otherwise a single true completes
     * the flow at once.
     */
    private static ObservableSource resolveProducts(final DoNetworkBrand.ProductObjects objects) throws Exception {
        if (VideoConsultationUtility.getInstance().productTypeHelper.needsProductQuery()) {
            return VideoConsultationUtility.getInstance().productQuery;
        } else {
            return Observable.just(true);
        }
    }

    /**
     * A missing camera controller is turned into an error, so subclasses only ever see
     * onQuerySuccess with a live controller.
     */
    private void onQueryDone(final Boolean aBoolean) throws Exception {
        CameraCtrl cameraCtrl = this.cameraCtrl.get();
        if (cameraCtrl != null) {
            onQuerySuccess(cameraCtrl);
        } else {
            onQueryError(new IllegalStateException("mCameraCtrl.get() is null"));
        }
    }

    /**
     * This base version only logs; subclasses override it to act on the queried products.
     */
    void onQuerySuccess(final CameraCtrl cameraCtrl) {
        DoNetworkManager.getInstance().logInfo("VideoConsultBaseUI", "doQueryFlow finish");
        Log.d("VideoConsultBaseUI", "doQueryFlow finish");
    }

    /**
     * Only a NoConnectionException found as the cause of the error gets a retry dialog. Anything
     * else, including the cause-less IllegalStateException from onQueryDone, shows a dialog only
     * in debug builds and is otherwise just logged.
     */
    void onQueryError(final Throwable e1) {
        DoNetworkManager.getInstance().logError("VideoConsultBaseUI", "doQueryFlow error: " + e1);
        Log.e("VideoConsultBaseUI", "doQueryFlow error: ", e1);

        if (e1.getCause() instanceof YMKNetworkAPI.NoConnectionException) {
            VideoConsultationUtility.showNoNetworkDialog(this.activity, this::onConnectionRetry);
        } else if (AppContext.isDebug()) {
            VideoConsultationUtility.showErrorDialog(this.activity, AppContext.get().getResources().getString(R.string.more_error) + "\n" + e1, this::onErrorRetry);
        }
    }

    /**
     * Both retry buttons call retryConnection and ignore the boolean it returns.
     */
    private void onConnectionRetry(final DialogInterface param1, final int param2) {
        retryConnection();
    }

    private void onErrorRetry(final DialogInterface param1, final int param2) {
        retryConnection();
    }

    /**
     * Shows or hides panelGroup. When the indicator has no text it is hidden; this method never
     * makes the indicator visible.
     */
    void setCartVisible(boolean visible) {
        panelGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(checkoutCartIndicator.getText())) {
            checkoutCartIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * The key of the extra comes from a string resource, so the caller has to store the back
     * target under that same resource value.
     */
    final Intent getBackTargetIntent() {
        return activity.getIntent().getParcelableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_INTENT));
    }

    /**
     * Resets the start time and then ticks once a second. The duration is measured from nanoTime,
     * not from the tick count, so a late tick still shows the true time. takeWhile completes the
     * stream at the first tick where the call has ended, and that tick updates nothing. The caller
     * owns the returned Disposable.
     */
    Disposable startCallTimer() {
        callStartNanos.set(System.nanoTime());
        return Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .takeWhile(tick -> shouldContinueTimer(tick))
                .subscribe(tick -> updateCallDuration(tick),
                        param -> logTimerError(param));
    }

    private boolean shouldContinueTimer(final Long tick) throws Exception {
        // The tick value is not used; only the subclass's ended state decides.
        return !isCallEnded();
    }

    private void updateCallDuration(final Long tick) throws Exception {
        // For example, 125 seconds after startCallTimer the difference converts to 125000 ms, and
        // formatDuration turns that into the text for both labels.
        long diffNanos = System.nanoTime() - callStartNanos.get();
        String callDurationText = VideoConsultationUtility.formatDuration(TimeUnit.NANOSECONDS.toMillis(diffNanos));
        callDuration.setText(callDurationText);
        cameraOffCallDuration.setText(callDurationText);
    }

    private static void logTimerError(final Throwable param) throws Exception {
        // A timer error ends the stream and shows the error text as a toast.
        ToastUtils.showText(param.toString());
    }

    /**
     * Returns without change when no category is provided. With one category of type
     * ONLY_ONE_MAKEUP and no look yet, it also returns. Otherwise the containers are shown; with
     * several categories the controller's category list is replaced first. In every case that
     * reaches the end, the category bar is hidden while the browser is open.
     */
    void checkCategoriesAndShowPanel() {
        VideoConsultationLogger.debug("VideoConsultBaseUI", "[checkProvidedCategoriesAndShowMakeupPanel] by productPanelTypeHelper productTypeEnumSet: " + VideoConsultationUtility.getInstance().productTypeHelper.getProductTypes());
        VideoConsultationUtility staticVariable = VideoConsultationUtility.getInstance();
        VideoConsultationUtility.ProductTypeHelper productPanelTypeHelper = staticVariable.productTypeHelper;
        List<LiveCategoryCtrl.LiveCategory> provideCategories = VideoConsultationUtility.getInstance().getProvidedCategories();
        if (provideCategories.isEmpty()) {
            return;
        }
        if (provideCategories.size() == 1) {
            if (productPanelTypeHelper.contains(VideoConsultationUtility.ProductType.ONLY_ONE_MAKEUP)) {
                if (!staticVariable.hasLook()) {
                    return;
                }
            }
            updateContainerVisibility();
        } else {
            updateContainerVisibility();
            // The controller is read through the weak reference without a check here, unlike in
            // the click listeners.
            this.cameraCtrl.get().categoryCtrl.updateLiveCategories(provideCategories);
        }
        this.cameraCtrl.get().categoryCtrl.setCategoryVisibility(isWebViewOpened() ? View.GONE : View.VISIBLE);
    }

    void updateContainerVisibility() {
        // An open browser hides both bottom containers. Otherwise the bottom container follows the
        // intent extra WITHOUT_BOTTOM_CONTAINER, which defaults to false, and the camera panel
        // container is always shown.
        VideoConsultationLogger.debug("VideoConsultBaseUI", "[isOnlyPanelContainer] isWebViewOpened=" + isWebViewOpened());
        if (isWebViewOpened()) {
            bottomViews.hide();
        } else {
            Bundle extras = activity.getIntent().getExtras();
            boolean noBottomContainer = (extras != null && extras.getBoolean("WITHOUT_BOTTOM_CONTAINER", false));
            bottomContainer.setVisibility(noBottomContainer ? View.GONE : View.VISIBLE);
            cameraPanelContainer.setVisibility(View.VISIBLE);
        }
    }

    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }

    <V extends View> V findView(final int viewId) {
        // The view type is inferred at the call site. A wrong type fails with ClassCastException
        // where the result is assigned, and an id missing from the layout yields null.
        return activity.findViewById(viewId);
    }

    boolean hideProductPanel() {
        // Acts only when the container is visible and the token passes, and returns true at once
        // even though the views disappear only when the animations end. A second call during the
        // slide-out starts the animations again, because the container is still visible.
        if (productsContainer != null && productsContainer.getVisibility() == View.VISIBLE && tokenTask.pass()) {
            Animation bottomUp = AnimationUtils.loadAnimation(
                    AppContext.get(), R.anim.slide_out_bottom);
            Animation fadeOut = AnimationUtils.loadAnimation(
                    AppContext.get(), R.anim.bc_fade_out);

            bottomUp.setAnimationListener(new ViewAnimationUtils.AnimationListenerAdapter() {
                @Override
                public void onAnimationStart(final Animation animation) {
                    purchaseDialog.onPanelHide();
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // The container is set to GONE only at the end of its slide-out, and the mask
                    // only at the end of its fade-out.
                    productsContainer.setVisibility(View.GONE);
                }
            });
            fadeOut.setAnimationListener(new ViewAnimationUtils.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    videoConsultationBackgroundMask.setVisibility(View.GONE);
                }
            });

            productsContainer.startAnimation(bottomUp);
            videoConsultationBackgroundMask.startAnimation(fadeOut);
            return true;
        }
        return false;
    }

    void showHangUpConfirm(final Runnable exitCall) {
        // exitCall runs only from the positive button, after the dialog is dismissed; the negative
        // button just dismisses.
        new AlertDialog.AlertDialogBuilder(activity)
                .setDefaultStyle()
                .setPositiveButton(R.string.yes_hang_up, (param1, param2) -> onHangUpConfirmed(exitCall, param1, param2))
                .setNegativeButton(R.string.camera_live_preview_disable, (param1, param2) -> onCancel(param1, param2))
                .setMessage(R.string.end_this_call)
                .create()
                .show();
    }

    private static void onHangUpConfirmed(final Runnable exitCall, final DialogInterface param1, final int param2) {
        VideoConsultationLogger.debug("VideoConsultBaseUI", "hangUpWithConfirmDialog clicked");
        param1.dismiss();
        exitCall.run();
    }

    private static void onCancel(final DialogInterface param1, final int param2) {
        param1.dismiss();
    }

    private void setupWebView() {
        final WebView myWebView = webView;
        // Expects showWebView to have assigned webView; it logs and returns without configuring
        // anything when that is not the case.
        if (myWebView == null) {
            Log.e("VideoConsultBaseUI", "setupWebView, mWebView is null!");
            return;
        }
        myWebView.setWebViewClient(new WebViewClient() {
            // Created lazily for the first URL with a host that none of the fixed hosts match,
            // then reused for every later URL of this client.
            private UrlHandler shopHandler;

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // Recorded so that closeWebView can collect this page's cookies.
                loadedUrls.add(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // When the token fails, false lets the WebView load the URL itself, with no app
                // handling at all.
                if (tokenTask.pass()) {
                    boolean shouldOverrideUrl = false;
                    Uri uri;
                    // A NullPointerException from parsing or from the handlers is swallowed, and
                    // the load is cancelled by returning true.
                    try {
                        Log.d("VideoConsultBaseUI", "WebView shouldOverrideUrlLoading:" + (url == null ? "null" : url));
                        uri = Uri.parse(url);
                        if (uri == null) {
                            return false;
                        }
                        // Hosts are checked before schemes, so a link whose host matches an app
                        // action is handled even if its scheme is one of the app's own.
                        if (handleAction(uri) || handleScheme(uri)) {
                            return true;
                        }
                    } catch (NullPointerException ignore) {
                        return true;
                    }
                    String scheme = uri.getScheme();
                    // Web pages load in place; other schemes are handed to a matching app.
                    if (!(!TextUtils.isEmpty(scheme) && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) && Intents.launchUri(activity, uri)) {
                        shouldOverrideUrl = true;
                    }
                    return shouldOverrideUrl;
                } else {
                    return false;
                }
            }

            private boolean handleAction(Uri uri) {
                Log.i("VideoConsultBaseUI", "askShouldOverrideUrlLoading uri=" + uri);
                // A link without a host skips every host check, including the shop handler, and
                // returns false.
                final String host = uri.getHost();
                if (host != null) {
                    if (host.equals(ResourceUtils.getString(R.string.bc_host_action_back))) {
                        closeWebView();
                        return true;
                    }

                    if (host.equals(ResourceUtils.getString(R.string.bc_host_layout))) {
                        String topBarArg = "discovertopbar";
                        // A layout link with discovertopbar=true hides the top bar; a missing or
                        // false parameter shows it. The link itself is consumed either way.
                        boolean hide = uri.getBooleanQueryParameter(topBarArg, false);
                        topBar.setTopBarVisible(!hide);
                        return true;
                    }

                    if (host.equals(ResourceUtils.getString(R.string.bc_host_action_redirect))) {
                        // A redirect link is handed whole to DeepLinkActivity as the intent data,
                        // and the page stays open behind it.
                        Intent intent = new Intent().setClass(activity, DeepLinkActivity.class).setData(uri);
                        activity.startActivity(intent);
                        return true;
                    }

                    if (host.equals(ResourceUtils.getString(R.string.host_web_ready))) {
                        // The web-ready host tells the bridge that the page is ready.
                        jsBridge.onWebReady();
                        return true;
                    }

                    if (shopHandler == null && shoppingCartWidget != null) {
                        // The shop handler is given the "ymk" prefix and the cart helper, so shop
                        // links on the page act on the same cart as the widget.
                        shopHandler = (new YcsShopFragment.ShopUrlHandler("ymk", shoppingCartWidget.getCartHelper()));
                    }

                    if (shopHandler != null && shopHandler.handle(uri)) {
                        return true;
                    }
                }
                return false;
            }

            private boolean handleScheme(Uri uri) {
                // Four schemes are recognised, but only "ymk" is acted on; the other three return
                // false and fall through to the http check and launchUri.
                String scheme = uri.getScheme();
                if (scheme == null) {
                    return false;
                }
                if (!StringUtils.isEqual("ymk", scheme)
                        && !StringUtils.isEqual("ycsbc", scheme)
                        && !StringUtils.isEqual(ResourceUtils.getString(R.string.bc_scheme), scheme)
                        && !StringUtils.isEqual(ResourceUtils.getString(R.string.bc_scheme_ybc), scheme)) {
                    return false;
                }

                DeepLinkUtils.DeepLinkInfo infoFromUri = DeepLinkUtils.parse(uri);
                if (StringUtils.isEqual("ymk", scheme)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // When the link carries a back target, the opened screen is told through the
                    // BACK_TARGET_FINISH extra to finish.
                    if (!TextUtils.isEmpty(infoFromUri.backTarget)) {
                        intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                    }
                    activity.startActivity(intent);
                    return true;
                }

                return false;
            }
        });

        WebSettings webSettings = myWebView.getSettings();
        // JavaScript is enabled, and the page can call notifyVideoEnd through the object named
        // _WebView.
        webSettings.setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new WebViewJsInterface(), "_WebView");

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // Appends, in parentheses, the app's package name, its version name and the device's
        // unique id, so the server can recognise requests from this app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " ("+Globals.getInstance().getPackageName()+" " + AppInfo.getVersionName() + " " + UMAUniqueID.getId(AppContext.get()) + ")");
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setDatabaseEnabled(true);
        // Web databases are kept in the app's private "database" directory.
        webSettings.setDatabasePath(AppContext.get().getDir("database", Context.MODE_PRIVATE).getPath());

        File file = WebViewerActivity.getAppCacheDir(Globals.getInstance());
        if (file != null) {
            webSettings.setAppCachePath(file.getPath());
        }

        // The cache-else-network mode set here is immediately replaced by LOAD_DEFAULT through
        // applyCacheMode when a network is available. Offline, pages come from the cache when it
        // has them.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        applyCacheMode(webSettings, WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * Only LOAD_CACHE_ELSE_NETWORK is adjusted: it becomes LOAD_DEFAULT when a network is
     * available. Any other mode is applied unchanged, and null settings are ignored.
     */
    private static void applyCacheMode(final WebSettings webSettings, int mode) {
        if (webSettings == null) {
            return;
        }
        if (mode == WebSettings.LOAD_CACHE_ELSE_NETWORK && NetworkStateChecker.isNetworkAvailable()) {
            mode = WebSettings.LOAD_DEFAULT;
        }

        Log.d("WebView updateCacheMode:" + mode);
        webSettings.setCacheMode(mode);
    }

    /**
     * Picks the page to open from a product URI. A URI with a query uses its RedirectUrl
     * parameter, or otherwise a URL resolved from the parsed action URI. A URI without a query
     * opens as it is unless it is an action URL. With no URL found, the user sees a warning toast.
     */
    private void openWebView(final URI targetURI,
                             final SkuController.SkuProduct<?> skuProduct,
                             final YMK1To1TryoutEvent.Operation operation) {
        String url = null;

        if (isValidUri(targetURI)) {
            String query = targetURI.getQuery();
            if (!TextUtils.isEmpty(query)) {
                UrlBuilder urlBuilder = new UrlBuilder(targetURI.toString());
                String urlBuilderUrl = urlBuilder.getParameter("RedirectUrl");
                String hideTopBar = urlBuilder.getParameter("HideTopBar");
                String showTitle = urlBuilder.getParameter("ShowYMKTitle");
                String redirectUrl = TextUtils.isEmpty(urlBuilderUrl) ? RedirectUrlResolver.resolve(ActionUriParser.parse(targetURI.toString())) : urlBuilderUrl;
                if (!TextUtils.isEmpty(redirectUrl)) {
                    topBar.showSearchBar(redirectUrl);
                    // HideTopBar absent, or equal to true ignoring case, leaves the top bar
                    // visible; any other value hides it. ShowYMKTitle shows the app title only
                    // when it is true.
                    topBar.setTopBarVisible(TextUtils.isEmpty(hideTopBar) || Boolean.valueOf(hideTopBar));
                    boolean isShowTitle = !TextUtils.isEmpty(showTitle) && Boolean.valueOf(showTitle);
                    topBar.showAppTitle(isShowTitle);
                    url = redirectUrl;
                }
            } else if (!ActionUrlHelper.isActionUrl(targetURI.toString())) {
                url = targetURI.toString();
                topBar.showSearchBar(url);
                topBar.setTopBarVisible(true);
            }
        }

        if (url != null) {
            // Every page opened for a product gets hideTryItBtn=true appended to its query.
            showWebView(ActionUrlHelper.appendQuery(url, "hideTryItBtn=true"));
        } else {
            // Puts the SKU id, the operation name and the failing URI into both the log and the
            // toast.
            String warningString = "[openWebView] item action: open url failed, SKU ID:" + skuProduct.getSkuId() + ", action: " + operation.name + ", url: " + targetURI;
            Log.d("VideoConsultBaseUI", warningString);
            ToastUtils.showText(warningString);
        }
    }

    void showWebView(final String url) {
        // A fresh PfWebView and bridge are made on every call, and removeAllViews drops any view
        // the container held before.
        this.webView = new PfWebView(this.activity);
        this.jsBridge = new JsBridge(this.webView);

        YouCamEvent.register(jsBridge);
        if (shoppingCartWidget != null) {
            CartHelper.CartInfo cartInfo = shoppingCartWidget.getCartHelper().getCartInfo();
            if (cartInfo != null) {
                // When cart details are already known, the page is told the cart id and item count
                // at once.
                YouCamEvent.updateCart(jsBridge, cartInfo.getCartId(), cartInfo.getItemCount());
            }
        }

        webViewContainer.removeAllViews();
        webViewContainer.addView(webView);

        // The client and settings are applied before loadUrl, so the first load already goes
        // through the link routing. setWebViewVisible then marks the browser as open.
        setupWebView();
        webView.loadUrl(url);
        setWebViewVisible(true);
    }

    boolean isWebViewOpened() {
        // The open state is the visibility of webViewComponent, not whether webView is set.
        return (this.webViewComponent.getVisibility() == View.VISIBLE);
    }

    void closeWebView() {
        // Requires both the visible component and a live web view; otherwise it only logs.
        if (isWebViewOpened() && webView != null) {
            YouCamEvent.unregister(jsBridge);
            // History is cleared before the reference is dropped and the view leaves the
            // container.
            webView.clearHistory();
            webView = null;
            jsBridge = null;
            webViewContainer.removeAllViews();

            final StringBuilder sb = new StringBuilder();
            // Joins the non-empty cookie strings of all loaded pages with "; ". For example, "a=1"
            // and "b=2" become "a=1; b=2", and that string goes to the cart helper.
            for(String url : loadedUrls) {
                String cookie = cookieManager.getCookie(url);
                if (!TextUtils.isEmpty(cookie)) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(cookie);
                }
            }
            shoppingCartWidget.getCartHelper().setCookies(sb.toString());

            // The browser is marked closed last, after the cart has its cookies.
            setWebViewVisible(false);
        } else {
            Log.e("VideoConsultBaseUI", "closeWebView error, isWebViewOpened=" + isWebViewOpened() + " mWebView=" + webView);
        }
    }

    @Override
    public void openShoppingCart(final Activity activity, final SkuController.SkuProduct<?> skuProduct) {

    }

    @Override
    public void openShop(final Activity activity, final SkuController.SkuProduct<?> skuProduct) {
        // Each of the three actions passes its own URI from the product and its own operation to
        // openWebView.
        openWebView(skuProduct.getShopNowUri(), skuProduct, YMK1To1TryoutEvent.Operation.SHOP_NOW);
    }

    @Override
    public void openFreeSample(final Activity activity, final SkuController.SkuProduct<?> skuProduct) {
        openWebView(skuProduct.getFreeGiftUri(), skuProduct, YMK1To1TryoutEvent.Operation.FREE_GIFT);
    }

    @Override
    public void openMoreInfo(final Activity activity, final SkuController.SkuProduct<?> skuProduct) {
        openWebView(skuProduct.getMoreInfoUri(), skuProduct, YMK1To1TryoutEvent.Operation.MORE_INFO);
    }

    private static boolean isValidUri(final URI uri) {
        // Null and an empty URI string are both invalid.
        return uri != null && !uri.toString().isEmpty();
    }

    static boolean isNotEmpty(final CharSequence sequence) {
        // Null and "" both count as empty.
        return !TextUtils.isEmpty(sequence);
    }

    public void onCreate() {
        // Only logs here; subclasses may override it.
        Log.d("VideoConsultBaseUI", "onCreate");
    }

    /* Hooks the camera controller calls. */

    private int previewTargetWidth;
    /**
     * Both start at 0, so the first non-zero size triggers onSizeChanged, while a first call with
     * 0x0 does not.
     */
    private int previewTargetHeight;

    /** Starts the call screen once the camera controller has made it (the views were set up by the constructor). */
    void initialize() {
        // onCreate runs first, then the containers are shown or hidden according to the browser
        // state.
        onCreate();
        updateContainerVisibility();
    }

    /** Redraws the screen after the makeup panel's content changed. */
    void refreshPanel() {
        refreshUi();
    }

    /** The camera is not reopened on resume while the in-app browser (product page, checkout) is open. */
    boolean shouldSkipResume() {
        return isWebViewOpened();
    }

    /** Closes the in-app browser, else the product panel; true when the back press was used. */
    boolean onBackPressed() {
        // The browser closes first; the product panel only when no browser is open. The result is
        // false when neither applies.
        if (isWebViewOpened()) {
            closeWebView();
            return true;
        }
        return hideProductPanel();
    }

    /** The preview surface is ready (called off the main thread). */
    void onSurfaceCreated() {
        // runOnUiThread is needed because the container views can only be changed on the main
        // thread.
        activity.runOnUiThread(this::updateContainerVisibility);
    }

    /** The user is the beauty advisor, who hosts the meeting. */
    boolean isBa() {
        // Without meeting info the user counts as not hosting.
        return meetingInfo != null && meetingInfo.isHost;
    }

    /** The screen only previews the call (no call is connected). */
    boolean isPreviewMode() {
        return meetingInfo != null && meetingInfo.preview;
    }

    /** Whether a message to the other side is on its way and not yet answered; none is by default. */
    boolean isSending() {
        // Subclasses override this; isBusy reads it.
        return false;
    }

    /** The call has started and not ended. */
    boolean isConnected() {
        // True only after startCallTimer has set a start time and before the subclass reports that
        // the call has ended.
        return callStartNanos.get() != 0 && !isCallEnded();
    }

    /** The last filter of the preview: the one that hands the frames to the call. */
    com.cyberlink.clgpuimage.GPUImageFilter getOutputFilter() {
        // The subclass's filter is returned when it is a GPUImageFilter; otherwise a new plain
        // GPUImageFilter is made on each call.
        final m filter = getFilter();
        return filter instanceof com.cyberlink.clgpuimage.GPUImageFilter
                ? (com.cyberlink.clgpuimage.GPUImageFilter) filter : new com.cyberlink.clgpuimage.GPUImageFilter();
    }

    /** A SKU of the makeup panel was picked; its products are shown. */
    void onSkuSelected(SkuController skuController, int previousSkuPosition) {
        // The controller and the previous position go unchanged to the subclass's showSku.
        showSku(skuController, previousSkuPosition);
    }

    /** The camera opened: the camera-off mask goes. */
    public void onCameraOpened() {
        // Posted to the main thread because the camera may report from another thread.
        activity.runOnUiThread(() -> mainPreviewOffMask.setVisibility(View.GONE));
    }

    /** The camera closed: the camera-off mask shows. */
    public void onCameraClosed() {
        activity.runOnUiThread(() -> mainPreviewOffMask.setVisibility(View.VISIBLE));
    }

    /** The size the preview frames are rendered at; a change is passed to {@link #onSizeChanged(int, int)}. */
    void setPreviewTargetSize(int width, int height) {
        // onSizeChanged is called only when the width or the height actually changes; repeated
        // equal sizes are ignored.
        if (width != previewTargetWidth || height != previewTargetHeight) {
            previewTargetWidth = width;
            previewTargetHeight = height;
            onSizeChanged(width, height);
        }
    }

    /** What each preview frame carries about the call: the meeting it belongs to. */
    Object getSessionInfo() {
        // The MeetingInfo itself, which may be null.
        return meetingInfo;
    }

    public void onStart() {
        // Only logs here; subclasses may override it.
        Log.d("VideoConsultBaseUI", "onStart");
    }

    public void onResume() {
        Log.d("VideoConsultBaseUI", "onResume");
        // Re-registers the bridge of an open page, which onPause unregistered.
        if (jsBridge != null) {
            YouCamEvent.register(jsBridge);
        }
    }

    public void onPause() {
        Log.d("VideoConsultBaseUI", "onPause");
        // Unregisters the bridge while paused, so the page stops receiving app events.
        if (jsBridge != null) {
            YouCamEvent.unregister(jsBridge);
        }
    }

    public void onDestroy() {
        Log.d("VideoConsultBaseUI", "onDestroy");
        // Detaches the top bar when the screen is destroyed.
        this.topBar.detach();
    }

    public void showProducts(final String bcArticleId, final boolean isBa) {
        // Does nothing when the container is missing or the token fails. Each call builds a new
        // PurchaseDialog and replaces the fragment in the container.
        if (productsContainer == null || !tokenTask.pass()) {
            return;
        }
        this.purchaseDialog = new PurchaseDialog();
        this.purchaseDialog.setSkuActionListener(this);
        QueryProductByLookResponse productResponse = VideoConsultationUtility.getInstance().getLookProducts(bcArticleId);
        Bundle fragmentTag = new Bundle();
        // The look's product response is passed as a string, or as "" when none is cached. The
        // look section of the dialog is always turned off here.
        fragmentTag.putString("KEY_LOOK_INFO", productResponse == null ? "" : productResponse.toString());
        fragmentTag.putBoolean("KEY_IS_BA", isBa);
        fragmentTag.putBoolean("KEY_SHOW_LOOK_SECTION", false);
        purchaseDialog.setArguments(fragmentTag);
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state, without throwing.
        this.activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.video_consultation_products_container, this.purchaseDialog)
                .commitAllowingStateLoss();

        Animation bottomUp = AnimationUtils.loadAnimation(
                AppContext.get(), R.anim.slide_in_bottom);
        Animation fadeIn = AnimationUtils.loadAnimation(
                AppContext.get(), R.anim.bc_fade_in);
        // The mask and the container are made visible before their animations start, so they fade
        // and slide in from their first frame.
        videoConsultationBackgroundMask.setVisibility(View.VISIBLE);
        videoConsultationBackgroundMask.startAnimation(fadeIn);
        productsContainer.setVisibility(View.VISIBLE);
        productsContainer.startAnimation(bottomUp);
    }

    public void showMessage(final int msgId) {
        // Shows the string resource through the shared custom toast view; the same view serves
        // onStatusChanged.
        this.customToast.setText(msgId);
        DialogUtils.showCustomToast(this.customToast);
    }

    void loadBrandLogo(final String brandId) {
        // An empty id leaves the logo as it is. A non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        if (TextUtils.isEmpty(brandId)) {
            return;
        }
        DoNetworkBrand.queryBrand(Long.parseLong(brandId))
                .then(new PromisedTask.Callback() {
                    @Override
                    protected void onResult(final Object result) {
                        handleBrand((DoNetworkBrand.Result) result);
                    }

                    protected void handleBrand(final DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
                        // The logo is set only when the result, its brand and the logo URL are all
                        // present and the URL is not empty; otherwise it stays unchanged.
                        if (result != null && result.getResult() != null && result.getResult().getBrand() != null && !TextUtils.isEmpty(result.getResult().getBrand().getLogoUrl())) {
                            brandLogo.setImageURI(Uri.parse(result.getResult().getBrand().getLogoUrl()));
                        }
                    }
                });
    }

    abstract ListenableFuture<Void> sendAck(MessageHelper.Error error);

    abstract ListenableFuture<Void> sendMessage(BaseMessage baseMessage);

    /**
     * Does nothing here; setPreviewTargetSize calls it with each new size.
     */
    void onSizeChanged(final int width, final int height) {

    }

    abstract void addListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener);

    public abstract void openLook(String id);

    abstract void trackOperation(YMKOneToOneDuringTheCallEvent.Operation operation);

    abstract void showSku(SkuController skuController, int skuControllerPosition);

    /**
     * Called with true at the end of showWebView and with false at the end of closeWebView.
     */
    abstract void setWebViewVisible(boolean visible);

    abstract void removeListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener);

    public abstract void onLookChanged(String bcArticleId);

    abstract boolean isInTeachMode();

    abstract boolean isMuted();

    /**
     * Runs at the end of the base constructor, before the subclass's own fields are initialised.
     */
    abstract void setupCallUi();

    abstract m getFilter();

    public abstract void hideLoading();

    /**
     * Called by both retry dialogs and by onRetry; the callers ignore its result.
     */
    public abstract boolean retryConnection();

    public abstract boolean isCameraReady();

    /**
     * Called first when checkout succeeds, before the checkout page opens.
     */
    public abstract void dismissCartProgress();

    abstract void onCallStarted();

    abstract void onCallEnded();

    abstract void refreshUi();

    abstract o.e<? super o.i> getCameraListener();

    /**
     * Polled on each timer tick, and read by isConnected and through it by isRecording.
     */
    abstract boolean isCallEnded();

    abstract boolean isFrontFacing();

    /**
     * In saveLookToStore, 0 means there is no valid session; the constructor also reads it for the
     * cart widget.
     */
    abstract long getSessionId();

    /** The makeup panel the screen shows (the camera controller's current one) and whether it is loaded. */
    static final class PanelHost {
        /**
         * A weak reference, so this holder does not keep the camera controller alive.
         */
        private final WeakReference<CameraCtrl> owner;
        /**
         * volatile, so a ready flag written on one thread is seen by isPanelReady on another.
         */
        volatile boolean ready;

        PanelHost(final CameraCtrl owner) {
            this.owner = new WeakReference<>(owner);
        }

        LiveMakeupPanel getCurrentPanel() {
            final CameraCtrl ctrl = owner.get();
            // Null once the controller has been collected, or when it has no current panel.
            return ctrl != null ? ctrl.getCurrentPanel() : null;
        }
    }

    /** The panel now shown; it is ready once there is one. */
    void setPanel(final LiveMakeupPanel shown) {
        // Only the readiness is kept; the panel object itself is not stored.
        panel.ready = shown != null;
    }

    /** Shows the camera controller's current makeup panel with its container. */
    void showDefaultPanel() {
        // Counts as not ready when the camera controller is gone.
        setPanel(panel.getCurrentPanel());
        updateContainerVisibility();
    }

    boolean isPanelReady() {
        return panel.ready;
    }

    void setControlsEnabled(final boolean enabled) {
        // Does nothing with no list, and null entries are skipped.
        if (cachedViews == null) {
            return;
        }
        for (View view : cachedViews) {
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    /** The session whose products the panel offers; it is closed once the products are queried. */
    void setFilter(final Session session) {
        // Hands the session to bindSession, which closes it once the products are queried or the
        // query fails.
        bindSession(session);
    }

    /** The work left for after the constructor: setting up the views. */
    Runnable createRunnable() {
        // A method reference to initViews, which only logs in this base class.
        return this::initViews;
    }

    void initViews() {
        Log.d("VideoConsultBaseUI", "initViews");
    }

    boolean isWebMode() {
        // The same test as isWebViewOpened.
        return isWebViewOpened();
    }

    void exitWebMode() {
        // Goes through closeWebView, so it only logs when no page is open.
        closeWebView();
    }

    /** Closes the product panel if it is open; true when something was closed. */
    boolean dismissPopup() {
        return hideProductPanel();
    }

    /** The camera opened and its makeup panel can be set up (main thread). */
    void onCameraReady(final CameraCtrl cameraCtrl) {
        // Uses the controller it is given, not the weak reference, to take the current panel.
        setPanel(cameraCtrl.getCurrentPanel());
        updateContainerVisibility();
    }

    /** The camera could not be opened. */
    void onError(final Throwable t) {
        Log.e("VideoConsultBaseUI", "camera error", t);
        // The camera-off mask covers the preview, just as when the camera closes.
        mainPreviewOffMask.setVisibility(View.VISIBLE);
    }

    /** The makeup panel was shown or hidden. */
    void onPanelVisibilityChanged(final boolean visible) {
        // The extra hang-up button is shown only while a panel is open.
        hangupButtonWhenPanelOpen.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A status of the call: as a bubble (toast) or in the status line. */
    public void onStatusChanged(final String message, final boolean showAsBubble) {
        // Bubble messages replace the toast text; other messages overwrite the status line.
        if (showAsBubble) {
            customToast.setText(message);
            DialogUtils.showCustomToast(customToast);
        } else {
            statusView.setText(message);
        }
    }

    public void onSubtitleChanged(final String subtitle) {
        teachingModeMessage.setText(subtitle);
        // An empty or null subtitle hides the teaching-mode text.
        teachingModeMessage.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }

    public void onTextChanged(final String text) {
        // Overwrites the same view that onStatusChanged uses for non-bubble statuses.
        messageNote.setText(text);
    }

    long getUserId() {
        // -1 stands for no meeting info.
        return meetingInfo != null ? meetingInfo.getUserId() : -1;
    }

    /** Busy while a message waits for its answer. */
    boolean isBusy() {
        // Mirrors isSending.
        return isSending();
    }

    public void onCallStateChanged() {
        // Any change of call state leads to a full refreshUi.
        refreshUi();
    }

    void onStartCall() {
        // Passes straight to the subclass's onCallStarted.
        onCallStarted();
    }

    void onEndCall() {
        // Passes straight to the subclass's onCallEnded.
        onCallEnded();
    }

    void onRetry() {
        // Calls retryConnection and ignores its result.
        retryConnection();
    }

    public boolean isVisibleToUser() {
        // Needs both a passing token and window focus, so a dialog that takes focus makes this
        // false.
        return tokenTask.pass() && activity.hasWindowFocus();
    }

    /** The call's video is recorded while the call is connected. */
    boolean isRecording() {
        // The same as isConnected.
        return isConnected();
    }

    boolean canSwitchCamera() {
        // Reads the camera count on each call.
        return Camera.getNumberOfCameras() > 1;
    }

    void logOperation(final YMKOneToOneDuringTheCallEvent.Operation operation) {
        // Passes the operation to the subclass's trackOperation.
        trackOperation(operation);
    }

    /** Where the rendered frames go to be streamed. */
    com.cyberlink.clgpuimage.GPUImageRender.FrameListener<? super com.cyberlink.clgpuimage.GPUImageRender.FrameData> getStreamingListener() {
        // The recorder's frame consumer receives the rendered frames.
        return recorder.getFrameConsumer();
    }

    /**
     * Exposed to page scripts as _WebView.
     */
    private class WebViewJsInterface {
        @JavascriptInterface
        public void notifyVideoEnd() {
            // Page scripts call this off the main thread, so the work is posted to the main
            // looper. onVideoEnd does nothing here.
            new Handler(Looper.getMainLooper()).post(this::onVideoEnd);
        }

        private void onVideoEnd() {
        }
    }

    private class SwitchCameraClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A collected controller makes the tap a no-op.
            final CameraCtrl cameraCtrl = VideoConsultBaseUI.this.cameraCtrl.get();
            if (cameraCtrl == null) {
                return;
            }

            // After refreshFocus, the SWITCH_CAM operation is tracked.
            cameraCtrl.refreshFocus();

            trackOperation(YMKOneToOneDuringTheCallEvent.Operation.SWITCH_CAM);
        }
    }

    private class CaptureClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A collected controller makes the tap a no-op, with no capture.
            final CameraCtrl cameraCtrl = VideoConsultBaseUI.this.cameraCtrl.get();
            if (cameraCtrl == null) {
                return;
            }
            // The capture result comes back as a future. Its failure path below only logs, with no
            // message to the user.
            final ListenableFuture<LiveMakeupCtrl.CaptureResult> cameraSettings = cameraCtrl.requestCaptureResult();
            CallbackBinder.addCallback(cameraSettings, new FutureCallback() {
                @Override
                public void onSuccess(final Object result) {
                    handleCapture((LiveMakeupCtrl.CaptureResult) result);
                }

                public void handleCapture(final LiveMakeupCtrl.CaptureResult captureResult) {
                    // Show picure in the corner
                    imgCapture.setImageBitmap(captureResult.bitmap);
                    // The thumbnail is shown for two seconds and then hidden by hideCaptureArea.
                    imgCaptureArea.setVisibility(View.VISIBLE);
                    AppContext.postDelayed(() -> hideCaptureArea(), TimeUnit.SECONDS.toMillis(2));

                    ViewEngine engine = ViewEngine.getInstance();
                    // Default export options are registered first, and then the options for the
                    // current image id are read back for the export.
                    engine.setExportOptions(-7L, Exporter.ExportOptions.DEFAULT);
                    Exporter.ExportOptions exportOptions = engine.getExportOptions(StatusManager.getCurrent().getImageId());
                    // The captured bitmap is exported first. Only after a successful export does
                    // onPhotoReady decide whether to save a look.
                    ListenableFuture<Exporter.ExportResult> exportFuture = Exporter.export(captureResult.bitmap, exportOptions);
                    CallbackBinder.addCallback(exportFuture, new CallbackAdapter() {
                        @Override
                        public void onSuccess(final Object result) {
                            handleExported((Exporter.ExportResult) result);
                        }

                        public void handleExported(final Exporter.ExportResult result) {
                            DoNetworkManager.getInstance().logInfo("VideoConsultBaseUI", "Save image success");
                            Log.d("VideoConsultBaseUI", "Save image success");
                            VideoConsultBaseUI.this.onPhotoReady(captureResult);
                        }

                        @Override
                        public void onFailure(final Throwable e1) {
                            // A failed export tells the user, logs the error and skips
                            // onPhotoReady, so no look is saved.
                            showMessage(R.string.camera_save_picture_faild);
                            DoNetworkManager.getInstance().logInfo("VideoConsultBaseUI", "Save image fail, Throwable: " + e1);
                            Log.d("VideoConsultBaseUI", "Save image fail", e1);
                        }
                    });
                }

                private void hideCaptureArea() {
                    // Runs from the two-second delayed post set up after the capture.
                    imgCaptureArea.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(final Throwable e1) {
                    // A failed capture is only logged; no thumbnail or message is shown.
                    DoNetworkManager.getInstance().logInfo("VideoConsultBaseUI", "capture fail, Throwable: " + e1);
                    Log.d("VideoConsultBaseUI", "capture fail", e1);
                }
            });
        }
    }
}
