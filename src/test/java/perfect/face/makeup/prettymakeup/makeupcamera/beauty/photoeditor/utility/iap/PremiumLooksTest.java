package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;
import server.RunningServer;

/**
 * The camera's premium looks against the content server: the collections it lists (what the premium panel's pager
 * shows) and, with billing answering unpaid, the premium looks stay locked (left out of the lists).
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumLooksTest {
    @Rule
    public final RunningServer server = new RunningServer();

    @Test
    public void premiumListsTheServersCollectionsAndTheirLooksStayLocked() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The camera's open fetches the store's makeup tree, which sets up the table of the items' metadata.
        Robolectric.buildActivity(CameraActivity.class).setup();
        for (int i = 0; i < 200 && PreferenceHelper.getFloat("MAKEUP_TREE_VERSION", 0f) != TemplateUtils.VERSION; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        IapManager.getInstance().refresh().blockingAwait();
        List<String> shown = new ArrayList<>();
        for (IapCollectionHelper.CollectionPayload payload : IAPPromotionHelper.getPromotedItems()) {
            shown.add(payload.getPayload().collectionGUID + ":" + payload.getPayload().subItems.size());
        }
        assertEquals(List.of("collection-sunset:1", "collection-evening:2"), shown);

        assertFalse(IAPInfo.getInstance().isPurchased());
        IapConfig.IapConfigHolder.load().blockingAwait();
        assertEquals(Set.of("look-golden-hour", "look-velvet-berry"), IapConfig.IapConfigHolder.getConfig().excludedIds);
    }
}
