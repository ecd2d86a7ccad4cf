package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.makeupcam.camera.MakeupCamKernel;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * Screen-side operations that the live camera logic calls to query and update the UI.
 */
public interface LiveCameraView {
    public boolean isSponsored();

    public MakeupCamKernel getCamera();

    public boolean isFrontFacing();

    public boolean isPermissionGranted();

    public void setTitle(CharSequence title);

    public ShoppingCartWidget getShoppingCartWidget();

    public void setProgress(int progress);

    public void setBottomBarVisible(boolean visible);

    /**
     * The category is passed as an int and must match the caller's category scheme.
     */
    /** Applies the SKU item; a camera without SKU items (e.g. the skin care ones) ignores it. */
    default void applySkuItem(SkuController sku, int category) {
    }

    /** Applies the SKU unit's item; a camera without SKU items ignores it. */
    default void applySkuItem(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit skuItem, int type) {
    }

    /** The SKU modes the camera's panels list: the SKUs a live-camera filter may apply. */
    default java.util.Set<perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode> getSkuConfiguration() {
        return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode.FILTER_MODES;
    }

    /** Whether the camera records video (false: it takes photos). */
    default boolean isVideoMode() {
        return false;
    }

    public boolean isLoading();

    public void setPreviewUri(Uri uri);

    public YMKLiveCamEvent.Mode getMode();

    public void showLookUri(Uri uri);

    public LiveCategoryCtrl.TabCategory getTabCategory();

    public void setSelectedTab(int id);

    public void setGridVisible(boolean visible);

    public void showMessage(String token);

    public void setLoading(boolean visible);

    /**
     * Called as the camera stops or starts, so the view can update its state.
     */
    public void onCameraStop();

    public void onCameraStart();

    /**
     * Covers the screen with a barrier that hands every touch outside the target to the listener;
     * the barrier goes away once the listener consumes a touch.
     */
    default void showBarrier(android.view.View target, ui.BarrierView.TouchListener listener) {
        if (target == null || !(target.getRootView() instanceof android.view.ViewGroup)) {
            return;
        }
        final android.view.ViewGroup root = (android.view.ViewGroup) target.getRootView();
        final ui.BarrierView barrier = new ui.BarrierView(target.getContext());
        barrier.setTargetView(target);
        barrier.setOnBarrierTouchListener((view, event, onTarget) -> {
            final boolean consumed = listener.onBarrierTouch(view, event, onTarget);
            if (consumed) {
                root.removeView(barrier);
            }
            return consumed;
        });
        root.addView(barrier, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
