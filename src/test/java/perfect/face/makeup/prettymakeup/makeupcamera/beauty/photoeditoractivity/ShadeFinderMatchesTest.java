/*
 * Runs the shade finder end to end against the test server. A light-skinned face picture is shown
 * to the camera, the app is launched from its start so the launcher loads the server's SKUs, and
 * the test waits until two skin_tone SKUs are known. After running the GPU benchmark, it opens the
 * shade finder, waits for the result text, and compares its three lines, each a category label and
 * a SKU name, with the lighter, best and darker matches expected for this face.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import com.pf.makeupcam.camera.FramePicture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.FacePictures;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import server.RunningServer;

/** The shade finder once the launcher loaded the server's foundations: a face's skin tone lists their nearest shades. */
@RunWith(RobolectricTestRunner.class)
public class ShadeFinderMatchesTest {
    /**
     * The rule wraps each test with the running server the launcher loads its foundations from.
     */
    @Rule
    public final RunningServer server = new RunningServer();

    @After
    public void takeThePictureAway() {
        System.clearProperty(FramePicture.PROPERTY);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLightFaceListsTheFoundationShadesAroundItsTone() throws Exception {
        FacePictures.showToCamera(FacePictures.face("face.jpg", FacePictures.LIGHT_SKIN, 0, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Start.launch("");
        // The finder must not open before both skin_tone SKUs from the server are loaded.
        CountryChangeTest.await(() -> SkuManager2.getInstance().findSkus("skin_tone").size() == 2);
        Robolectric.buildActivity(GpuBenchmarkActivity.class).setup();

        Activity finder = Start.launch(ShadeFinderCameraActivity.class.getName());
        TextView result = finder.findViewById(R.id.shadeFinderResultText);
        // The result text fills in asynchronously once a match is made, so the test waits for any
        // text at all.
        CountryChangeTest.await(() -> result.getText().length() > 0);

        // The skin's tone lies between Meadow's Shell and Linen, nearest Linen; Rosewood's shades are all darker.
        List<String> lines = Arrays.asList(result.getText().toString().split("\n"));
        // The labels come from string resources, so the check holds in any locale; the order is
        // lighter, best match, darker.
        assertEquals(List.of(finder.getString(R.string.shade_finder_category_lighter_cooler) + ": meadow-silk-foundation-shell",
                finder.getString(R.string.shade_finder_category_best_match) + ": meadow-silk-foundation-linen",
                finder.getString(R.string.shade_finder_category_darker_warmer) + ": meadow-silk-foundation-sand"), lines);
    }
}
