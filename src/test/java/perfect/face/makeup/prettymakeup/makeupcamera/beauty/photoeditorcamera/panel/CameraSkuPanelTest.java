/*
 * Runs with the content server rule, launches the app from its start screen and waits until
 * SkuManager2 reports two lipstick products. It then follows the launcher into the camera and
 * opens MAKEUP and then lipstick. Next it opens the brand menu, scrolls through it to gather the
 * brand names, taps a brand and then its product, and checks the product's shades. Finally it
 * checks that a chosen shade reaches the live lipstick settings. await and tap poll for a
 * condition instead of settling for a fixed time, because loading the products runs off the main
 * thread.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import server.RunningServer;

/** The camera's lipstick with the server's products: its brand menu lists their brands, and a product's shade is worn. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraSkuPanelTest {
    @Rule
    public final RunningServer server = new RunningServer();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, each round a 50 ms real sleep plus 50 ms of looper time, so
        // about 10 s at most. It returns quietly when time runs out, which leaves the following
        // assertion or dereference to fail.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Taps the row of the list that shows the text, once the list shows it. */
    private static void tap(RecyclerView list, String text) throws InterruptedException {
        // A one-element array lets the lambda record the row it finds, because a lambda can
        // capture only effectively final locals.
        View[] row = new View[1];
        await(() -> {
            // Only children that are attached now are searched, and the search stops at the first
            // one showing the text, so the row must already be scrolled into view.
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                if (Start.texts(list.getChildAt(i), new ArrayList<>()).contains(text)) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        // If the text never appears within the wait, row[0] is still null and this line throws a
        // NullPointerException.
        row[0].performClick();
    }

    /** The guids of the colours the panel lists (after its "none" entry). */
    private static List<String> shades(CameraLipstickPanel lipstick) {
        List<String> shades = new ArrayList<>();
        for (int i = 1; i < lipstick.getPaletteAdapter().getItemCount(); i++) {
            shades.add(((BaseColorAdapter.ColorItem) lipstick.getPaletteAdapter().getItem(i)).getPaletteGuid());
        }
        return shades;
    }

    /** What the live makeup (the engine stand-in) holds for the lipstick now. */
    private static Map<String, Object> liveLipstick() {
        return new ApplyEffectCtrl().newBuilder(BeautyMode.LIP_STICK).load().build().getSettings();
    }

    @Test
    public void theBrandMenuListsTheServedBrandsAndAProductsShadeIsWorn() throws Exception {
        Activity launcher = Start.launch("");
        // Waiting for exactly two lipstick products before entering the camera means the panel
        // builds its brand menu after they are known.
        await(() -> SkuManager2.getInstance().findSkus("lipstick").size() == 2);
        Start.find(launcher.getWindow().getDecorView(), "Makeup camera").performClick();
        Activity camera = Start.follow(launcher);
        assertTrue(camera instanceof CameraActivity);
        Start.find(camera.getWindow().getDecorView(), "MAKEUP").performClick();
        Start.settle(camera);
        Start.find(camera.getWindow().getDecorView(), camera.getString(R.string.beautifier_lip_stick)).performClick();
        Start.settle(camera);
        // After the lipstick menu entry is chosen, the lipstick panel is the fragment held in the
        // panel container.
        CameraLipstickPanel lipstick = (CameraLipstickPanel) ((CameraActivity) camera).getSupportFragmentManager()
                .findFragmentById(R.id.cameraPanelContainer);
        await(() -> !shades(lipstick).isEmpty());

        // The brand menu: the built-in style, then the served brands.
        lipstick.getView().findViewById(R.id.toolView).performClick();
        RecyclerView brands = lipstick.getView().findViewById(R.id.skuVendorMenu);
        Start.settle(camera);
        List<String> names = new ArrayList<>();
        // Only rows on screen have views, so each position is scrolled to and settled before the
        // texts of the whole list are read. names may repeat entries, which containsAll does not
        // mind.
        for (int i = 0; i < brands.getAdapter().getItemCount(); i++) {
            brands.scrollToPosition(i);
            Start.settle(camera);
            names.addAll(Start.texts(brands, new ArrayList<>()));
        }
        assertTrue(names.toString(), names.containsAll(List.of("Perfect style", "Meadow", "Juniper")));

        // A brand, then its product: the product's shades are listed, and the one chosen is worn.
        brands.scrollToPosition(0);
        // The list was scrolled back to the top first, since tap searches only attached rows.
        tap(brands, "Juniper");
        // The product row in the series grid is also found by the text "Juniper".
        tap(lipstick.getView().findViewById(R.id.skuSeriesGridView), "Juniper");
        // Waiting for one of the product's shades shows that its shades have replaced the earlier
        // list before the whole list is compared.
        await(() -> shades(lipstick).contains("juniper-matte-lips-berry"));
        assertEquals(List.of("juniper-matte-lips-brick", "juniper-matte-lips-berry", "juniper-matte-lips-mauve",
                "juniper-matte-lips-scarlet"), shades(lipstick));

        RecyclerView colors = lipstick.getView().findViewById(R.id.liveColorGridView);
        // Adapter position 2 is the second shade after the "none" entry, which is
        // "juniper-matte-lips-berry" in the list just checked.
        colors.scrollToPosition(2);
        Start.settle(camera);
        colors.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The choice reaches the settings asynchronously, so the test polls for the palette before
        // it reads the full map.
        await(() -> "juniper-matte-lips-berry".equals(liveLipstick().get("palette")));
        Map<String, Object> live = liveLipstick();
        assertEquals("juniper-matte-lips-berry", live.get("palette"));
        // The first entry of "colors" is the applied colour, compared as a packed ARGB int.
        assertEquals(0xFF8E2C48, ((YMKPrimitiveData.Color) ((List<?>) live.get("colors")).get(0)).getColor());
    }
}
