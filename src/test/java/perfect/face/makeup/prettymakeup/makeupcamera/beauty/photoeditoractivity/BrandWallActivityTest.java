/*
 * Sets up the splash screen and then the brand wall with an empty intent, and checks that it stays
 * open and shows its picture-in-picture camera reference view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/** The brand wall comes up: the web shop page with its picture-in-picture camera view. */
@RunWith(RobolectricTestRunner.class)
public class BrandWallActivityTest {
    @Test
    public void theBrandWallComesUpWithItsCameraView() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // An empty intent, with no action, data or extras; visible() is needed for the isShown
        // check below.
        BrandWallActivity wall = Robolectric.buildActivity(BrandWallActivity.class, new Intent()).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wall.isFinishing());
        // isShown is true only when the view and all its ancestors are visible and attached.
        assertTrue(wall.findViewById(R.id.pip_camera_reference_view).isShown());
    }
}
