/*
 * Camera controller for the look camera. It changes the shared camera setup by stretching the
 * camera buffer to the view and adding the media buttons and reset icon to the control view
 * groups. When debug info is on, it shows the SKU or look GUID from the launching intent. It also
 * turns off inset padding, reports camera flips and accepts every range.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.collect.Range;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.GPUImageCameraView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class LookCameraCtrl extends CameraCtrl {
    public LookCameraCtrl(FragmentActivity activity, PhotoEditorHost host, BaseFragmentActivity.BillingActivityHelper billingHelper, View rootView, GPUImageCameraView cameraView, GoBackListener goBackListener) {
        super(activity, host, billingHelper, rootView, cameraView, goBackListener);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs after super.initialize so this scale type replaces the one set there.
        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        // Adds the two views with these ids to the groups shown and hidden with the controls.
        ViewGroupHelper.create(this.rootView, this.primaryViews, this.secondaryViews, R.id.cameraMediaButtons, R.id.cameraResetEffectIcon).commit();
        String mSkuGuid = "";
        String mLookGuid = "";
        // Both GUIDs default to the empty string when there are no extras or the keys are missing.
        Bundle bundle = this.activity.getIntent().getExtras();
        if (bundle != null) {
            mSkuGuid = bundle.getString("SkuGuid", mSkuGuid);
            mLookGuid = bundle.getString("Guid", mLookGuid);
        }
        if (BcLib.isDebugInfoEnabled()) {
            View shopDebugInfoContainer = findView(R.id.shopDebugInfoContainer);
            TextView skuTextView = (TextView) findView(R.id.cameraSkuTextView);
            if (shopDebugInfoContainer != null && skuTextView != null) {
                // A non-empty SKU GUID takes priority, and the look GUID is shown only when no SKU
                // was passed.
                skuTextView.setText(!mSkuGuid.isEmpty() ? "Sku GUID : "+mSkuGuid : "Look GUID : " +mLookGuid);
                shopDebugInfoContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void applyInsets(View view, Rect tabBarRect) {
        // Ignores tabBarRect and clears any padding, so no inset is applied to the view.
        view.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onCameraFlipped(boolean isFlip) {
        updateCameraState(false, isFlip);
    }

    @Override
    protected boolean isRangeSupported(Range<Float> range, int lensFacing, int degree) {
        // Every range is reported as supported, whatever the lens facing or degree.
        return true;
    }
}
