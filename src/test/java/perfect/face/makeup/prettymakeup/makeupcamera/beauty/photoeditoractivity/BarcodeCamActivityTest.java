/*
 * Drives the barcode scanning screen under Robolectric, with the camera frame read from a PNG
 * whose path goes into the FramePicture.PROPERTY system property before the screen is built.
 * scannerScreen writes that picture, grants permissions and sets up the splash screen and then
 * BarcodeCamActivity, and scanner digs the BaseCamera out of the CameraFragment in the
 * cameraLayout container. A click on the camera starts the scan. The outcome is read as a toast
 * text (awaitToast) or as an activity the screen starts (awaitStarted); both poll by sleeping and
 * idling the main looper for up to 20 seconds. The after-test hook clears the property and the
 * current live makeup so the next test starts without them.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pf.cameraview.BaseCamera;
import com.pf.makeupcam.camera.FramePicture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.RunningServer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

/** The barcode camera against the content server: a tap reads the barcode in the picture, and the camera wears the product of a known one. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCamActivityTest {
    /**
     * Holds the picture file; scannerScreen calls newFile("camera.png"), which throws when that
     * file already exists, so each test can build at most one scanner screen.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    @Rule public RunningServer server = new RunningServer();

    @After
    public void noCameraPicture() {
        // System properties outlive the test in the same JVM, so without this a later test would
        // still find this path, whose file the TemporaryFolder rule deletes.
        System.clearProperty(FramePicture.PROPERTY);
        // The known-barcode test leaves the camera wearing the scanned product; clearing it keeps
        // other tests from seeing it.
        LiveMakeupData.clearCurrent();
    }

    @Test
    public void comesUpWithItsScanner() throws Exception {
        // A blank picture is enough here, since only the camera view's presence and live view are
        // checked.
        BaseCamera camera = scanner(blank());
        assertTrue(camera.isShown());
        assertTrue(camera.isLiveViewStarted());
    }

    @Test
    public void aPictureWithoutABarcodeIsNotFound() throws Exception {
        BaseCamera camera = scanner(blank());
        // The click scans the current frame, the all-white picture, so no barcode can be read and
        // the result comes back as a toast.
        camera.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.consultation_error_not_found), awaitToast());
    }

    @Test
    public void aKnownBarcodeOpensItsProductInTheCameraWhichWearsIt() throws Exception {
        VideoConsultationUtility.getInstance().release(); // no video consultation left running by an earlier test
        // The screen itself is kept rather than only its camera, because the activities it starts
        // are read from its shadow.
        BarcodeCamActivity screen = scannerScreen(barcode("2001234000017"));
        // getNextStartedActivity removes each intent it returns, so the empty loop drains the
        // queue; otherwise awaitStarted would return the earlier intent instead of the one the
        // scan starts.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // what the screen started before the scan (its permission request)
        }
        scanner(screen).performClick();
        // awaitStarted waits for the intent the scan starts, and the Start helpers open it and
        // follow on to the camera screen.
        Activity camera = Start.follow(Start.start(awaitStarted(screen)));
        // The camera's lipstick lists the product's colours, and wears the scanned one.
        assertTrue(Start.texts(camera.getWindow().getDecorView(), new ArrayList<>()).contains("Rosewood"));
        // A height above zero shows the colour grid was laid out, not just inflated.
        assertTrue(camera.findViewById(R.id.liveColorGridView).getHeight() > 0);
        // A freshly built lipstick setting reads back the palette now worn, which must be the
        // product item the barcode led to.
        assertEquals("rosewood-velvet-lips-ruby",
                new ApplyEffectCtrl().newBuilder(BeautyMode.LIP_STICK).load().build().getSettings().get("palette"));
    }

    @Test
    public void aBarcodeNoProductHasIsNotFound() throws Exception {
        // This code is a readable EAN-13, so unlike the blank picture the scan succeeds and the
        // failure comes from the product lookup, with its own message.
        BaseCamera camera = scanner(barcode("2001234000116"));
        camera.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_product_try_on), awaitToast());
    }

    private static Bitmap barcode(String code) throws Exception {
        // EAN-13 at a requested 339 by 200 pixels; the bitmap below is sized from the returned
        // matrix, not from these numbers.
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 339, 200);
        Bitmap picture = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < bars.getWidth(); x++) {
            for (int y = 0; y < bars.getHeight(); y++) {
                // Set bits become black and clear ones white, so every pixel is opaque and the
                // bars have full contrast.
                picture.setPixel(x, y, bars.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return picture;
    }

    private static Intent awaitStarted(BarcodeCamActivity screen) throws InterruptedException {
        // A wall-clock deadline of 20 seconds; background work runs in real time, not on the
        // looper's clock.
        long end = System.currentTimeMillis() + 20000;
        // peek leaves the intent queued, so the loop ends as soon as one appears; the sleep lets
        // worker threads progress and idle runs what they posted to the main thread.
        while (shadowOf(screen).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This call removes the intent from the queue; it is null when nothing was started before
        // the deadline.
        return shadowOf(screen).getNextStartedActivity();
    }

    private Bitmap blank() {
        // 320 by 240, all white: a frame with nothing to decode.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        return picture;
    }

    private BaseCamera scanner(Bitmap picture) throws Exception {
        return scanner(scannerScreen(picture));
    }

    private static BaseCamera scanner(BarcodeCamActivity screen) {
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.cameraLayout);
        // Fails the test at once when the container holds another fragment, before the cast below.
        assertTrue(fragment instanceof CameraFragment);
        // The camera view is the first child of the fragment's root view; the cast throws if the
        // layout puts anything else there.
        return (BaseCamera) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    private BarcodeCamActivity scannerScreen(Bitmap picture) throws Exception {
        File file = dir.newFile("camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the bars reach the camera
            // exactly black and white.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before the activity is built, so the camera finds the picture when it starts.
        System.setProperty(FramePicture.PROPERTY, file.getPath());
        // Granted up front, so the screen's permission checks pass without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The splash screen is set up first, before the screen under test, as at app launch.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BarcodeCamActivity screen = Robolectric.buildActivity(BarcodeCamActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Catches a screen that closes itself while it is being created.
        assertFalse(screen.isFinishing());
        return screen;
    }

    private String awaitToast() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The latest toast text is null until any toast is shown; polling stops at the first toast
        // or after 20 seconds.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when no toast came in time, which then fails the caller's assertEquals.
        return ShadowToast.getTextOfLatestToast();
    }
}
