/*
 * Checks that the playback screen, started with only its own intent, takes the film from the
 * shared status key, starts a view intent on the film's video address and then finishes itself.
 * The film is built from JSON by Gson, so the keys in the string must match the field names
 * YmkFilm is read with.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.google.gson.Gson;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.YmkFilm;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;

/** A tapped video film: the film list puts the film in the status key and the playback screen hands its link to a player. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackActivityTest {
    @Test
    public void theFilmsVideoLinkIsOpenedInAPlayer() {
        YmkFilm film = new Gson().fromJson("{\"filmId\":7,\"source\":\"Youtube\",\"videoURL\":\"https://video.example/watch?v=abc\"}", YmkFilm.class);
        // The key must be set before the activity is built, because setup() runs onCreate and the
        // rest of the start lifecycle at once.
        StatusManager.getCurrent().setKey(film);
        VideoPlaybackActivity playback = Robolectric.buildActivity(VideoPlaybackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class)).setup().get();
        // The shadow records the intent passed to startActivity instead of launching anything.
        Intent player = shadowOf(playback).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("https://video.example/watch?v=abc", player.getDataString());
        assertTrue(playback.isFinishing());
        StatusManager.resetKey();
    }
}
