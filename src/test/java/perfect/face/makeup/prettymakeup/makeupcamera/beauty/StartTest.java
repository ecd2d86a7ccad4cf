/*
 * Robolectric tests that start the app through Start.launch and drive it as a user would: the
 * launcher comes up with no dialog, the camera's capture button leads to the share dialog, and the
 * skin care tile starts SkinCareActivity. The camera test writes a blank PNG into the cache
 * directory and points FramePicture.PROPERTY at it before launching, then clears the property once
 * the capture has settled. After each click, Start.settle is called before the assertions read the
 * latest dialog or the next started intent.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import com.pf.makeupcam.camera.FramePicture;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share.SharePhotoDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.SkinCareActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;

/** The start hosts the app as a device does: storage mounted, surfaces made, permission requests answered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void theLauncherComesUpWithNoStorageError() {
        // An empty name is passed here, and the next assertion expects it to yield the
        // LauncherActivity.
        Activity launcher = Start.launch("");

        assertTrue(launcher instanceof LauncherActivity);
        // Any dialog at all, not just an error dialog, fails this check, because getLatestDialog
        // must return null.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theCameraOpensOnItsSurfaceAndItsShutterTakesAPhotoToTheShareDialog() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "seen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 480 by 640 bitmap is written as PNG. The quality argument of 100 has no effect for
            // PNG, which is lossless.
            Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The property is set before the camera activity is created and cleared only after the
        // capture has settled, so the file path must stay valid through the click on the capture
        // button.
        System.setProperty(FramePicture.PROPERTY, picture.getPath());
        Activity camera = Start.launch(CameraActivity.class.getName());

        camera.findViewById(R.id.capture_button).performClick();
        Start.settle(camera);
        System.clearProperty(FramePicture.PROPERTY);

        // The photo taken shows in the share dialog, to be saved or shared.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SharePhotoDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theSkinCareTileAsksItsPermissionsAndOpensSkinCare() {
        Activity launcher = Start.launch("");
        // The tile is found by its visible label from the launcher_skin_care string rather than by
        // a view id, so a change to that string's text also moves the lookup.
        View tile = Start.find(launcher.getWindow().getDecorView(), launcher.getString(R.string.launcher_skin_care));

        tile.performClick();
        Start.settle(launcher);

        // getNextStartedActivity removes and returns the oldest recorded intent. If anything were
        // started before the tile's target, this would read that intent instead.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SkinCareActivity.class.getName(), next.getComponent().getClassName());
    }
}
