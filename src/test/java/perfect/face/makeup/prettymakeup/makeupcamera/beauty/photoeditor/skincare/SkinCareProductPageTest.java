/*
 * Runs skin care against the content server that the RunningServer rule provides. It scores a face
 * and opens the diary, taps the texture score, and expects "Refining toner" as the first
 * recommended product. It then follows "More info" to the web shop activity and fetches the loaded
 * page to check its heading. It reuses SkinCareAnalysisTest's sign-in, its start order and its
 * polling wait. The @After step clears the camera picture and signs out.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.pf.makeupcam.camera.FramePicture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.FacePictures;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import server.RunningServer;

/** Skin care against the content server: the diary recommends the products that suit the scores, and one's page opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinCareProductPageTest {
    @Rule
    public final RunningServer server = new RunningServer();

    @After
    public void takeThePictureAway() throws Exception {
        System.clearProperty(FramePicture.PROPERTY);
        SkinCareAnalysisTest.signOut();
    }

    @Test
    public void theDiaryRecommendsAProductForAScoreAndItsPageOpens() throws Exception {
        SkinCareAnalysisTest.signIn();
        SkinCareActivity camera = SkinCareAnalysisTest.openSkinCare(FacePictures.face("face.jpg", FacePictures.LIGHT_SKIN, 0, 0));
        SkinCareAnalysisTest.idleUntil(() -> camera.findViewById(R.id.detail_image) != null
                && camera.findViewById(R.id.detail_image).getVisibility() == View.VISIBLE);
        // The texture score is read on the camera's result screen before leaving, because the
        // recommendation depends on it.
        String texture = ((android.widget.TextView) camera.findViewById(R.id.skinScoreTexture).findViewById(R.id.score_value)).getText().toString();
        camera.findViewById(R.id.skinDiaryBtn).performClick();
        // Peeking waits without removing the intent; the next line then takes it off the queue.
        SkinCareAnalysisTest.idleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent diaryIntent = shadowOf(camera).getNextStartedActivity();
        SkinCareDailyActivity diary = Robolectric.buildActivity(SkinCareDailyActivity.class, diaryIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The face's texture score is within the toner's range (0 to 80) and outside the other products' concerns.
        assertTrue(texture, Integer.parseInt(texture) <= 80);
        diary.findViewById(R.id.skinScoreTexture).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView products = diary.findViewById(R.id.productGridView);
        // A RecyclerView adds its child views only during layout, so without this getChildAt(0)
        // would return null.
        layOut(products);
        products.getChildAt(0).performClick();
        // The list is laid out again because the click can change its items, and the texts must be
        // read from the new rows.
        layOut(products);
        // The first text collected under the list is expected to be the product's name.
        List<String> texts = Start.texts(products, new ArrayList<>());
        assertEquals("Refining toner", texts.get(0));

        Start.find(products, "More info").performClick();
        Intent page = shadowOf(diary).getNextStartedActivity();
        assertEquals(PfWebShopActivity.class.getName(), page.getComponent().getClassName());
        PfWebShopActivity shop = Robolectric.buildActivity(PfWebShopActivity.class, page).setup().get();
        // getLastLoadedUrl returns the URL the shop's WebView was last asked to load; the page
        // itself is fetched below.
        String url = shadowOf(findWebView(shop.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/files/skincare/rosewood-skin/products/refining-toner/page.html"));
        // The page is fetched over a real connection from the running server, which checks that
        // the link leads to served content and not just to a well-formed URL.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("<h1>Refining toner</h1>"));
        }
    }

    private static void layOut(RecyclerView list) {
        // 720 pixels exactly in width, and at most 400 in height, giving the list room for its
        // first rows; layout then places it at the same size.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 400);
    }

    /**
     * Depth-first search in child order that returns the first WebView found, or null. The
     * instanceof check sits in the loop condition, so a leaf view that is not a ViewGroup ends the
     * loop at once.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
