/*
 * Opens the beauty tip category screen against the test server and walks it through the view texts
 * that Start.texts collects from the whole window. It waits for three category names, taps one,
 * checks the order of its films, then taps a film and inspects the ACTION_VIEW intent that starts.
 * waitForText polls with real sleeps and main-looper idles, since the category and film data
 * arrive from background loads.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import server.RunningServer;

/** The beauty tips against the content server: its categories, a category's films newest first, and one film's page. */
@RunWith(RobolectricTestRunner.class)
public class BeautyTipCategoryActivityTest {
    @Rule
    public final RunningServer server = new RunningServer();

    @Test
    public void listsTheCategoriesAndACategorysFilmsAndOpensAFilm() throws Exception {
        BeautyTipCategoryActivity tips = open();
        View root = tips.getWindow().getDecorView();
        for (String category : Arrays.asList("Everyday", "Evening", "Skin prep")) {
            waitForText(root, category); // each cover shows its name once its own picture has come
        }
        // All three category names must be present at once, not only each in turn.
        assertTrue(Start.texts(root, new ArrayList<>()).containsAll(Arrays.asList("Everyday", "Evening", "Skin prep")));

        Start.find(root, "Evening").performClick();
        waitForText(root, "Soft smoky eyes");
        List<String> texts = Start.texts(root, new ArrayList<>());
        // Texts come in view-tree order, so a smaller index is a film listed earlier; the message
        // prints every text on failure.
        assertTrue(texts.toString(), texts.indexOf("A bold red lip") < texts.indexOf("Soft smoky eyes"));

        Start.find(root, "A bold red lip").performClick();
        // A film opens as a web page in another app, not as a screen of its own, so the started
        // intent is read from the shadow.
        Intent page = shadowOf(tips).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().endsWith("/files/tips/evening/films/bold-lips/tip.html"));
    }

    private static BeautyTipCategoryActivity open() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // visible() attaches the window, so views get laid out and count as shown.
        return Robolectric.buildActivity(BeautyTipCategoryActivity.class).setup().visible().get();
    }

    private static void waitForText(View root, String text) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, stopping as soon as the text appears.
        for (int i = 0; i < 200 && !Start.texts(root, new ArrayList<>()).contains(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message lists every text found, to show what was on screen when the wait ran out.
        assertTrue(Start.texts(root, new ArrayList<>()).toString(), Start.texts(root, new ArrayList<>()).contains(text));
    }
}
