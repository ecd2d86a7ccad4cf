package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;

/** The beauty tips offline: the category request fails and the page shows its error with a retry that loads again. */
@RunWith(RobolectricTestRunner.class)
public class BeautyTipCategoryActivityTest {
    @Test
    public void offlineTheTipsShowTheirLoadErrorAndRetryLoadsAgain() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        BeautyTipCategoryActivity tips = Robolectric.buildActivity(BeautyTipCategoryActivity.class).setup().visible().get();
        View root = tips.getWindow().getDecorView();
        waitForText(root, "Retry");
        assertTrue(Start.texts(root, new ArrayList<>()).toString().contains("Connection refused"));

        ArrayList<View> retry = new ArrayList<>();
        root.findViewsWithText(retry, "Retry", View.FIND_VIEWS_WITH_TEXT);
        retry.get(0).performClick();
        assertTrue(!Start.texts(root, new ArrayList<>()).contains("Retry"));
        waitForText(root, "Retry");
    }

    private static void waitForText(View root, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !Start.texts(root, new ArrayList<>()).contains(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Start.texts(root, new ArrayList<>()).toString(), Start.texts(root, new ArrayList<>()).contains(text));
    }
}
