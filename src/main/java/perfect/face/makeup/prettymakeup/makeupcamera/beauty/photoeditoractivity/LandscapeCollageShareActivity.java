/*
 * Shows a camera redirect page, in landscape when consultation mode asks for it. It reads the page
 * from the launching intent, applies the live effect first when the intent calls for one, and
 * otherwise shows the page directly. When the page is dismissed, the activity reports the current
 * image id to BeautifierManager and finishes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pf.makeupcam.camera.MakeupCamKernel;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CameraRedirectPageUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public class LandscapeCollageShareActivity extends BaseFragmentActivity implements LandscapeMode {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ConsultationModeUnit.getInstance().isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Clears any pending action before the page is shown.
        Globals.getInstance().setPendingAction((String) null);
        final CameraRedirectPageUnit.Page page = CameraRedirectPageUnit.Page.fromIntent(getIntent());
        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Notifies the beautifier of the current status image before finishing, so its
                // state follows any change made on the page.
                BeautifierManager.getInstance().onImageChanged(KernelFacade.statusManager.getImageId());
                LandscapeCollageShareActivity.this.finish();
            }
        };

        // Both paths receive the same dismiss listener, so the activity finishes either way.
        if (CameraCtrl.isLiveEffectIntent(getIntent())) {
            CameraRedirectPageUnit.applyLiveEffectAndShow(page, this, MakeupCamKernel.INSTANCE, false, dismissListener);
        } else {
            CameraRedirectPageUnit.showPage(page, this, dismissListener);
        }
    }
}
