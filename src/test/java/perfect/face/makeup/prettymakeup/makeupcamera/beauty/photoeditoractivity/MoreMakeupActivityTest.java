/*
 * Exercises the makeup store's category screen and a category's download page. The first test
 * collects all visible texts, clicks the row holding "Natural looks", and follows the started
 * intent into the download page, which must end up showing the network error text. The second
 * builds a deep link on the app's action scheme with a category id of "eyes" and expects the page
 * to finish as soon as it is set up.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;

/** The makeup store: its category list, and a category's download page, which offline shows its load error. */
@RunWith(RobolectricTestRunner.class)
public class MoreMakeupActivityTest {
    @Test
    public void aTappedCategoryOpensItsDownloadPageWhichShowsTheOfflineError() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        MoreMakeupActivity store = Robolectric.buildActivity(MoreMakeupActivity.class).setup().visible().get();
        // Runs queued main-thread work, so list contents posted after setup are in place before
        // the texts are collected.
        shadowOf(Looper.getMainLooper()).idle();
        View root = store.getWindow().getDecorView();
        List<String> texts = Start.texts(root, new ArrayList<>());
        assertTrue(texts.toString(), texts.containsAll(List.of("Premium collections", "Free", "Looks", "Natural looks")));

        ArrayList<View> rows = new ArrayList<>();
        root.findViewsWithText(rows, "Natural looks", View.FIND_VIEWS_WITH_TEXT);
        // The click goes to the text's parent, the row view, not to the text view that
        // findViewsWithText returned.
        ViewParent row = rows.get(0).getParent();
        ((View) row).performClick();
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(ExtraDownloadCategoryActivity.class.getName(), next.getComponent().getClassName());

        ExtraDownloadCategoryActivity page = Robolectric.buildActivity(ExtraDownloadCategoryActivity.class, next).setup().get();
        String error = "Cannot load the items. Check the network connection.";
        // The error appears asynchronously, so this polls up to 100 times, 50 ms apart (about 5 s
        // in all), idling the main looper each round to run whatever the load posted back.
        for (int i = 0; i < 100 && !Start.texts(page.getWindow().getDecorView(), new ArrayList<>()).contains(error); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Start.texts(page.getWindow().getDecorView(), new ArrayList<>()).contains(error));
    }

    @Test
    public void aDownloadPageLinkWithoutAUsableCategoryClosesThePage() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ExtraDownloadCategoryActivity.class)
                .setData(Uri.parse(ActionUrlHelper.SCHEME + "://extra?categoryId=eyes"));
        assertTrue(Robolectric.buildActivity(ExtraDownloadCategoryActivity.class, link).setup().get().isFinishing());
    }
}
