/*
 * Starts the splash screen and drains the main looper, then opens the web viewer with
 * "RedirectUrl" and "Title" extras. It checks that the WebView's last loaded address and the title
 * text match those extras.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/** The app's web page opens the "RedirectUrl" it is given, under its "Title". */
@RunWith(RobolectricTestRunner.class)
public class WebViewerExActivityTest {
    @Test
    public void opensTheGivenUrlUnderItsTitle() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Running the queued main-looper tasks lets whatever the splash screen posted finish
        // before the viewer is created.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewerExActivity.class)
                .putExtra("RedirectUrl", "http://127.0.0.1/page.html").putExtra("Title", "Offers");
        WebViewerExActivity activity = Robolectric.buildActivity(WebViewerExActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = activity.findViewById(R.id.web_view);
        // getLastLoadedUrl holds the address of the shadow's most recent loadUrl call, so any
        // later load would replace the one checked here.
        assertEquals("http://127.0.0.1/page.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Offers", ((TextView) activity.findViewById(R.id.webViewerTitle)).getText().toString());
    }
}
