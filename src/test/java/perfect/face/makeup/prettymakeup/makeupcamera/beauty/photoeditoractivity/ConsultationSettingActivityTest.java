/*
 * Walks the country row of the consultation settings screen from start to end. With no country
 * stored yet, the row shows the first entry of the list. The test then opens the country picker,
 * clicks the France entry, confirms the dialog and checks that the stored code becomes FR. It ends
 * by waiting until SkuManager2 no longer reports SKU downloads as blocked, so the shared singleton
 * is not left blocked for later tests.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

@RunWith(RobolectricTestRunner.class)
public class ConsultationSettingActivityTest {
    @Test
    public void activatesAFirstCountryThenStoresTheOneTheUserPicks() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ConsultationSettingActivity activity = Robolectric.buildActivity(ConsultationSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // No country was picked yet: the screen activates the first of the list and shows it on the country row.
        View row = activity.findViewById(R.id.btn_change_country);
        assertEquals(activity.getString(R.string.setting_countries),
                ((TextView) row.findViewById(R.id.bc_goto_left_text)).getText().toString());
        // AD and Andorra are expected as the first entry, so this check depends on the order of
        // the country list.
        assertEquals("AD", CommonParams.getCountryCode());
        assertEquals("Andorra", ((TextView) row.findViewById(R.id.bc_goto_right_text)).getText().toString());

        row.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsultationCountryActivity.class.getName(), next.getComponent().getClassName());
        ConsultationCountryActivity picker = Robolectric.buildActivity(ConsultationCountryActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(android.R.id.list);
        // Scans every row instead of using a fixed position, so the click lands on France wherever
        // it sits; performItemClick gets the index as both the position and the id.
        for (int i = 0; i < list.getCount(); i++) {
            if ("France".equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // button1 is the dialog's positive button, and the stored code is checked after this
        // click.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("FR", CommonParams.getCountryCode());
        // The change clears the caches on a worker thread and blocks SKU downloads till it ends (else they stay blocked for later tests).
        CameraActivityTest.waitFor(() -> !(Boolean) ReflectionHelpers.callInstanceMethod(SkuManager2.getInstance(), "isSkuDownloadBlocked"));
    }
}
