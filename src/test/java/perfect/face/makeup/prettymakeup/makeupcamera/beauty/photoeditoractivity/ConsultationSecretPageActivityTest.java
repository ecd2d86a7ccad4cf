/*
 * Tests the consultation store setup page: what it shows, and what changing the store or entering
 * a brand code does. Each test first sets up SplashActivity, writes brand and store IDs through
 * QuickLaunchDefaults, and then builds the page, so the page reads the IDs that were just written.
 * After each click the tests idle the main looper, or poll it for up to five seconds, until the
 * next started activity, a new dialog or the consultation mode appears. The result is then read
 * back from QuickLaunchDefaults and from the intents the page started. The third test continues
 * into CameraActivity and checks every category panel there.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import server.RunningServer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchDefaults;

@RunWith(RobolectricTestRunner.class)
public class ConsultationSecretPageActivityTest {
    /**
     * A JUnit rule, so each test gets its own instance; the brand codes the tests expect to be
     * accepted or refused depend on what it answers.
     */
    @Rule
    public final RunningServer server = new RunningServer();

    /**
     * Runs only the tasks already due on the main looper, without moving the clock on; work that
     * the activities post runs only when this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheStoreSetupAndChangingTheStoreClearsItAndRestartsSetup() throws Exception {
        // The splash is set up and idled before the IDs are written, so these writes come after
        // anything it stores.
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        QuickLaunchDefaults.setBrandId("brand-7");
        QuickLaunchDefaults.setStoreId("store-42");
        ConsultationSecretPageActivity activity = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();
        idle();

        assertEquals("brand-7", ((TextView) activity.findViewById(R.id.consultationBrandID)).getText().toString());
        assertEquals("store-42", ((TextView) activity.findViewById(R.id.consultationStoreID)).getText().toString());
        View storeRow = activity.findViewById(R.id.changeStoreButton);
        assertEquals(activity.getString(R.string.consultation_change_store),
                ((TextView) storeRow.findViewById(R.id.bc_goto_left_text)).getText().toString());

        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops the launcher the start opened
        }
        storeRow.performClick();
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("", QuickLaunchDefaults.getStoreId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // Masks out the other flags, so this only requires the clear-task bit to be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void aBrandCodeTheServerKnowsActivatesItsBrand() throws Exception {
        // Spaces are expected to be stripped, inside the code too: " rose wood " becomes the brand
        // "rosewood" checked below.
        ConsultationSecretPageActivity activity = enterBrandCode(" rose wood ");
        for (int i = 0; i < 100 && !QuickLaunchDefaults.isConsultationMode(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("rosewood", QuickLaunchDefaults.getBrandId());
        assertTrue(QuickLaunchDefaults.isConsultationMode());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
    }

    /**
     * The camera of a brand activated here lists its categories; each opens its panel's items, and a lipstick colour
     * or a contour palette chosen is worn.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theCameraOfABrandActivatedHereListsItsCategoriesWhichOpenTheirPanelsAndWearTheirItems() throws Exception {
        enterBrandCode("rosewood");
        for (int i = 0; i < 100 && !QuickLaunchDefaults.isConsultationMode(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The camera is built only once the mode is on, so it starts as the camera of the
        // activated brand.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Start.settle(camera);
        RecyclerView categories = camera.findViewById(R.id.categoryRecyclerView);
        // A height above zero shows that the list was laid out on the 360 × 640 dp screen set by
        // @Config.
        assertTrue(categories.getHeight() > 0);
        assertTrue(categories.getAdapter().getItemCount() >= 10);
        // Each row is the category's label string, the id of its item list, the BeautyMode it
        // applies and the key that live() reads.
        Object[][] worn = {{R.string.beautifier_lip_stick, R.id.paletteRecyclerView, BeautyMode.LIP_STICK, "colors"},
                {R.string.beautifier_face_contour, R.id.cameraContourPaletteRecyclerView, BeautyMode.FACE_CONTOUR, "params"}};

        for (int i = 0; i < categories.getAdapter().getItemCount(); i++) {
            // A position has to be scrolled into view first; otherwise
            // findViewHolderForAdapterPosition gives null for it.
            categories.scrollToPosition(i);
            Start.settle(camera);
            // The first text found in the category's item is taken as its name.
            String name = Start.texts(categories.findViewHolderForAdapterPosition(i).itemView, new ArrayList<>()).get(0);
            categories.findViewHolderForAdapterPosition(i).itemView.performClick();
            Start.settle(camera);
            View panel = ((Fragment) camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer)).getView();
            // The category name is the assertion message, so a failure names the panel that was
            // empty or hidden.
            assertTrue(name, panel.isShown() && cells(panel) > 0);
            for (Object[] feature : worn) {
                // The categories show their labels in capitals, so the label string is upper-cased
                // before it is compared.
                if (name.equals(camera.getString((int) feature[0]).toUpperCase())) {
                    ViewGroup items = panel.findViewById((int) feature[1]);
                    // An AbsListView delivers item clicks through performItemClick, here for
                    // position 1 with id 0, and not through the child's own click; a RecyclerView
                    // child takes performClick directly.
                    if (items instanceof AbsListView) {
                        ((AbsListView) items).performItemClick(items.getChildAt(1), 1, 0);
                    } else {
                        items.getChildAt(1).performClick();
                    }
                    // Each round moves the looper clock on by 100 ms and sleeps 20 ms of real
                    // time. The loop stops once the clicked item is selected and the feature's
                    // setting is no longer null.
                    for (int wait = 0; wait < 100 && !(items.getChildAt(1).isSelected() && live((BeautyMode) feature[2], (String) feature[3]) != null); wait++) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                        Thread.sleep(20); // the item is worn on a worker thread
                    }
                    assertTrue(name, items.getChildAt(1).isSelected() && live((BeautyMode) feature[2], (String) feature[3]) != null);
                }
            }
        }
    }

    /** The cells shown in the panel's lists. */
    private static int cells(View view) {
        // A shown list counts all its children, and the recursion adds the cells of lists nested
        // inside it. A panel holding one shown RecyclerView with 6 children gives 6.
        int cells = (view instanceof AbsListView || view instanceof RecyclerView) && view.isShown() ? ((ViewGroup) view).getChildCount() : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            cells += cells(((ViewGroup) view).getChildAt(i));
        }
        return cells;
    }

    /** What the live makeup (the engine stand-in) holds for the feature. */
    private static Object live(BeautyMode mode, String key) {
        // A new ApplyEffectCtrl is built on each call, so the value is read again after each wait;
        // a null value means the feature is not yet worn.
        return new ApplyEffectCtrl().newBuilder(mode).load().build().getSettings().get(key);
    }

    @Test
    public void aBrandCodeTheServerDoesNotKnowIsRefusedAndTheBrandStays() throws Exception {
        ConsultationSecretPageActivity activity = enterBrandCode(" brand 9 ");
        // The refusal is expected as the latest dialog, with the page's
        // business_error_already_enabled message.
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.business_error_already_enabled),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The brand is still the brand-7 that enterBrandCode set before the code was entered.
        assertEquals("brand-7", QuickLaunchDefaults.getBrandId());
        assertFalse(QuickLaunchDefaults.isConsultationMode());
    }

    /** Opens the store setup page with brand-7 set, and enters the code as the new brand ID. */
    private static ConsultationSecretPageActivity enterBrandCode(String code) throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        QuickLaunchDefaults.setBrandId("brand-7");
        ConsultationSecretPageActivity activity = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();
        idle();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops what the start opened
        }

        // Idling after the click commits the dialog fragment, so the lookup by tag can find it.
        activity.findViewById(R.id.changeBrandIdButton).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HintInputTextDialog");
        Dialog input = dialog.getDialog();
        ((EditText) input.findViewById(R.id.inputEditText)).setText(code);
        input.findViewById(R.id.dialogButtonText1).performClick();
        // The loop ends early only when another dialog replaces the input as the latest one, such
        // as the error; otherwise it runs its full 5 s.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == input; i++) {
            Thread.sleep(50);
            idle();
        }
        return activity;
    }
}
