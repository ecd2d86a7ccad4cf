/*
 * Declares the callbacks a live camera reports through: flash, torch, zoom and recording changes,
 * a finished photo's Uri, camera ready or error, and animated view visibility.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.net.Uri;
import android.view.View;

public interface LiveCameraListener {
    public void setFlash(boolean enabled);

    public void showPhoto(Uri fileUri);

    public void setZoom(boolean smooth, float ratio, boolean autoHide);

    public void setRecording(boolean enabled);

    public void onCameraError();

    public void onCameraReady();

    public void setTorch(boolean enabled);

    public void animateView(View view, boolean visibility);
}
