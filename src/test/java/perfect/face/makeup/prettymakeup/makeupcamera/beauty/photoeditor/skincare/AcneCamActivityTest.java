/*
 * Starts the acne camera with SkinCareActivity as its back target and checks two things: it shows
 * AcneCamFragment and AcneCompareView, and its back button starts skin care and finishes.
 * Permissions are granted and the splash activity is set up before the acne camera is built. The
 * main looper is idled after each step so that posted work has run before the checks.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.AcneCompareView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

/** The acne camera, opened as the skin care camera opens it: it comes up with its camera, and back returns to skin care. */
@RunWith(RobolectricTestRunner.class)
public class AcneCamActivityTest {

    @Test
    public void comesUpAndBackReturnsToSkinCare() {
        // Granting the permissions through the application shadow makes permission checks pass, so
        // no request has to be answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The splash is built and idled first, so whatever it sets up at start has run before the
        // acne camera is created.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The back target is passed as a Class extra under the key read from the BACK_TARGET_CLASS
        // string. The back button is expected to start that class.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcneCamActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.BACK_TARGET_CLASS), SkinCareActivity.class);
        AcneCamActivity activity = Robolectric.buildActivity(AcneCamActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cameraLayout) instanceof AcneCamFragment);
        assertTrue(activity.findViewById(R.id.compareView) instanceof AcneCompareView);

        activity.findViewById(R.id.cameraBackButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The back click must both start skin care and finish the acne camera. A click that only
        // finishes would leave next null and fail on getComponent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkinCareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
