/*
 * Checks that choosing take-photo on the action selection screen opens the camera. The camera
 * intent must carry the redirect URL as its data and the old intent's SourceType as its extra, and
 * the selection screen must close.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

@RunWith(RobolectricTestRunner.class)
public class ActionSelectActivityTest {
    @Test
    public void takePhotoOpensTheCameraWithTheRedirectUrlAndCloses() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String url = "ymk://action/camera?_tryItPositionX=10&_tryItPositionY=400&_tryItWidth=80&_tryItHeight=40";
        // SourceType sits inside the nested OldIntent extra, and the camera intent is expected to
        // carry it as its own top-level extra.
        Intent intent = new Intent().putExtra("RedirectUrl", url)
                .putExtra("OldIntent", new Intent().putExtra("SourceType", "deeplink"));
        ActionSelectActivity activity = Robolectric.buildActivity(ActionSelectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Empties the queue of started activities, so the next intent read after the tap is the
        // camera's and not one opened while starting up.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops the launcher the start opened
        }
        activity.findViewById(R.id.itemTakePhoto).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getDataString());
        assertEquals("deeplink", next.getStringExtra("SourceType"));
        assertTrue(activity.isFinishing());
    }
}
