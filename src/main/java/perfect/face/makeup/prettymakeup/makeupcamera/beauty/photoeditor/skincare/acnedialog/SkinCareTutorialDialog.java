/*
 * Shows a tutorial dialog that loops a bundled video in a TextureView when the permission check
 * passes. The MediaPlayer is created while the views are bound, but playback starts only when the
 * TextureView's surface becomes available. The close and get-started buttons both dismiss the
 * dialog and release the player, and onStop releases it as well. The field is nulled after each
 * release, so whichever cleanup runs second finds nothing to release.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.VideoScaleTypeUtils;

import java.lang.ref.WeakReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import ui.dialogs.BaseDialog;

public class SkinCareTutorialDialog extends BaseDialog {

    private MediaPlayer mediaPlayer;
    private View closeButton;
    private View getStartedButton;
    /**
     * Held weakly, so get() may return null if the activity has been collected.
     */
    private WeakReference<Activity> activityRef;

    public SkinCareTutorialDialog(Activity activity) {
        super(activity, R.layout.dialog_skin_care_tutorial);
        activityRef = new WeakReference<>(activity);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindViews();
    }

    /**
     * Stopping and releasing here frees the player even when the dialog is closed without either
     * button.
     */
    @Override protected void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void bindViews() {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override public void onClick(View view) {
                dismiss();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        };
        closeButton = findViewById(R.id.skin_care_tutorial_close_button);
        closeButton.setOnClickListener(onClick);
        getStartedButton = findViewById(R.id.skin_care_get_started_button);
        getStartedButton.setOnClickListener(onClick);

        // setup video
        if (PermissionChecker.check(activityRef.get()).pass()) {
            mediaPlayer = MediaPlayer.create(activityRef.get(), R.raw.img_ymk_skindiary_tutorial_frames_f);
            setupVideo();
        }
    }

    private void setupVideo() {
        final TextureView textureView = (TextureView) findViewById(R.id.skin_care_tutorial_texture_view);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // MediaPlayer.create returns null when it fails, and the player may also have been
                // released before the surface appeared; in either case the dialog is closed.
                if (mediaPlayer == null) {
                    dismiss();
                    return;
                }
                mediaPlayer.setLooping(true);
                // The surface is attached before start, and looping is turned on so the clip
                // repeats until the dialog closes.
                mediaPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));

                // The video's own size is used to scale the view with FIT_CENTER, keeping its
                // aspect ratio inside the TextureView.
                VideoScaleTypeUtils.applyScaleType(
                        textureView,
                        mediaPlayer.getVideoWidth(),
                        mediaPlayer.getVideoHeight(),
                        VideoScaleTypeUtils.ScaleType.FIT_CENTER);
                mediaPlayer.start();
            }

            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false means the TextureView does not release the SurfaceTexture itself
                // when it is destroyed.
                return false;
            }

            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }
}
