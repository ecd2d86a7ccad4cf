package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings of the video consultation, in their own SharedPreferences file.
 */
public final class PreferenceHelper2 {

    private static final String PREFERENCE_NAME = "PreferenceHelper2";
    private static final PreferenceHelper2 INSTANCE = new PreferenceHelper2();

    private PreferenceHelper2() {
    }

    public static PreferenceHelper2 getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The looks saved during each consultation session, keyed by the session id, oldest first.
     */
    public static final class LookHistoryStore {
        private static final String PREFIX = "LOOK_HISTORY_";

        private LookHistoryStore() {
        }

        public static synchronized List<String> getLookIds(long sessionId) {
            String ids = prefs().getString(PREFIX + sessionId, "");
            // Stored ','-joined, so a look id must not contain ','. Each call returns a new
            // mutable list, empty when nothing is stored.
            return TextUtils.isEmpty(ids) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(ids.split(",")));
        }

        /** Adds the look as the latest of the session; an earlier entry of the same look is dropped. */
        public static synchronized void put(long sessionId, String lookId) {
            List<String> ids = getLookIds(sessionId);
            // Removing first keeps each id once and moves a repeated look to the end.
            ids.remove(lookId);
            ids.add(lookId);
            save(sessionId, ids);
        }

        public static synchronized void removeLookId(long sessionId, String lookId) {
            List<String> ids = getLookIds(sessionId);
            // Nothing is written when the look was not in the history.
            if (ids.remove(lookId)) {
                save(sessionId, ids);
            }
        }

        /**
         * Not synchronized itself; it is only called from the synchronized methods, under the
         * class lock.
         */
        private static void save(long sessionId, List<String> ids) {
            // An empty history drops the key instead of storing "", and reads back as an empty
            // list.
            if (ids.isEmpty()) {
                prefs().edit().remove(PREFIX + sessionId).apply();
            } else {
                prefs().edit().putString(PREFIX + sessionId, TextUtils.join(",", ids)).apply();
            }
        }
    }
}
