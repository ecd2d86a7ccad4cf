/*
 * Each test first opens settings after the splash screen and taps its Country row. It checks that
 * the started intent targets CountryPickerActivity and builds the picker from that same intent.
 * The picker's list must hold over 200 rows before any search. pick searches by a name's first
 * three letters and taps the first matching row, which shows a dialog. The tests press its
 * positive button (button1) to confirm or its negative one (button2) to cancel, and check
 * CommonParams' country code.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

/** Settings -> Country: the list of countries, and a pick that the user confirms or cancels. */
@RunWith(RobolectricTestRunner.class)
public class CountryPickerActivityTest {
    private CountryPickerActivity picker;
    private ListView list;
    /**
     * The controller, not only the activity, is kept so the test can pause and resume settings as
     * when returning to it.
     */
    private ActivityController<SettingActivity> settings;

    @Before
    public void openThePickerFromSettings() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        settings = Robolectric.buildActivity(SettingActivity.class).setup();
        settings.get().findViewById(R.id.settingCountry).performClick();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(CountryPickerActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent settings started, so the picker gets whatever settings put in it.
        picker = Robolectric.buildActivity(CountryPickerActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = picker.findViewById(android.R.id.list);
        // More than 200 rows means the full, unfiltered country list came up.
        assertTrue(list.getCount() > 200);
    }

    @Test
    public void aConfirmedCountryIsSet() {
        pick("Japan");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("JP", CommonParams.getCountryCode());
        settings.pause().resume(); // back in Settings, the Country row names it
        assertEquals("Japan", ((TextView) settings.get().findViewById(R.id.settingCountryName)).getText().toString());
    }

    @Test
    public void aCancelledPickKeepsTheCountry() {
        // Read before the pick, since the cancel must leave whatever code was set, not a fixed
        // one.
        String before = CommonParams.getCountryCode();
        pick("Kenya");
        // button2 is the dialog's negative button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, CommonParams.getCountryCode());
        // After a cancel the picker stays open, unlike after a confirmed pick.
        assertFalse(picker.isFinishing());
    }

    /** Finds the country through the search bar and taps its row. */
    private void pick(String name) {
        ((EditText) picker.findViewById(android.R.id.input)).setText(name.substring(0, 3));
        // Runs what the text change posted to the main looper, so the list shows the search result
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Under the current country (the list's head), the rows that match.
        int row = list.getHeaderViewsCount();
        // The three letters must put the named country first: "Jap" gives Japan, "Ken" gives
        // Kenya.
        assertEquals(name, list.getItemAtPosition(row).toString());
        // Position and id are both the row index; no row view is passed.
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
