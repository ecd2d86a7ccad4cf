/*
 * Runs the AI beauty adviser end to end against the running content server, with native graphics.
 * A generated light-skin face photo is passed to the scan screen by its path. The test waits for
 * the scan to start the result page, builds that page from the intent, waits for its list to get
 * an adapter, lays the list out and reads its texts. It expects five texts, a 99% match first and
 * a last one below 70%.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.FacePictures;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import server.RunningServer;

/** The AI beauty adviser against the content server: a face photo is uploaded and the result page lists the looks it gets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiBaPhotoScanActivityTest {
    @Rule
    public final RunningServer server = new RunningServer();

    @Test
    public void aFacePhotoIsUploadedAndTheResultPageListsTheLooksNearestToItsSkinFirst() throws Exception {
        File photo = FacePictures.face("library.jpg", FacePictures.LIGHT_SKIN, 0, 0);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // what the start opened
        Intent scan = new Intent(RuntimeEnvironment.getApplication(), AiBaPhotoScanActivity.class)
                .putExtra("AI_BA_IMAGE_PATH", photo.getPath());
        AiBaPhotoScanActivity scanner = Robolectric.buildActivity(AiBaPhotoScanActivity.class, scan).setup().get();
        // Waits up to 200 rounds of a 50 ms sleep plus 200 ms of looper time; peek leaves the
        // intent queued for the get that follows.
        for (int i = 0; i < 200 && shadowOf(scanner).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        Intent result = shadowOf(scanner).getNextStartedActivity();
        assertEquals(AiBaResultPageActivity.class.getName(), result.getComponent().getClassName());

        AiBaResultPageActivity page = Robolectric.buildActivity(AiBaResultPageActivity.class, result).setup().get();
        RecyclerView looks = page.findViewById(R.id.similarResultRecyclerView);
        // A null adapter means the list is not filled yet; the loop polls up to 100 times, 20 ms
        // apart, idling the looper each round.
        for (int i = 0; i < 100 && looks.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly 1080 wide and at most 1920 high, so the rows are laid out and their texts can be
        // read.
        looks.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        looks.layout(0, 0, 1080, 1920);
        List<String> texts = Start.texts(looks, new ArrayList<>());
        // The light skin is nearest to the light look's skin colour, farthest from the deep one's.
        assertEquals(5, texts.size());
        assertEquals("99%", texts.get(0));
        // The last text has its % removed and is parsed as a number, so for example 65% passes and
        // 75% fails.
        assertTrue(texts.toString(), Integer.parseInt(texts.get(4).replace("%", "")) < 70);
    }
}
