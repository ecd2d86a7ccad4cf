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
    public void applySkuItem(SkuController sku, int category);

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
}
