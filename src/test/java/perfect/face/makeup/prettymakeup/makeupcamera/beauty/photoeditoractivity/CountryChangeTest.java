/*
 * Launches the app through the Start helpers, waits until the product manager holds the two
 * skin_tone products from the server, and then reaches the country picker by tapping texts:
 * Settings, then Country. It searches "Jap", taps the first result, confirms the dialog and waits
 * for the picker to close. It then checks the new country code, that the products are cleared and
 * that settings stays open. await polls by sleeping and advancing the main looper's clock, so
 * delayed posts also run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import server.RunningServer;

/** Settings -> Country after the launcher loaded the server's makeup products: the change clears them and goes back. */
@RunWith(RobolectricTestRunner.class)
public class CountryChangeTest {
    @Rule
    public final RunningServer server = new RunningServer();

    /**
     * Up to 200 rounds; each sleeps 50 ms and moves the looper clock 50 ms, about 10 seconds in
     * all. It returns quietly on timeout, so callers assert the condition again afterwards.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void aConfirmedCountryClearsTheLoadedProductsAndGoesBack() throws Exception {
        Activity launcher = Start.launch("");
        await(() -> SkuManager2.getInstance().findSkus("skin_tone").size() == 2);
        // The products must be loaded before the change, or an empty list at the end would prove
        // nothing.
        assertEquals(2, SkuManager2.getInstance().findSkus("skin_tone").size());

        Start.find(launcher.getWindow().getDecorView(), "Settings").performClick();
        Activity settings = Start.follow(launcher);
        Start.find(settings.getWindow().getDecorView(), "Country").performClick();
        Activity picker = Start.follow(settings);
        ((EditText) picker.findViewById(android.R.id.input)).setText("Jap");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(android.R.id.list);
        // Header rows come first, so the first search result sits at the header count.
        int row = list.getHeaderViewsCount();
        assertEquals("Japan", list.getItemAtPosition(row).toString());
        // Position and id are both the row; the clicked view may be null for the list's listener.
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // button1 is the positive button of the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        await(picker::isFinishing);

        assertTrue(picker.isFinishing());
        assertEquals("JP", CommonParams.getCountryCode());
        assertTrue(SkuManager2.getInstance().findSkus("skin_tone").isEmpty());
        // Settings is still open: the picker goes back to it rather than leaving it.
        assertFalse(settings.isFinishing());
    }
}
