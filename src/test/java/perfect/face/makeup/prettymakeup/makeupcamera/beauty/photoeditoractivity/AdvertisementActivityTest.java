/*
 * Builds the advertisement screen under Robolectric and checks that its list holds one row per ad
 * placement, six in all, with the back-key ad string in the first row.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/** The build's wiring: a screen of the first commit comes up under Robolectric with its own layout and strings. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementActivityTest {
    @Test
    public void showsOneRowForEachAdPlacement() {
        AdvertisementActivity activity = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.list_ad_info);
        // The count is fixed at six rows; a change in the placements the screen lists changes this
        // number.
        assertEquals(6, list.getChildCount());
        assertTrue(Start.texts(list.getChildAt(0), new java.util.ArrayList<>())
                .contains(activity.getString(R.string.ad_back_key)));
    }
}
