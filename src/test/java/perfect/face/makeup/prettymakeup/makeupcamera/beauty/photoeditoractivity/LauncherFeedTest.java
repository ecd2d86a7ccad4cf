package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import java.util.Set;
import java.util.TreeSet;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import server.RunningServer;

/** The launcher against the content server: its banners and tile are the server's, and the init call answers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherFeedTest {
    @Rule
    public final RunningServer server = new RunningServer();

    /** The banners of the launcher's banner pager, by id. */
    private static Set<String> bannerIds(AppCompatActivity launcher) {
        Set<String> ids = new TreeSet<>();
        for (Fragment page : launcher.getSupportFragmentManager().getFragments()) {
            for (Fragment banner : page.getChildFragmentManager().getFragments()) {
                if (banner != null && banner.getArguments() != null) {
                    ids.add(banner.getArguments().getString("BannerFragment_ARG_BANNER_ID"));
                }
            }
        }
        return ids;
    }

    /**
     * Up to 200 rounds of 50 ms sleep and 50 ms of looper time, about 10 s. This never asserts, so
     * the caller checks the outcome itself.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    @Test
    public void theBannersAndTheTileAreTheServersAndTheInitAnswers() throws Exception {
        // The first start fetches the banners and keeps them; the launcher shows them from then on.
        Start.launch("");
        // The first launch only fills the banner cache. The second launch, below, is the one that
        // shows the banners.
        await(() -> !TextUtils.isEmpty(CacheSlot.LAUNCHER_BANNER.getValue()));
        AppCompatActivity launcher = (AppCompatActivity) Start.launch("");
        ImageView tile = launcher.findViewById(R.id.launcher_banner_tile);
        // The tile's image loads separately from the banners, so both are awaited.
        await(() -> bannerIds(launcher).contains("banner-natural-looks") && tile.getDrawable() != null);
        // The ended banner of the same ad unit is not listed.
        assertEquals(Set.of("banner-costume-looks", "banner-natural-looks"), bannerIds(launcher));
        assertNotNull(tile.getDrawable());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcher_dfp_parent).getVisibility());

        // get() blocks until the init call answers.
        JSONObject init = new JSONObject(YMKNetworkAPI.initServer().get());
        assertEquals("US", init.getString("countryCode"));
        // The store's newest item (2024-05-02) is the version of the extras that the new badges follow.
        assertEquals(1714608000000L, init.getJSONObject("newBadge").getLong("extra"));
    }
}
