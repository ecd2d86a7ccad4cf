package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.text.TextUtils;

import com.pf.common.utility.Log;
import com.pf.common.utility.TagLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * A cached server answer kept in the preferences: its text and the time it was last refreshed. A
 * slot expires when its refresh interval has passed since then, or was never refreshed.
 */
public enum CacheSlot {
    /**
     * Intervals are in milliseconds. Launcher banners expire after six hours and the rest after
     * one day.
     */
    LAUNCHER_BANNER(TimeUnit.HOURS.toMillis(6)),
    NEXT_LAUNCHER_BANNER(TimeUnit.HOURS.toMillis(6)),
    CONSULTATION_LAUNCHER_BANNER(TimeUnit.HOURS.toMillis(6)),
    ALT_LAUNCHER_BANNER(TimeUnit.HOURS.toMillis(6)),
    LIVE_LAUNCHER_BANNER(TimeUnit.HOURS.toMillis(6)),
    SHOP_LOOK(TimeUnit.DAYS.toMillis(1)),
    POST_IDS(TimeUnit.DAYS.toMillis(1)),
    PRODUCT_PREVIEW(TimeUnit.DAYS.toMillis(1)),
    SKU_STATUS(TimeUnit.DAYS.toMillis(1)),
    TOP_N_COLLECTION(TimeUnit.DAYS.toMillis(1)),
    TOP_N_COLLECTION_METADATA(TimeUnit.DAYS.toMillis(1));

    /**
     * Both keys of a slot come from the constant's name, e.g. SHOP_LOOK_VALUE and SHOP_LOOK_TIME.
     * Renaming a constant leaves its stored value and time behind.
     */
    private static final TagLogger prefs = new TagLogger("YMK_CACHE_SLOT");

    private final long refreshInterval;

    CacheSlot(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    private String valueKey() {
        return name() + "_VALUE";
    }

    private String timeKey() {
        return name() + "_TIME";
    }

    /** The cached text, or null when there is none. */
    public String getValue() {
        return prefs.getString(valueKey(), null);
    }

    /** Stores the text of the value (a JSON object or array, or a string). */
    public void put(Object value) {
        // null removes the key rather than storing the text "null", so getValue answers null
        // afterwards.
        if (value == null) {
            prefs.remove(valueKey());
        } else {
            prefs.putString(valueKey(), value.toString());
        }
    }

    /** The cached value as a JSON object, or null when there is none or it is not one. */
    public JSONObject readJson() {
        final String value = getValue();
        // An empty string counts as no value and is not parsed.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            Log.w("CacheSlot", name() + " is not a JSON object");
            return null;
        }
    }

    /** The cached value as a JSON array, or null when there is none or it is not one. */
    public JSONArray getJsonArray() {
        final String value = getValue();
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONArray(value);
        } catch (JSONException e) {
            Log.w("CacheSlot", name() + " is not a JSON array");
            return null;
        }
    }

    /** Marks the slot refreshed now. */
    public void updateTimestamp() {
        // put does not touch the time, so a caller that stores a value must call this as well, or
        // the slot still reads as expired.
        prefs.putLong(timeKey(), System.currentTimeMillis());
    }

    /** True when the slot was never refreshed, or its refresh interval has passed. */
    public boolean isExpired() {
        final long time = prefs.getLong(timeKey(), 0);
        final long now = System.currentTimeMillis();
        // A time of 0 means never refreshed. A time later than now (the clock was set back) also
        // counts as expired, so the slot cannot stay fresh for longer than its interval. With six
        // hours, a slot refreshed at t is fresh through exactly t + 6 h and expired just after.
        return time <= 0 || now < time || now - time > refreshInterval;
    }

    /** True when the slot holds nothing. */
    public boolean isInvalid() {
        // This is independent of isExpired: a slot can be expired and still hold a value, or be
        // fresh and empty.
        return TextUtils.isEmpty(getValue());
    }

    /** Drops the value and its refresh time. */
    public void clear() {
        prefs.remove(valueKey());
        prefs.remove(timeKey());
    }
}
