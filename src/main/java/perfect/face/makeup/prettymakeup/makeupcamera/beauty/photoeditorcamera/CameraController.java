package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.template.FunStickerTemplate;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * Base of every live camera controller (full screen, picture-in-picture, video consultation).
 * The activity drives it through the lifecycle calls, and the live makeup panels use it as their
 * host: they read the mode and tab for events, apply effects through {@link #getApplyEffectCtrl()}
 * and report back through the hooks below. Hooks that only some controllers need do nothing here.
 */
public abstract class CameraController implements SurfaceHolder.Callback, CategoryPickerView {

    /** Effects being applied now; the shutter waits while this is above zero. */
    private final AtomicInteger applyingEffectCount = new AtomicInteger();

    //region Lifecycle
    public abstract void onCreate();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    /** Called after the activity's intent was replaced; the controller reads it again. */
    public void onNewIntent() {
    }

    /** The activity resumes the controller only when the camera may be used. */
    public boolean canResume() {
        return hasPermissions();
    }

    public abstract boolean hasPermissions();

    /** Starts the preview once the activity knows no benchmark has to run first. */
    public void startPreview() {
    }

    public abstract void stopCamera();

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * @return true when the activity should run its own back handling.
     */
    public boolean onBackPressed() {
        // The base leaves every back press to the activity.
        return true;
    }
    //endregion

    //region State read by the panels and the events
    public abstract YMKLiveCamEvent.Mode getMode();

    public abstract LiveCategoryCtrl.TabCategory getTabCategory();

    public abstract LiveCategoryCtrl.LiveCategory getCategory();

    public abstract List<LiveCategoryCtrl.LiveCategory> getLiveCategories();

    public abstract void selectLiveCategory(LiveCategoryCtrl.LiveCategory category);

    /** The kernel that applies the makeup effects to the live frames. */
    public abstract MakeupCamKernel getApplyEffectCtrl();

    /** The categories the user can pick from: the live categories of this camera. */
    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return getLiveCategories();
    }

    /** Picking a category switches the camera to it. */
    @Override
    public void selectCategory(LiveCategoryCtrl.LiveCategory category) {
        selectLiveCategory(category);
    }

    /** The makeup camera kernel of this controller; the same as getApplyEffectCtrl(). */
    public MakeupCamKernel getMakeupCamera() {
        return getApplyEffectCtrl();
    }

    /** The makeup camera kernel of this controller, as the panels name it; the same as getApplyEffectCtrl(). */
    public MakeupCamKernel getKernel() {
        return getApplyEffectCtrl();
    }

    /** The camera control (the makeup camera kernel) of this controller; the same as getApplyEffectCtrl(). */
    public MakeupCamKernel getCameraCtrl() {
        return getApplyEffectCtrl();
    }

    public abstract ShoppingCartWidget getShoppingCartWidget();

    /** A SKU was picked in a panel; the panel applies it, controllers may follow. */
    public void onSkuSelected(SkuController sender, int position) {
    }

    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate sticker) {
        // The sticker goes through the kernel's live makeup control, so a controller whose
        // getApplyEffectCtrl() returns null fails here with a NullPointerException.
        return getApplyEffectCtrl().getLiveMakeupCtrl().applyFunSticker(sticker);
    }

    public boolean isVideoMode() {
        return false;
    }

    public boolean isPhotoMode() {
        // Derived from isVideoMode, so exactly one of the two is true for any controller.
        return !isVideoMode();
    }

    public boolean isTimerEnabled() {
        return false;
    }

    public boolean isSaving() {
        return false;
    }

    public boolean isShutterEnabled() {
        // Zero means every increaseApplyingEffectCount has been matched by a reduce; subclasses
        // may add further conditions.
        return applyingEffectCount.get() == 0;
    }

    public boolean isDraggingEnabled() {
        return false;
    }

    public boolean isFaceDetectEnabled() {
        return false;
    }

    public boolean isWideAspectPreview() {
        return false;
    }

    public boolean isBa() {
        return false;
    }

    public void increaseApplyingEffectCount() {
        // Pair each call with one reduceApplyingEffectCount when the effect is done, or the
        // shutter stays disabled. Example: two starts and one end leave 1, so isShutterEnabled is
        // false.
        applyingEffectCount.incrementAndGet();
    }

    public void reduceApplyingEffectCount() {
        // Never below zero, even when a panel reports more ends than starts.
        applyingEffectCount.updateAndGet(count -> Math.max(0, count - 1));
    }
    //endregion

    //region Hooks the panels call
    public void onVisibilityChanged(boolean visible) {
    }

    public void onPanelShown() {
    }

    public void onPanelHidden() {
    }

    public void setPageIndex(int pageIndex) {
    }

    public void setKeepSetting(boolean keepSetting) {
    }

    public void setSkuGuid(String guid) {
    }

    public void setLoading(boolean loading) {
    }

    public void showMessage(CharSequence text) {
    }

    public void showHint(boolean show) {
    }

    /** The mode the look panels report in their events. */
    public YMKLiveCamEvent.Mode getEventMode() {
        return getMode();
    }

    /** The tab the look panels report as the source of their events. */
    public LiveCategoryCtrl.TabCategory getEventSource() {
        return getTabCategory();
    }

    /** With false, the applied look is dropped from the camera. */
    public void setLookApplied(boolean applied) {
        // True does nothing here; on false the look and its guid are both cleared so they never
        // disagree.
        if (!applied) {
            com.pf.makeupcam.camera.MakeupCameraManager.getInstance().setLook(null);
            com.pf.makeupcam.camera.MakeupCameraManager.getInstance().setLookGuid("");
        }
    }

    /** The same as {@link #setLookApplied(boolean)}. */
    public void setLookEffect(boolean enabled) {
        setLookApplied(enabled);
    }

    /** With false, every makeup effect applied to the camera is cleared. */
    public void setEffectEnabled(boolean enabled) {
        // True does nothing here; only clearing is handled.
        if (!enabled) {
            com.pf.makeupcam.camera.MakeupCameraManager.getInstance().reset();
        }
    }

    /** The same as {@link #setEffectEnabled(boolean)}. */
    public void setMakeupEffect(boolean enabled) {
        setEffectEnabled(enabled);
    }

    /**
     * Premium looks are locked while the camera is in video mode (where PREMIUM shows only once purchased); the
     * callers add the purchase check.
     */
    public boolean isPremiumLocked() {
        return isVideoMode();
    }

    /** Shows a hint text on the preview, the same as showMessage. */
    public void showHint(CharSequence hint) {
        showMessage(hint);
    }

    public void onUriReceived(Uri from) {
    }

    public void onUriSelected(Uri pictureUri) {
    }

    public void onOptionSelected(int optionViewId) {
    }

    public void onPhotoSaved(Uri uri) {
    }

    public void onVideoSaved(Uri uri) {
    }

    public void sendEvent(String eventType) {
    }

    public void refreshSkuMakeup(boolean needRefreshSkuMakeup) {
    }

    public void runQuickLaunchBenchmark() {
    }

    public void setRepeat(int repeat) {
    }

    public void setGenerateCount(int generateCount) {
    }

    public void setCheckSameColorEffectOnce(boolean checkOnce) {
    }
    //endregion

    /**
     * The id of the effect the live camera shows for the mode: its palette, else its pattern;
     * empty when the mode shows none.
     */
    public static String a(com.pf.ymk.model.BeautyMode mode) {
        final com.pf.makeupcam.camera.MakeupCameraManager manager = com.pf.makeupcam.camera.MakeupCameraManager.getInstance();
        // A mode that is not applied yields an empty id even when a palette or pattern id is
        // stored for it.
        if (!manager.isApplied(mode)) {
            return "";
        }
        final String paletteId = manager.getPaletteId(mode);
        // The palette wins when both are set; an empty or null palette id falls through to the
        // pattern.
        if (!android.text.TextUtils.isEmpty(paletteId)) {
            return paletteId;
        }
        final String patternId = manager.getPatternId(mode);
        // A missing pattern gives an empty string, so callers never get null.
        return patternId != null ? patternId : "";
    }
}
