package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

/**
 * Network answers kept for a while (per cache and key), so that screens show them again without
 * asking the server until they are older than the cache's period.
 */
public enum PeriodicCacheUtils {
    AD_UNIT_LIST(TimeUnit.HOURS.toMillis(1)),
    AD_UNIT_CONTENT(TimeUnit.HOURS.toMillis(1)),
    NATIVE_AD(TimeUnit.HOURS.toMillis(1)),
    YCS_TILE(TimeUnit.HOURS.toMillis(6)),
    YMK_LAUNCHER_LIVE_BANNER(TimeUnit.MINUTES.toMillis(30)),
    INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE(TimeUnit.DAYS.toMillis(1)),
    INPLACE_MAKEUP_COLLECTION(TimeUnit.DAYS.toMillis(1)),
    INPLACE_MAKEUP_COLLECTION_METADATA(TimeUnit.DAYS.toMillis(1)),
    TOP_N_MAKEUP_COLLECTION(TimeUnit.DAYS.toMillis(1)),
    TOP_N_MAKEUP_COLLECTION_METADATA(TimeUnit.DAYS.toMillis(1)),
    BC_POST(TimeUnit.HOURS.toMillis(1));

    private static final String TIME_SUFFIX = "#time";

    private final long periodMillis;

    PeriodicCacheUtils(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    private SharedPreferences preferences() {
        // One preferences file per constant, so clearCache on one cache leaves the others alone.
        return Globals.getContext().getSharedPreferences("PeriodicCache_" + name(), Context.MODE_PRIVATE);
    }

    /** The kept answer of the key, or null when none is kept or it is older than the period. */
    public String get(String key) {
        final SharedPreferences prefs = preferences();
        // A key with no stored time reads as 0, so a key never put counts as older than any
        // period.
        final long time = prefs.getLong(key + TIME_SUFFIX, 0L);
        // An age exactly equal to the period still counts as fresh; only an older answer is
        // dropped. A clock set back gives a negative age, which keeps the answer.
        if (System.currentTimeMillis() - time > periodMillis) {
            return null;
        }
        return prefs.getString(key, null);
    }

    /** Keeps the answer of the key from now on. */
    public void put(String key, String value) {
        // The text and its time go in one edit, so they are written together.
        preferences().edit()
                .putString(key, value)
                .putLong(key + TIME_SUFFIX, System.currentTimeMillis())
                .apply();
    }

    /** Drops every answer of this cache. */
    public void clearCache() {
        preferences().edit().clear().apply();
    }
}
