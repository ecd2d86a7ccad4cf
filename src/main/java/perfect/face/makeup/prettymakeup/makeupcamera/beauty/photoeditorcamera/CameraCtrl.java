package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.collect.Range;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.cyberlink.clgpuimage.GPUImage;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.render.RenderSettings;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share.SharePhotoDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

/**
 * The full screen live makeup camera: opens the camera when the activity is resumed and the
 * surface exists, shows the makeup panel of the chosen category, and takes, times and saves
 * shots. Subclasses for the shop, try-look and live preview screens change the layout details.
 */
public class CameraCtrl extends CameraController implements LiveCameraView {

    private static final String TAG = "CameraCtrl";

    /** The self-timer lengths in seconds that the camera offers; 0 takes the shot at once. */
    public static final List<Integer> SUPPORTED_TIMERS = Collections.unmodifiableList(Arrays.asList(0, 3, 5, 10));

    /** Leaves the camera screen: the activity decides where to go. */
    public interface GoBackListener {
        void goBackAndFinish();
    }

    protected final FragmentActivity activity;
    protected final PhotoEditorHost host;
    /** Null for screens without purchases; when present the account hold check runs on resume. */
    protected final BaseFragmentActivity.BillingActivityHelper billingHelper;
    protected final View rootView;
    protected final GPUImageCameraView cameraView;
    protected final GoBackListener goBackListener;

    /** Views hidden together with the camera controls (top bar and what subclasses add). */
    protected final List<View> primaryViews = new ArrayList<>();
    /** Views hidden only while a shot is being taken (bottom bar and what subclasses add). */
    protected final List<View> secondaryViews = new ArrayList<>();
    protected final MediaButtons mediaButtons;
    protected final CameraState cameraState = new CameraState();
    protected ShotTimer shotTimer;
    private boolean sharingFeatureVisible;
    private boolean editingFeatureVisible;

    private final MakeupCamKernel kernel;
    private final LiveCategoryCtrl categoryCtrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Together these gate openCameraIfReady: whichever of resume and surface creation comes last
     * opens the camera.
     */
    private final AtomicBoolean resumed = new AtomicBoolean();
    private final AtomicBoolean surfaceReady = new AtomicBoolean();
    /**
     * Read once when the controller is built; flipCamera writes it back so the next camera screen
     * opens on the same side.
     */
    private boolean facingBack = PreferenceHelper.isFacingBack();
    private boolean cameraEnabled = true;
    private boolean keepSetting;
    private LiveMakeupPanel currentPanel;
    private LiveCategoryCtrl.TabCategory currentTab = LiveCategoryCtrl.TabCategory.MAKEUP;
    private LiveCategoryCtrl.LiveCategory currentCategory = LiveCategoryCtrl.LiveCategory.NONE;
    private ShoppingCartWidget shoppingCartWidget;

    public CameraCtrl(FragmentActivity activity, PhotoEditorHost host, BaseFragmentActivity.BillingActivityHelper billingHelper,
                      View rootView, GPUImageCameraView cameraView, GoBackListener goBackListener) {
        this.activity = activity;
        this.host = host;
        this.billingHelper = billingHelper;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.goBackListener = goBackListener;
        this.mediaButtons = new MediaButtons(findView(R.id.cameraMediaButtons));
        this.kernel = new MakeupCamKernel(cameraView, RenderSettings.getDefault(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER);
        this.categoryCtrl = new LiveCategoryCtrl(findView(R.id.liveCameraCategoryContainer), this, activity);
    }

    //region Intent kinds
    /** Started by the live show screens (LiveCameraActivity), which set this extra. */
    public static boolean isLiveCamIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra("LiveCameraMode", false);
    }

    /** The store's live preview of a purchasable item. */
    public static boolean isLivePreviewIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra("LIVE_PREVIEW_MODE", false);
    }

    /** Trying on a look that the beauty advisor picked. */
    public static boolean isTryLookIntent(Intent intent) {
        return intent != null && !TextUtils.isEmpty(intent.getStringExtra("AI_BA_TRY_LOOK_ID"));
    }

    /** A sponsored try-on: one brand's SKU or look, so switching brands is not offered. */
    public static boolean isSponsoredIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra("SponsoredMode", false);
    }

    public static boolean isShopIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra("ShopCameraMode", false);
    }

    /** Asked for by extra, or by the haircam action link. */
    public static boolean isHairCamIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri data = intent.getData();
        // Example: a link whose host is haircam, or whose last path segment is haircam, counts
        // like the extra.
        return intent.getBooleanExtra("HairCamMode", false)
                || (data != null && ("haircam".equals(data.getHost()) || "haircam".equals(data.getLastPathSegment())));
    }

    /** Same as isHairCamIntent. */
    public static boolean isHairCam(Intent intent) {
        return isHairCamIntent(intent);
    }

    /** The camera runs inside a consultation: the consultation mode is on. */
    public static boolean isFromConsultation(Intent intent) {
        // The intent is only checked for null; the answer comes from the consultation mode, not
        // from the intent's extras.
        return intent != null && perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit.getInstance().isActive();
    }

    /** The camera runs for an exclusive (brand or barcode) entry: the exclusive mode is on. */
    public static boolean isFromExclusive(Intent intent) {
        return intent != null && perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit.isActive();
    }

    /** The shot is to get the live effect applied again on the result page (IS_APPLY_EFFECT). */
    public static boolean isLiveEffectIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra("IS_APPLY_EFFECT", false);
    }

    /** The intent asks for a hair colour SKU, which needs the hair engine whatever the screen. */
    public static boolean isLegacyMode(Intent intent) {
        String skuType = intent != null ? intent.getStringExtra("SkuType") : null;
        // A null intent or a missing SkuType gives false.
        return !TextUtils.isEmpty(skuType) && BeautyMode.valueOfDeepLinkType(skuType) == BeautyMode.HAIR_DYE;
    }

    /** Started from a deep link or by another app rather than from inside this app. */
    public static boolean isFromExternalSource(Intent intent) {
        return intent != null && (intent.getBooleanExtra("FROM_DEEPLINK", false) || !TextUtils.isEmpty(intent.getStringExtra("SOURCE_APP")));
    }

    /** Another app asked for a picture (a capture intent), so only the shutter is wanted. */
    public static boolean isStartedFromCamera(Intent intent) {
        return intent != null && android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
    }

    /** Opened from the photo editor to try an item live; the editor is returned to afterwards. */
    public static boolean isStartedFromEdit(Intent intent) {
        return intent != null && intent.getBooleanExtra("FROM_EDIT", false);
    }

    /** The screen shows its bottom bar unless the caller asked to leave the bottom container out. */
    public static boolean hasBottomBar(Intent intent) {
        // A null intent counts as having the bottom bar.
        return intent == null || !intent.getBooleanExtra("WITHOUT_BOTTOM_CONTAINER", false);
    }

    /** The "none" palette item is drawn white, for callers that show the camera on a dark frame. */
    public static boolean isWhiteNoneColor(Intent intent) {
        return intent != null && intent.getBooleanExtra("WHITE_NONE_COLOR", false);
    }

    //endregion

    //region Permissions
    public static Collection<String> getRequiredPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    /** Location is asked for the first time, and later only while the user keeps it enabled. */
    public static Collection<String> getOptionalPermissions() {
        Collection<String> permissions = new ArrayList<>();
        // Marking the request here means only the first call ever asks unconditionally; later
        // calls ask only while location stays enabled.
        if (PreferenceHelper.isFirstLocationRequest()) {
            PreferenceHelper.markLocationRequested();
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (QuickLaunchPreferenceHelper.isLocationEnabled()) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permissions;
    }

    /** The same, for a request known by the vendor library's shrunk request type. */
    public static void onPermissionGranted(Context context, com.pf.common.h.a_2 request) {
        if (request instanceof PermissionUtils) {
            onPermissionGranted(context, (PermissionUtils) request);
        }
    }

    /** Turns location on when the request covered it and it is now granted. */
    public static void onPermissionGranted(Context context, PermissionUtils request) {
        if (!request.permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        // A failing check is only logged, and the location setting keeps its previous value.
        try {
            if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                QuickLaunchPreferenceHelper.setLocationEnabled(true);
            }
        } catch (Throwable t) {
            Log.w(TAG, "location permission check failed", t);
        }
    }

    /**
     * What the permission dialog runs when the camera permissions are granted; opening the camera
     * is left to the request's subscriber.
     */
    public static Runnable onPermissionGranted() {
        return () -> Log.i(TAG, "camera permissions granted");
    }

    /** What the permission dialog runs when the camera permissions are denied: the camera stays closed. */
    public static Runnable onPermissionDenied() {
        return () -> Log.w(TAG, "camera permissions denied, the camera stays closed");
    }

    /** Called once the camera permissions are granted, before the camera is opened. */
    public static void launch(FragmentActivity activity, PermissionUtils request) {
        onPermissionGranted(activity, request);
    }

    @Override
    public boolean hasPermissions() {
        return PermissionUtils.hasPermissions(activity, getRequiredPermissions());
    }
    //endregion

    //region Lifecycle
    @Override
    public void onCreate() {
        Log.i(TAG, "Create");
        initialize();
        categoryCtrl.setCategorySelectionListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onLiveCategorySelected(LiveCategoryCtrl.LiveCategory category) {
                selectLiveCategory(category);
            }

            @Override
            public void onTabCategorySelected(LiveCategoryCtrl.TabCategory category) {
                selectTab(category);
            }
        });
        // Runs last, so the first category is picked from the launching intent once the controls
        // and the listener are wired.
        onNewIntent();
    }

    /** Finds the controls and wires them; subclasses add their own views after calling this. */
    public void initialize() {
        cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER);
        addIfPresent(primaryViews, R.id.cameraTopBarContainer);
        addIfPresent(secondaryViews, R.id.cameraBottomBarContainer);
        View back = findView(R.id.cameraBackButton);
        if (back != null) {
            back.setOnClickListener(v -> {
                if (onBackPressed()) {
                    goBackListener.goBackAndFinish();
                }
            });
        }
        View facing = findView(R.id.cameraFacingButton);
        if (facing != null) {
            facing.setOnClickListener(v -> flipCamera());
        }
        View shutter = findView(R.id.capture_button);
        if (shutter != null) {
            shutter.setOnClickListener(v -> takeShot());
        }
        createShotTimer();
        // An empty Rect sets every padding of the bottom bar to zero.
        applyInsets(findView(R.id.cameraBottomBarContainer), new Rect());
    }

    @Override
    public void onNewIntent() {
        Bundle extras = activity.getIntent().getExtras();
        BeautyMode mode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        // Reset on each intent, so a KEEP_CURRENT_SETTING from an earlier intent does not carry
        // over to one that lacks it.
        keepSetting = false;
        if (extras != null) {
            mode = BeautyMode.valueOfDeepLinkType(extras.getString("SkuType", ""));
            skuGuid = extras.getString("SkuGuid", "");
            keepSetting = extras.getBoolean("KEEP_CURRENT_SETTING", false);
        }
        if (keepSetting && currentPanel != null) {
            // The panel on screen and its settings stay as they are.
            return;
        }
        String subType = extras != null ? extras.getString("subType", "") : "";
        selectLiveCategory(LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(), subType, skuGuid));
    }

    @Override
    public void onStart() {
        Log.i(TAG, "Start");
    }

    @Override
    public void onResume() {
        Log.i(TAG, "Resume");
        // The camera is not opened here; startPreview or surfaceCreated opens it, and only while
        // resumed is true.
        resumed.set(true);
        if (billingHelper != null) {
            billingHelper.checkAccountHold();
        }
        refresh();
    }

    /** Brings the controls back to their idle state. */
    public void refresh() {
        cameraState.setShooting(false);
        setControlsVisible(true);
    }

    @Override
    public void startPreview() {
        openCameraIfReady();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "Pause");
        resumed.set(false);
        // A pending shot is cancelled first, so it cannot fire while the camera is being closed.
        if (shotTimer != null) {
            shotTimer.cancel();
        }
        if (billingHelper != null) {
            billingHelper.unregisterBillingListener();
        }
        stopCamera();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "Stop");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroy");
        // Drops capture results still queued for the main thread before the live makeup control is
        // released.
        mainHandler.removeCallbacksAndMessages(null);
        kernel.getLiveMakeupCtrl().release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key-down of a shutter key is consumed too, or the system would act on it before
        // onKeyUp takes the shot.
        return isShutterKey(keyCode);
    }

    /** Volume and camera keys take a shot on release, so the system volume does not change. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isShutterKey(keyCode)) {
            return false;
        }
        takeShot();
        return true;
    }

    public static boolean isShutterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_CAMERA;
    }

    /**
     * A running timer is cancelled first; then a panel that handles back decides (a base panel
     * closes back to the makeup menu); otherwise the activity goes back.
     */
    @Override
    public boolean onBackPressed() {
        // Back during a countdown only cancels it; returning false keeps the activity on screen.
        if (shotTimer != null && shotTimer.isRunning()) {
            shotTimer.cancel();
            cameraState.setShooting(false);
            setControlsVisible(true);
            return false;
        }
        if (currentPanel != null && currentPanel.canGoBack()) {
            // A panel that can go back but is not a base panel leaves back to the activity; a base
            // panel decides through handleBack.
            return !(currentPanel instanceof CameraBasePanel) || ((CameraBasePanel) currentPanel).handleBack();
        }
        return true;
    }
    //endregion

    //region Camera
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady.set(true);
        openCameraIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Example: the closed range 0 to 30 contains 15, so only a zero width or height logs the
        // warning; nothing else changes.
        if (!isRangeSupported(Range.closed(0f, 30f), width, height)) {
            Log.w(TAG, "preview size not supported: " + width + "x" + height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before stopping, so no call to openCameraIfReady can reopen the camera on a
        // surface that is going away.
        surfaceReady.set(false);
        stopCamera();
    }

    /** The camera opens only when resumed, with a surface, enabled and with permissions. */
    private void openCameraIfReady() {
        // The isReady check makes the repeated calls from surfaceCreated, startPreview and
        // setCameraEnabled open the camera only once.
        if (!resumed.get() || !surfaceReady.get() || !cameraEnabled || !hasPermissions() || cameraState.isReady()) {
            return;
        }
        LiveMakeupCtrl liveMakeupCtrl = kernel.getLiveMakeupCtrl();
        // The front camera preview is mirrored; index 0 is passed for the back camera and 1 for
        // the front.
        liveMakeupCtrl.setMirrorEnabled(!facingBack);
        liveMakeupCtrl.setCamera(null, facingBack ? 0 : 1);
        liveMakeupCtrl.resume();
        // Set only after resume, so stopCamera skips a camera that was never opened.
        cameraState.setReady(true);
    }

    @Override
    public synchronized void stopCamera() {
        if (!cameraState.isReady()) {
            return;
        }
        kernel.getLiveMakeupCtrl().pause();
        kernel.getLiveMakeupCtrl().onCameraStopped();
        kernel.getLiveMakeupCtrl().detachCamera();
        cameraState.setReady(false);
    }

    public void setCameraEnabled(boolean enabled) {
        cameraEnabled = enabled;
        // Enabling opens the camera only when the other conditions of openCameraIfReady also hold.
        if (enabled) {
            openCameraIfReady();
        } else {
            stopCamera();
        }
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    /** Closes and opens the camera again, e.g. after the screen was hidden. */
    public void restartPreview() {
        // While paused or without a surface this only closes the camera.
        stopCamera();
        openCameraIfReady();
    }

    public boolean isCameraReady() {
        return cameraState.isReady() && cameraEnabled;
    }

    private void flipCamera() {
        facingBack = !facingBack;
        // The side is stored first; stopping is needed before opening, since open does nothing
        // while the camera is ready.
        PreferenceHelper.setFacingBack(facingBack);
        stopCamera();
        openCameraIfReady();
        onCameraFlipped(facingBack);
    }

    /** Called after the camera changed sides; the controls follow the new camera state. */
    public void onCameraFlipped(boolean isFlip) {
        updateCameraState(true, isFlip);
    }

    /**
     * @param animate whether the controls fade rather than jump
     * @param backFacing whether the back camera is now in use
     */
    protected void updateCameraState(boolean animate, boolean backFacing) {
        View facing = findView(R.id.cameraFacingButton);
        if (facing != null) {
            facing.setSelected(backFacing);
        }
        updateControlsVisibility(animate, !cameraState.isShooting());
    }

    /** Whether the camera can give frames of this rate at this size; the view scales the rest. */
    protected boolean isRangeSupported(Range<Float> range, int width, int height) {
        return width > 0 && height > 0 && range.contains(15f);
    }
    //endregion

    //region Shots
    /** Creates the timer used before a shot; subclasses replace it. */
    protected void createShotTimer() {
        // The plain timer shows no countdown; a subclass can return a ShotAndCountdownTimer to
        // show one.
        shotTimer = new ShotTimer();
    }

    private void takeShot() {
        // Ignored while the camera is closed, during another shot, or while effects are still
        // being applied.
        if (!isCameraReady() || cameraState.isShooting() || !isShutterEnabled()) {
            return;
        }
        // Shooting is set before the timer starts, so a second press or key during the countdown
        // is ignored.
        cameraState.setShooting(true);
        setControlsVisible(false);
        // The stored timer setting; one the camera does not offer takes the shot at once.
        int seconds = PreferenceHelper.getHighFpsSetting();
        if (!SUPPORTED_TIMERS.contains(seconds)) {
            seconds = 0;
        }
        // The shot is posted even for 0 seconds, so capture always runs after this call has
        // returned.
        shotTimer.start(seconds, (TextView) findView(R.id.countdownTextView), this::capture);
    }

    private void capture() {
        // The result is handled on the main thread because it touches views, whatever thread the
        // callback comes on.
        kernel.getLiveMakeupCtrl().takePicture((LiveMakeupCtrl.CaptureCallback) result -> mainHandler.post(() -> {
            cameraState.setShooting(false);
            setControlsVisible(true);
            // A null or invalid result restores the controls and shows the failure toast instead
            // of the dialog.
            if (result != null && result.valid) {
                showSharePhotoDialog(result.afterImage, result.beforeImage);
            } else {
                Toast.makeText(activity, R.string.camera_save_picture_faild, Toast.LENGTH_SHORT).show();
            }
        }), true, false);
    }

    /** The shot with its makeup and without: the preview dialog saves it to the gallery or shares it. */
    private void showSharePhotoDialog(Bitmap effect, Bitmap original) {
        new SharePhotoDialog.Builder(activity, effect, original)
                .setShareSource(ShareActionProvider.ShareLookInfo.ShareSource.MAKEUP_CAM)
                .setCallback(new SharePhotoDialog.ShareDialogCallback() {
                    @Override
                    public void onSaved() {
                    }

                    @Override
                    public void onFailed() {
                        Toast.makeText(activity, R.string.camera_save_picture_faild, Toast.LENGTH_SHORT).show();
                    }
                })
                .build().show();
    }

    @Override
    public boolean isShutterEnabled() {
        return super.isShutterEnabled() && !LiveMakeupCtrl.isBusy();
    }
    //endregion

    //region Controls
    public void setControlsVisible(boolean visible) {
        updateControlsVisibility(true, visible);
    }

    /** Shows or hides the control groups; secondary views follow only outside a shot. */
    protected void updateControlsVisibility(boolean animate, boolean visible) {
        for (View view : primaryViews) {
            setVisible(view, visible, animate);
        }
        for (View view : secondaryViews) {
            // Example: during a shot both groups hide; hiding the controls outside a shot hides
            // only the primary views.
            setVisible(view, visible || !cameraState.isShooting(), animate);
        }
    }

    private static void setVisible(View view, boolean visible, boolean animate) {
        // A running fade is cancelled first, so the end action of an earlier hide cannot set
        // INVISIBLE after a show.
        view.animate().cancel();
        if (!animate) {
            // Alpha goes back to 1 because a cancelled fade may have left it lower.
            view.setAlpha(1f);
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        if (visible) {
            // Made visible before the fade starts so the fade-in can be seen.
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(200).start();
        } else {
            // INVISIBLE rather than GONE keeps the layout in place; it is set only once the 200 ms
            // fade ends.
            view.animate().alpha(0f).setDuration(200).withEndAction(() -> view.setVisibility(View.INVISIBLE)).start();
        }
    }

    /** Pads the view so it stays clear of the given insets. */
    protected void applyInsets(View view, Rect insets) {
        if (view == null || insets == null) {
            return;
        }
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

    private void addIfPresent(List<View> group, int id) {
        View view = findView(id);
        if (view != null) {
            group.add(view);
        }
    }

    @SuppressWarnings("unchecked")
    protected final <V extends View> V findView(int id) {
        // The cast is unchecked: asking for the wrong view type fails with a ClassCastException at
        // the caller.
        return (V) rootView.findViewById(id);
    }
    //endregion

    //region Panels and categories
    @Override
    public void selectLiveCategory(LiveCategoryCtrl.LiveCategory category) {
        // Re-selecting the category already shown does nothing.
        if (category == currentCategory && currentPanel != null) {
            return;
        }
        currentCategory = category;
        LiveMakeupPanel panel = categoryCtrl.getPanel(category, false);
        if (panel instanceof CameraBasePanel) {
            ((CameraBasePanel) panel).setOnEnterRunnable(() -> {
                // Reset to NONE so that the guard above does not skip picking this category again
                // after going back to the makeup menu.
                currentCategory = LiveCategoryCtrl.LiveCategory.NONE;
                selectTab(LiveCategoryCtrl.TabCategory.MAKEUP);
            });
        }
        // A category without a tab leaves the current tab as it was.
        if (category.getTabCategory() != LiveCategoryCtrl.TabCategory.NONE) {
            currentTab = category.getTabCategory();
        }
        showPanel(panel);
        categoryCtrl.onCategoryChanged(category);
    }

    protected void selectTab(LiveCategoryCtrl.TabCategory tab) {
        currentTab = tab;
        switch (tab) {
            case MAKEUP:
                // The MAKEUP tab shows the default panel without changing currentCategory.
                showPanel(categoryCtrl.getDefaultPanel());
                break;
            case LOOKS:
                selectLiveCategory(LiveCategoryCtrl.LiveCategory.LOOKS);
                break;
            case EFFECTS:
                // The event is sent before the category changes, with the tab just set.
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, getMode(), tab).send();
                selectLiveCategory(LiveCategoryCtrl.LiveCategory.EFFECTS);
                break;
            case HAIR:
                selectLiveCategory(LiveCategoryCtrl.LiveCategory.HAIR);
                break;
            case FAVORITE_LOOKS:
                selectLiveCategory(LiveCategoryCtrl.LiveCategory.FAVORITE_LOOKS);
                break;
            case PREMIUM:
                selectLiveCategory(LiveCategoryCtrl.LiveCategory.PREMIUM_LOOKS);
                break;
            default:
                break;
        }
    }

    /** The panel is kept even without permissions, and shown once they pass. */
    private void showPanel(LiveMakeupPanel panel) {
        // Stored before the permission check, so onNewIntent's keepSetting check and onBackPressed
        // see the panel even when it is not shown yet.
        currentPanel = panel;
        if (panel == null || !PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        // Posted through the host and committed allowing state loss, so a replace that runs after
        // the activity saved its state does not throw.
        host.postTask(() -> {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.cameraPanelContainer, panel);
            transaction.commitAllowingStateLoss();
        });
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
        return categoryCtrl.getLiveCategories();
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getCategory() {
        return currentCategory;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return currentTab;
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public MakeupCamKernel getApplyEffectCtrl() {
        return kernel;
    }

    /** The makeup camera kernel that renders the preview and applies the effects. */
    public MakeupCamKernel getCameraKernel() {
        return kernel;
    }

    /** Same as getCameraKernel. */
    public MakeupCamKernel getKernel() {
        return kernel;
    }

    /** Makes the look the camera's applied look; null drops the applied look. */
    public void setLook(com.pf.ymk.model.YMKPrimitiveData.Look look) {
        com.pf.makeupcam.camera.MakeupCameraManager.getInstance().setLook(look);
        // The guid is kept in step with the look and is empty when the look is dropped.
        com.pf.makeupcam.camera.MakeupCameraManager.getInstance().setLookGuid(look != null ? look.getGuid() : "");
    }

    /** Shows the name of the look just applied; an empty name shows nothing. */
    public void showLookName(CharSequence lookName) {
        if (!TextUtils.isEmpty(lookName)) {
            showMessage(lookName);
        }
    }

    @Override
    public void setKeepSetting(boolean keepSetting) {
        this.keepSetting = keepSetting;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }

    public void setShoppingCartWidget(ShoppingCartWidget widget) {
        this.shoppingCartWidget = widget;
    }

    /**
     * Photos can be shared from this camera unless another app asked for the picture, which gets
     * the photo back instead.
     */
    public boolean isSharingSupported() {
        return !isStartedFromCamera(activity.getIntent());
    }

    /** Shows or hides the share button of the camera screen. */
    public void setSharingFeatureVisible(boolean visible) {
        sharingFeatureVisible = visible;
        final View shareButton = rootView.findViewById(R.id.shareButton);
        if (shareButton != null) {
            shareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isSharingFeatureVisible() {
        return sharingFeatureVisible;
    }

    /** Shows or hides the button that opens the current makeup in the photo editor. */
    public void setEditingFeatureVisible(boolean visible) {
        editingFeatureVisible = visible;
        final View editButton = rootView.findViewById(R.id.editingButtonArea);
        if (editButton != null) {
            editButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isEditingFeatureVisible() {
        return editingFeatureVisible;
    }

    /** Actions of the long-press menu of a look. */
    public interface LookActionCallback {
        void onToggleFavorite();

        void onStartEdit();

        void onStopEdit();
    }

    /** Results of the favorite menu of a look. */
    public interface CameraActionCallback {
        /** The favorite action was chosen. */
        void onApplied();

        /** The menu opened for the pressed look. */
        void onRequestPurchase();

        void onDismissed();
    }

    /** Menu flag: the look can be added to or removed from the favorites. */
    public static final int LOOK_ACTION_FAVORITE = 64;
    /** Menu flag: the looks can be edited (removed from the list). */
    public static final int LOOK_ACTION_EDIT = 32;

    /**
     * Shows the long-press menu of a look with the actions the flags allow; onShown runs once the
     * menu is up.
     */
    public void showLookActions(boolean isFavorite, int flags, final LookActionCallback callback, Runnable onShown) {
        final List<CharSequence> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        // Example: flags 96 (64 | 32) list the favorite item first and edit second; labels and
        // actions share indexes, so which runs the matching action.
        if ((flags & LOOK_ACTION_FAVORITE) != 0) {
            labels.add(activity.getString(isFavorite ? R.string.action_delete : R.string.eye_shadow_category_favorite));
            actions.add(callback::onToggleFavorite);
        }
        if ((flags & LOOK_ACTION_EDIT) != 0) {
            labels.add(activity.getString(R.string.edit_manual_btn_text));
            actions.add(callback::onStartEdit);
        }
        // With neither flag set no menu opens and onShown is not run.
        if (labels.isEmpty()) {
            return;
        }
        new android.app.AlertDialog.Builder(activity)
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run())
                .show();
        if (onShown != null) {
            onShown.run();
        }
    }

    /**
     * Shows the favorite menu of the look at the position: the callback hears when the menu opens,
     * when the favorite action is chosen and when the menu closes.
     */
    public void showFavoriteMenu(boolean isFavorite, int position, final CameraActionCallback callback, Runnable onShown) {
        final CharSequence label = activity.getString(isFavorite ? R.string.action_delete : R.string.eye_shadow_category_favorite);
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setItems(new CharSequence[]{label}, (d, which) -> callback.onApplied())
                .setOnDismissListener(d -> callback.onDismissed())
                .create();
        callback.onRequestPurchase();
        dialog.show();
        if (onShown != null) {
            onShown.run();
        }
    }

    @Override
    public void showMessage(CharSequence text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    //region LiveCameraView: what the panels ask of the camera screen
    private boolean loading;

    @Override
    public void showMessage(String token) {
        // The cast picks the CharSequence overload; without it this method would call itself.
        showMessage((CharSequence) token);
    }

    @Override
    public boolean isSponsored() {
        return isSponsoredIntent(activity.getIntent());
    }

    @Override
    public MakeupCamKernel getCamera() {
        return kernel;
    }

    @Override
    public boolean isFrontFacing() {
        return !facingBack;
    }

    @Override
    public boolean isPermissionGranted() {
        return hasPermissions();
    }

    @Override
    public void setTitle(CharSequence title) {
        activity.setTitle(title);
    }

    @Override
    public void setBottomBarVisible(boolean visible) {
        View bottomBar = findView(R.id.cameraBottomBarContainer);
        if (bottomBar != null) {
            bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /** This screen shows no progress bar, look preview, tab strip or grid of its own. */
    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setPreviewUri(Uri uri) {
    }

    @Override
    public void showLookUri(Uri uri) {
    }

    @Override
    public void setSelectedTab(int id) {
    }

    @Override
    public void setGridVisible(boolean visible) {
    }

    @Override
    public void onCameraStop() {
    }

    @Override
    public void onCameraStart() {
    }
    //endregion
    //endregion

    /** Whether the camera is open and whether a shot is under way. */
    public static final class CameraState {
        /**
         * Volatile, so a change made on one thread is seen by reads on any other.
         */
        private volatile boolean ready;
        private volatile boolean shooting;

        public boolean isReady() {
            return ready;
        }

        void setReady(boolean ready) {
            this.ready = ready;
        }

        public boolean isShooting() {
            return shooting;
        }

        void setShooting(boolean shooting) {
            this.shooting = shooting;
        }
    }

    /** The photo/video buttons of the live preview screen; absent views are ignored. */
    public static final class MediaButtons {
        private final View container;

        MediaButtons(View container) {
            this.container = container;
        }

        public void setVisible(boolean visible, boolean animated) {
            if (container != null) {
                CameraCtrl.setVisible(container, visible, animated);
            }
        }

        /** Back to the photo button selected and every button enabled. */
        public void reset() {
            if (container == null) {
                return;
            }
            container.setVisibility(View.VISIBLE);
            container.setAlpha(1f);
            container.setEnabled(true);
            container.setSelected(false);
        }
    }

    /** Waits the given seconds and then takes the shot. */
    public static class ShotTimer {
        protected final Handler handler = new Handler(Looper.getMainLooper());
        private Runnable pending;

        public void start(int seconds, TextView countdownView, Runnable shot) {
            // Only one shot can be pending; starting again drops the earlier one.
            cancel();
            pending = () -> {
                // Cleared before the shot runs, so isRunning is false inside it and back no longer
                // treats it as a countdown.
                pending = null;
                shot.run();
            };
            // Example: 3 seconds posts the shot 3000 ms later; 0 still posts it instead of running
            // it at once.
            handler.postDelayed(pending, seconds * 1000L);
        }

        public boolean isRunning() {
            return pending != null;
        }

        public void cancel() {
            if (pending != null) {
                handler.removeCallbacks(pending);
                pending = null;
            }
            // Also drops every other message on this handler, which removes the countdown steps
            // that ShotAndCountdownTimer posts.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /** Like {@link ShotTimer}, and counts the remaining seconds down on screen. */
    public static class ShotAndCountdownTimer extends ShotTimer {
        private TextView countdownView;

        @Override
        public void start(int seconds, TextView countdownView, Runnable shot) {
            // Set before super.start, whose cancel() call runs hideCountdown, so the view about to
            // be used starts hidden.
            this.countdownView = countdownView;
            super.start(seconds, countdownView, () -> {
                hideCountdown();
                shot.run();
            });
            // Example: 3 seconds shows 3 at 0 ms, 2 at 1000 ms and 1 at 2000 ms, then the shot
            // hides the count at 3000 ms; 0 seconds shows no count.
            for (int remaining = seconds; remaining > 0; remaining--) {
                final int shown = remaining;
                handler.postDelayed(() -> showCountdown(shown), (seconds - remaining) * 1000L);
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            hideCountdown();
        }

        private void showCountdown(int seconds) {
            if (countdownView != null) {
                countdownView.setText(String.valueOf(seconds));
                countdownView.setVisibility(View.VISIBLE);
            }
        }

        private void hideCountdown() {
            if (countdownView != null) {
                countdownView.setVisibility(View.GONE);
            }
        }
    }
}
