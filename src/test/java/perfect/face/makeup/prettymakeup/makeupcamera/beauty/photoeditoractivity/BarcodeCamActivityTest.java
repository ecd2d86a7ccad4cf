package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pf.cameraview.BaseCamera;
import com.pf.makeupcam.camera.FramePicture;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraFragment;

/** The barcode camera: it comes up with its scanner; a tap reads the barcode in the picture and looks it up. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCamActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void noCameraPicture() {
        System.clearProperty(FramePicture.PROPERTY);
    }

    @Test
    public void comesUpWithItsScanner() throws Exception {
        BaseCamera camera = scanner(blank());
        assertTrue(camera.isShown());
        assertTrue(camera.isLiveViewStarted());
    }

    @Test
    public void aPictureWithoutABarcodeIsNotFound() throws Exception {
        BaseCamera camera = scanner(blank());
        camera.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.consultation_error_not_found), awaitToast());
    }

    @Test
    public void aReadBarcodeIsLookedUpAndOfflineTheLookupFails() throws Exception {
        BitMatrix code = new MultiFormatWriter().encode("4006381333931", BarcodeFormat.EAN_13, 339, 200);
        Bitmap picture = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        BaseCamera camera = scanner(picture);
        camera.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_product_try_on), awaitToast());
    }

    private Bitmap blank() {
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        return picture;
    }

    private BaseCamera scanner(Bitmap picture) throws Exception {
        File file = dir.newFile("camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(FramePicture.PROPERTY, file.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BarcodeCamActivity screen = Robolectric.buildActivity(BarcodeCamActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.cameraLayout);
        assertTrue(fragment instanceof CameraFragment);
        return (BaseCamera) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    private String awaitToast() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
