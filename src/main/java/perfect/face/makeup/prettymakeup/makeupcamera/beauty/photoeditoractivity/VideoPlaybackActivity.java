package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.YmkFilm;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;

/**
 * Plays the beauty tip film that the film list put in the shared status (StatusManager's key): the
 * video is handed to the app that plays its address (the video site's app or the browser).
 */
public class VideoPlaybackActivity extends Activity {
    private static final String TAG = "VideoPlaybackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Object key = StatusManager.getKey();
        // The key is shared status set elsewhere; anything but a film with a video address is
        // ignored and the screen just closes.
        if (key instanceof YmkFilm && ((YmkFilm) key).getVideoUrl() != null) {
            final String url = ((YmkFilm) key).getVideoUrl().toString();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // Without an app for the address only a log is written; the screen still closes
                // below.
                Log.e(TAG, "no app plays " + url, e);
            }
        }
        finish();
    }
}
