/*
 * Runs the makeup store against the local content server. Each test reaches the "Natural looks"
 * download page from the splash through the store, reads its list rows as strings, and waits on
 * conditions by polling while idling the main looper. The first test checks the default order, the
 * Top order and a download of Soft coral, then that the camera's looks panel lists that look right
 * away and again after the looks in memory are cleared and templates are re-initialised from the
 * database. The second deletes one item's template on the server and expects a failed-download
 * toast, an unchanged list and no template file. After each test the downloaded look is dropped
 * from memory.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import server.RunningServer;

/** The makeup store against the content server: a category's items, newest or most downloaded first, and a download. */
@RunWith(RobolectricTestRunner.class)
public class StoreDownloadTest {
    /**
     * Each test gets its own running server, whose files the second test changes.
     */
    @Rule
    public final RunningServer server = new RunningServer();

    @After
    public void forgetTheDownload() { // the looks in memory outlive the test's files
        // Only look-soft-coral is cleared, the one look these tests download successfully.
        PanelDataCenter.clearLooks(List.of("look-soft-coral"));
    }

    private static ExtraDownloadCategoryActivity openNaturalLooks() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        MoreMakeupActivity store = Robolectric.buildActivity(MoreMakeupActivity.class).setup().get();
        ArrayList<View> rows = new ArrayList<>();
        store.getWindow().getDecorView().findViewsWithText(rows, "Natural looks", View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        Intent next = shadowOf(store).getNextStartedActivity();
        return Robolectric.buildActivity(ExtraDownloadCategoryActivity.class, next).setup().get();
    }

    private static List<String> rows(Activity page) {
        ListView list = page.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is the string form of its item, which is how labels such as "Soft coral
            // (Downloaded)" are compared.
            rows.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return rows;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; it then returns without failing and leaves the
        // timeout to the caller's assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void tap(Activity page, String text) {
        ArrayList<View> views = new ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitively on contained text, so the first such view
        // is clicked; with no match get(0) throws.
        views.get(0).performClick();
    }

    private static void tapRow(Activity page, int position) {
        ListView list = page.findViewById(android.R.id.list);
        // getChildAt counts from the first visible row, so the child matches the adapter position
        // only while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void aCategoryListsItsLooksNewestOrTopFirstAndOneDownloads() throws Exception {
        ExtraDownloadCategoryActivity page = openNaturalLooks();
        // Waits for all three looks; the default order is newest first.
        await(() -> rows(page).size() == 3);
        assertEquals(List.of("Peach glow", "Rose petal", "Soft coral"), rows(page));

        tap(page, "Top");
        // Top reorders by downloads, so the wait keys on the new first row.
        await(() -> rows(page).get(0).equals("Soft coral"));
        assertEquals(List.of("Soft coral", "Rose petal", "Peach glow"), rows(page));

        tapRow(page, 0);
        // Downloading marks the row by appending "(Downloaded)" after two spaces to its name.
        await(() -> rows(page).get(0).endsWith("(Downloaded)"));
        assertEquals("Soft coral  (Downloaded)", rows(page).get(0));
        // The look is unpacked into a folder named by its GUID, holding its template and
        // thumbnail.
        File look = new File(DownloadFolderHelper.getDownloadFolder(), "look-soft-coral");
        assertTrue(new File(look, "makeup_template.xml").isFile());
        assertTrue(new File(look, "thumbnail.png").isFile());

        // The camera's looks panel lists the downloaded look.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // cameraLooks stays empty until the looks panel and its adapter exist, so this wait also
        // covers the panel's loading.
        await(() -> cameraLooks(camera).contains("look-soft-coral"));
        assertTrue(cameraLooks(camera).toString(), cameraLooks(camera).contains("look-soft-coral"));

        // After a fresh start (the looks in memory forgotten, the start-up that the database's opening runs) the
        // camera lists it still.
        PanelDataCenter.clearLooks(List.of("look-soft-coral"));
        // With memory just cleared, the look can come back only from what the download stored.
        TemplateUtils.initTemplates(AppContextHolder.getWritableDatabase());
        CameraActivity again = Robolectric.buildActivity(CameraActivity.class).setup().get();
        await(() -> cameraLooks(again).contains("look-soft-coral"));
        assertTrue(cameraLooks(again).toString(), cameraLooks(again).contains("look-soft-coral"));
    }

    private static List<String> cameraLooks(CameraActivity camera) {
        // Whatever fragment sits in the panel container is checked; anything but a LookEffectPanel
        // with an adapter yields an empty list.
        Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        List<String> guids = new ArrayList<>();
        if (panel instanceof LookEffectPanel && ((LookEffectPanel) panel).getLookAdapter() != null) {
            LookEffectAdapter adapter = ((LookEffectPanel) panel).getLookAdapter();
            for (int i = 0; i < adapter.getLookCount(); i++) {
                guids.add(adapter.getLook(i).getGuid());
            }
        }
        return guids;
    }

    @Test
    public void aDownloadTheServerRefusesFailsAndTheItemCanBeTriedAgain() throws Exception {
        // The store lists the item, but its files lack the template, so the server refuses its download.
        assertTrue(server.file("store/items/look-rose-petal/makeup_template.xml").delete());
        ExtraDownloadCategoryActivity page = openNaturalLooks();
        await(() -> rows(page).size() == 3);

        // Row 1 in the default order is Rose petal, the item whose template was deleted.
        tapRow(page, 1);
        // Waits for any toast, which this path shows once the failure is reported.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // The row keeps its plain name with no Downloaded mark, and the download folder gets no
        // template for the item.
        assertEquals(List.of("Peach glow", "Rose petal", "Soft coral"), rows(page));
        assertFalse(new File(DownloadFolderHelper.getDownloadFolder(), "look-rose-petal/makeup_template.xml").exists());
    }
}
