/*
 * A photo QR-code screen that may lock to landscape for consultation mode. It wires the collage
 * close button to close consultation mode, then hides that button.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public class LandscapePhotoQRCodeActivity extends PhotoQRCodeActivity implements LandscapeMode {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ConsultationModeUnit.getInstance().isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The null check allows layouts that have no collageCloseButton.
        View closeButton = findViewById(R.id.collageCloseButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConsultationModeUnit.close(LandscapePhotoQRCodeActivity.this);
                }
            });
            // The handler is attached but the button starts hidden, so it only responds once
            // something makes it visible again.
            closeButton.setVisibility(View.GONE);
        }
    }
}
