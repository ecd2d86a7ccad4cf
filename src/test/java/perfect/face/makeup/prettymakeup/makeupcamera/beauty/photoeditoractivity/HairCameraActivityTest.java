/*
 * Opens the hair camera from its link under Robolectric after the splash has run. It then checks
 * that the panel container holds the hair category panel, that the panel's two seek bars carry the
 * expected titles and that the camera's GL view is shown. The title helper reads one seek bar's
 * title text from the panel's own view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraHairCategoryPanel;

/** The hair camera, as the link ymk://action/haircam opens it: the camera with its hair colour panel. */
@RunWith(RobolectricTestRunner.class)
public class HairCameraActivityTest {
    @Test
    public void hairCamLinkOpensTheCameraWithItsHairPanel() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The link is set as the data of an explicit intent, so the activity is built directly
        // rather than resolved from the scheme.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), HairCameraActivity.class)
                .setData(Uri.parse("ymk://action/haircam"));
        HairCameraActivity camera = Robolectric.buildActivity(HairCameraActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.isFinishing());

        // The fragment must already be in the container after setup and one drain of the looper;
        // if the container is empty, panel is null and getClass throws.
        Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertEquals(CameraHairCategoryPanel.class, panel.getClass());
        // The titles are compared as English strings, so the test depends on the default locale's
        // resources.
        assertEquals("Hair dye shine", title(panel, R.id.seek_bar_unit_1));
        assertEquals("Color", title(panel, R.id.seek_bar_unit_2));
        assertTrue(camera.findViewById(R.id.cameraGLSurfaceView).isShown());
    }

    /** The title of the panel's seek bar. */
    private static String title(Fragment panel, int seekBar) {
        // Finds the seek bar unit inside the panel's view, then its title child. A null view or a
        // missing id throws a NullPointerException instead of failing an assert.
        return ((TextView) panel.getView().findViewById(seekBar).findViewById(R.id.seekbarTitleText)).getText().toString();
    }
}
