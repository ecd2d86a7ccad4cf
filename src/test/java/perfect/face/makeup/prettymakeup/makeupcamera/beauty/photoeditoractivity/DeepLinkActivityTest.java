package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import java.time.Duration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.RunningServer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

/** A link of the app ("ymk://action/haircam") opens the screen it names, with what it names, and the link screen closes. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    /**
     * The camera test downloads its product from this server.
     */
    @Rule public RunningServer server = new RunningServer();

    @After
    public void forgetWhatTheCameraWears() {
        // Clears what the camera wears, so one test's look or product does not carry into the
        // next.
        LiveMakeupData.clearCurrent();
    }

    @Test
    public void hairCamLinkOpensHairCamera() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Uri link = Uri.parse("ymk://action/haircam?SourceType=test");
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HairCameraActivity.class.getName(), next.getComponent().getClassName());
        // The link is passed on unchanged as the target's data.
        assertEquals(link, next.getData());
        // Not covered by the target here, the link screen closes on its own after 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCameraWearsTheLookAndTheProductThatALinkNames() {
        VideoConsultationUtility.getInstance().release(); // no video consultation left running by an earlier test
        open("ymk://action/trymakeupcamlooks/?Guid=look_evening");
        // The Guid query parameter becomes the camera's look.
        assertEquals("look_evening", MakeupCameraManager.getInstance().getLookGuid());

        // The product is downloaded from the content server, and its item is worn.
        open("ymk://action/makeupcam?SkuType=lipstick&SkuGuid=rosewood-velvet-lips&SkuItemGuid=rosewood-velvet-lips-ruby");
        // The SkuItemGuid parameter becomes the lipstick's "palette" setting.
        assertEquals("rosewood-velvet-lips-ruby",
                new ApplyEffectCtrl().newBuilder(BeautyMode.LIP_STICK).load().build().getSettings().get("palette"));
    }

    /** Another app opens the link, as on a device. */
    private static void open(String link) {
        // The class is set on the intent, so this link screen opens; follow then opens what it
        // started.
        Start.follow(Start.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), DeepLinkActivity.class)));
    }
}
