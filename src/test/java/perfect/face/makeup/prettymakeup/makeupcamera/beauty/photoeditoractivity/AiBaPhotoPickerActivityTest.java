/*
 * Lays out the files a downloaded brand promotion page would leave, then opens the AI beauty
 * adviser's sample picker. QuickLaunchDefaults gets brand JSON pointing at page p1. The test
 * writes four one-byte images into that page's aiba folder: look1s, look1, look2s and look2. The
 * picker must show two cells, and tapping the second must start the scan screen with the look2.jpg
 * path and the sample flag set.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchDefaults;

/** The AI beauty advisor's sample picker lists the sample photos of the brand's downloaded promotion page; a tap opens the scan. */
@RunWith(RobolectricTestRunner.class)
public class AiBaPhotoPickerActivityTest {

    @Test
    public void listsTheSamplePhotosAndOpensTheScan() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The brand's promotion page p1, as its download leaves it: two samples with their full-size pairs.
        QuickLaunchDefaults.setBrandJson(new org.json.JSONObject(
                "{\"brandList\":[{\"brandId\":\"b1\",\"actionURL\":\"ymk://action/promotion_page?PageId=p1\"}]}"));
        File images = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/p1/assets/images/aiba/");
        // mkdirs returns false when the folder already exists, so isDirectory lets a rerun with
        // the folder in place pass.
        assertTrue(images.mkdirs() || images.isDirectory());
        for (String name : new String[]{"look1s.jpg", "look1.jpg", "look2s.jpg", "look2.jpg"}) {
            // One byte per file is enough here, since the test counts cells and reads paths but
            // never decodes an image.
            Files.write(new File(images, name).toPath(), new byte[]{1});
        }

        AiBaPhotoPickerActivity activity = Robolectric.buildActivity(AiBaPhotoPickerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.photosDisplayRecyclerView);
        // Measuring and laying out the grid at 1080 by 1920 turns its cells into real children, so
        // getChildCount can count them.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        assertEquals(2, grid.getChildCount());

        grid.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AiBaPhotoScanActivity.class.getName(), next.getComponent().getClassName());
        // Cell 1 is the second pair, so the path given is the full-size look2.jpg, not look2s.jpg.
        assertEquals(new File(images, "look2.jpg").getAbsolutePath(), next.getStringExtra("AI_BA_IMAGE_PATH"));
        assertTrue(next.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false));
    }
}
