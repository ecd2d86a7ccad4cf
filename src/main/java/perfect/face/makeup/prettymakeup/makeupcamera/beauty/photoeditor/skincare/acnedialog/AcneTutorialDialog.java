/*
 * Tutorial dialog that plays two frame animations, one from the popup/left folder and one from the
 * popup/right folder under the downloaded acne animation folder, both started with the same
 * arguments. Its start button only dismisses the dialog. bindViews must run before the animations
 * start, because it assigns the two image views they draw into.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.AcneCameraCtrl;
import ui.dialogs.BaseDialog;

public class AcneTutorialDialog extends BaseDialog {

    /**
     * The folder paths are built once, when the class is first loaded.
     */
    private static final String LEFT_ANIMATION_DIR = DownloadFolderHelper.getAcneAnimationFolder() + "/popup/left";
    private static final String RIGHT_ANIMATION_DIR = DownloadFolderHelper.getAcneAnimationFolder() + "/popup/right";

    private View getStartButton;

    private ImageView leftAnimation;
    private ImageView rightAnimation;

    public AcneTutorialDialog(Activity context) {
        super(context, R.layout.dialog_acne_cam_tutorial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        AcneCameraCtrl.playFrameAnimation(leftAnimation, LEFT_ANIMATION_DIR, false, 250);
        AcneCameraCtrl.playFrameAnimation(rightAnimation, RIGHT_ANIMATION_DIR, false, 250);
    }

    private void bindViews() {
        getStartButton = findViewById(R.id.acneGetStartBtn);
        getStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        leftAnimation = findViewById(R.id.leftAnimation);
        rightAnimation = findViewById(R.id.rightAnimation);
    }
}
