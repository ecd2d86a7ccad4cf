package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.perfectcorp.model.Model;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * The user's skin diary: one record per skin analysis, with its scores and the photos taken.
 * Records are kept per account in SharedPreferences as JSON and cached in memory. The server
 * has no skin-diary service in this build, so a sync reads the local store and marks the
 * records that still wait for an upload.
 */
public final class SkinCareDaily {
    private static final String TAG = "SkinCareDaily";
    private static final String PREFS = "SKIN_CARE_DAILY";
    private static final String KEY_RECORDS = "RECORDS_";
    /**
     * 86,400,000 ms. Period bounds step in whole days of this length from a day start.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /** Score views by Score ordinal. */
    public static final int[] SCORE_VIEW_IDS = {
            R.id.skinScoreAll, R.id.skinScoreSpot, R.id.skinScoreWrinkle,
            R.id.skinScoreTexture, R.id.skinScoreDarkCircle, R.id.skinScoreAcne};

    /**
     * A hierarchy adapter is needed because Uri.parse returns a subclass of Uri, which a plain
     * type adapter would not match. A Uri is stored as its string form and parsed back.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, (JsonSerializer<Uri>) (src, type, context) -> new JsonPrimitive(src.toString()))
            .registerTypeHierarchyAdapter(Uri.class, (JsonDeserializer<Uri>) (json, type, context) -> Uri.parse(json.getAsString()))
            .create();

    /** Every record of the current account, by capture time. */
    private static final TreeMap<Date, SkinRecord> RECORDS = new TreeMap<>();
    /**
     * Derived per-period views of RECORDS. They are cleared whenever RECORDS changes and guarded
     * by the RECORDS lock.
     */
    private static final Map<Period, TreeMap<Date, SkinRecord>> CACHE = new java.util.EnumMap<>(Period.class);
    /**
     * Copy-on-write lists let listeners be added or removed while a notification is iterating them
     * on another thread.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<OnSkinRecordsUpdatedListener> UPDATE_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * The store key of the account now in RECORDS. Null forces the next prepare to read the store
     * again; guarded by the RECORDS lock.
     */
    private static String loadedAccount;
    private static final AccountManager.AccountInfoChangeListener ACCOUNT_LISTENER = userInfo -> {
        // Clearing under the same lock as prepare means a load in progress never mixes two
        // accounts' records.
        synchronized (RECORDS) {
            // Another account's diary is read anew on the next load.
            RECORDS.clear();
            CACHE.clear();
            loadedAccount = null;
        }
    };

    private SkinCareDaily() {
    }

    public enum Score {ALL, SPOT, WRINKLE, TEXTURE, DARK_CIRCLE, ACNE}

    /** The diary's period tabs, in their order (1D, 1W, 1M, 3M: the screen picks a tab's period by its index). */
    public enum Period {
        /**
         * Kept in ascending day count: periodFor returns the first period long enough, so
         * reordering changes its answer.
         */
        TITLE_1D(1), TITLE_1W(7), TITLE_1M(30), TITLE_3M(90);

        private final int dayCount;

        Period(int dayCount) {
            this.dayCount = dayCount;
        }

        public int getDayCount() {
            return dayCount;
        }
    }

    public static class DeviceInfo {
        public String manufacture;
        public String model;
    }

    public static class SkinRecord {
        /** The server's id once uploaded; null while the record is only local. */
        public String uid;
        public Date date;
        public Date time;
        public Uri originalUrl;
        public Uri avatarUrl;
        public int totalScore;
        public int spot;
        public int wrinkle;
        public int texture;
        public int darkCircle;
        public int skinAge;
        public DeviceInfo deviceInfo;
        /**
         * Deleted records stay in the store and in memory. getRecords skips them and normalize
         * drops them from a given map.
         */
        public boolean isDeleted;
    }

    /** A recommended product as the product query returns it; shown through {@link perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.Product}. */
    public static class Product extends Model {
        String productId;
        String routineId;
        String productName;
        String brandImageUrl;
        String imageUrl;
        String detailUrl;
        String findStoreUrl;
        String postUrl;
        String brandId;
        boolean isSoldOut;
        boolean isBuyable;
    }

    public interface Listener {
        void onSkinRecordsLoaded(Period key, TreeMap<Date, SkinRecord> cached);
    }

    public interface OnSkinRecordsUpdatedListener {
        void onSkinRecordsUpdated(Period period, TreeMap<Date, SkinRecord> records);
    }

    /** A score row: its value, a progress bar and a selected state. */
    public static class ScoreViewHolder {
        protected final View scoreView;
        protected final ProgressBar progressBar;
        private final TextView valueView;

        public ScoreViewHolder(View root) {
            scoreView = root;
            // A null root is allowed; every setter below then does nothing.
            progressBar = root != null ? (ProgressBar) root.findViewById(R.id.progressBar) : null;
            valueView = root != null ? (TextView) root.findViewById(R.id.score_value) : null;
        }

        public View getView() {
            return scoreView;
        }

        public void setScore(int score, boolean animated) {
            if (valueView != null) {
                // A negative score shows "-" and leaves the bar at 0.
                valueView.setText(score >= 0 ? String.valueOf(score) : "-");
            }
            updateProgress(score, animated);
        }

        public void updateProgress(int score, boolean animated) {
            if (progressBar != null) {
                progressBar.setProgress(Math.max(0, score));
            }
        }

        public void setActive(boolean active) {
            if (scoreView != null) {
                scoreView.setEnabled(active);
            }
        }

        public void setSelected(boolean selected, boolean animated) {
            if (scoreView != null) {
                scoreView.setSelected(selected);
            }
        }
    }

    // ---- listeners ----

    public static void addAccountInfoChangeListener() {
        // Registering twice adds ACCOUNT_LISTENER twice only if AccountManager allows duplicates;
        // the listener itself is safe to run more than once.
        AccountManager.addAccountInfoChangeListener(ACCOUNT_LISTENER);
    }

    public static void addListener(Listener l) {
        // Adding the same listener again is ignored, so it is never told twice.
        if (!LISTENERS.contains(l)) LISTENERS.add(l);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    public static void addListener(OnSkinRecordsUpdatedListener l) {
        if (!UPDATE_LISTENERS.contains(l)) UPDATE_LISTENERS.add(l);
    }

    public static void removeListener(OnSkinRecordsUpdatedListener l) {
        UPDATE_LISTENERS.remove(l);
    }

    // ---- store ----

    private static SharedPreferences prefs() {
        return Globals.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String accountKey() {
        String id = AccountManager.getAccountId();
        // The key is "RECORDS_" plus the account id, for example "RECORDS_abc". With no id,
        // signed-out records go under "RECORDS_guest".
        return KEY_RECORDS + (TextUtils.isEmpty(id) ? "guest" : id);
    }

    /** Reads the current account's records into memory, once per account. */
    public static void prepare() {
        String key = accountKey();
        synchronized (RECORDS) {
            // Returns at once for the account already loaded, so the store is read once per
            // account until an account change or retrieveRecord clears the key.
            if (key.equals(loadedAccount)) return;
            RECORDS.clear();
            CACHE.clear();
            // No stored JSON leaves the diary empty.
            String json = prefs().getString(key, null);
            if (json != null) {
                try {
                    List<SkinRecord> list = GSON.fromJson(json, new TypeToken<List<SkinRecord>>() {
                    }.getType());
                    if (list != null) {
                        for (SkinRecord r : list) {
                            // Null entries and records without a date are dropped. Two records
                            // with the same date keep the later one in the list.
                            if (r != null && r.date != null) RECORDS.put(r.date, r);
                        }
                    }
                } catch (JsonParseException e) {
                    Log.e(TAG, "prepare: unreadable records", e);
                }
            }
            // Set even after a parse failure, so the store is not read again on every call.
            loadedAccount = key;
        }
    }

    /** Puts a record into memory, replacing the one of the same time. */
    public static void putRecord(SkinRecord record) {
        // Loading first matters: a later prepare for an unloaded account would clear RECORDS and
        // lose this record.
        prepare();
        synchronized (RECORDS) {
            RECORDS.put(record.date, record);
            // The period views are built from RECORDS, so any change invalidates them all.
            CACHE.clear();
        }
    }

    /** Writes the records in memory to the store. */
    public static void saveRecords() {
        // Loading first keeps a save before any load from writing an empty list over the stored
        // records.
        prepare();
        String json;
        synchronized (RECORDS) {
            // The JSON is built under the lock; the write happens outside it. apply() commits to
            // disk in the background.
            json = GSON.toJson(new ArrayList<>(RECORDS.values()));
        }
        prefs().edit().putString(accountKey(), json).apply();
    }

    public static void saveRecord(SkinRecord record) {
        putRecord(record);
        saveRecords();
        // Only the 1D and 1W views are refreshed and announced here.
        notifyUpdated(Period.TITLE_1D);
        notifyUpdated(Period.TITLE_1W);
    }

    /** The records of a period: every capture for one day, else the latest capture of each day. */
    public static TreeMap<Date, SkinRecord> getRecords(Period period) {
        prepare();
        synchronized (RECORDS) {
            TreeMap<Date, SkinRecord> out = new TreeMap<>();
            for (SkinRecord r : RECORDS.values()) {
                // Deleted records never reach a period view.
                if (r.isDeleted) continue;
                if (period == Period.TITLE_1D) {
                    out.put(r.date, r);
                } else {
                    // In longer periods the key is the day's start, not the capture time. For
                    // captures at 09:00 and 18:00 on one day, one entry at 00:00 holds the 18:00
                    // record.
                    Date day = startOfDay(r.date);
                    SkinRecord prev = out.get(day);
                    if (prev == null || prev.date.before(r.date)) out.put(day, r);
                }
            }
            // The cache keeps this map. Callers get a copy, so their changes cannot reach the
            // cache.
            CACHE.put(period, out);
            return new TreeMap<>(out);
        }
    }

    /**
     * Gives the view last built by getRecords for the period without touching the store. It is
     * empty until one is built or after any change.
     */
    public static TreeMap<Date, SkinRecord> getCachedRecords(Period period) {
        synchronized (RECORDS) {
            TreeMap<Date, SkinRecord> cached = CACHE.get(period);
            // A copy, for the same reason as in getRecords.
            return cached != null ? new TreeMap<>(cached) : new TreeMap<Date, SkinRecord>();
        }
    }

    /**
     * The store read and grouping run on the io scheduler; the result is delivered on the main
     * thread.
     */
    public static Single<TreeMap<Date, SkinRecord>> queryRecords(Period period) {
        return Single.fromCallable(() -> getRecords(period))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Single<TreeMap<Date, SkinRecord>> loadRecords(Period period) {
        return queryRecords(period);
    }

    /** Loads a period off the main thread and tells the listeners; with notifyUpdate, the update listeners too. */
    public static void loadRecords(Period period, boolean notifyUpdate) {
        // The subscription is not kept, so it cannot be cancelled. An error is only logged and no
        // listener is told.
        queryRecords(period).subscribe(records -> {
            for (Listener l : LISTENERS) l.onSkinRecordsLoaded(period, records);
            if (notifyUpdate) {
                for (OnSkinRecordsUpdatedListener l : UPDATE_LISTENERS) l.onSkinRecordsUpdated(period, records);
            }
        }, e -> Log.e(TAG, "loadRecords", e));
    }

    /**
     * The records are built on the calling thread; only the listener calls are posted to the main
     * looper.
     */
    private static void notifyUpdated(Period period) {
        TreeMap<Date, SkinRecord> records = getRecords(period);
        new android.os.Handler(Globals.getInstance().getMainLooper()).post(() -> {
            for (OnSkinRecordsUpdatedListener l : UPDATE_LISTENERS) l.onSkinRecordsUpdated(period, records);
        });
    }

    /**
     * The server keeps no skin diary in this build: a sync reloads the local records and tells
     * the listeners; records without a server id stay pending.
     */
    public static void syncRecords(Period period, boolean notifyUpdate) {
        Log.w(TAG, "syncRecords: skin diary server sync unavailable; local records used");
        // With no server, a sync is a local reload. notifyUpdate decides whether the update
        // listeners hear of it too.
        loadRecords(period, notifyUpdate);
    }

    public static void syncPendingRecords() {
        // Pending records only produce a warning; nothing is uploaded or marked.
        if (needsSync()) {
            Log.w(TAG, "syncPendingRecords: skin diary server sync unavailable; records stay pending");
        }
    }

    /** Whether local records wait for an upload or a removal on the server. */
    public static boolean needsSync() {
        prepare();
        synchronized (RECORDS) {
            for (SkinRecord r : RECORDS.values()) {
                // Any record without a server id counts, deleted ones included.
                if (TextUtils.isEmpty(r.uid)) return true;
            }
        }
        return false;
    }

    /** Re-reads a record from the store and tells the listeners. */
    public static void retrieveRecord(SkinRecord record) {
        // A null record or a record without a date does nothing. Otherwise the record itself is
        // not read; the whole diary is reloaded.
        if (record == null || record.date == null) return;
        Log.w(TAG, "retrieveRecord: skin diary server unavailable; reading the local store");
        synchronized (RECORDS) {
            // Clearing the key forces prepare to read the store again instead of using memory.
            loadedAccount = null;
        }
        prepare();
        notifyUpdated(Period.TITLE_1D);
    }

    // ---- periods ----

    /**
     * The records of the period that ends on {@code end}; with fillEmpty, days without a record
     * (not for one day) hold a null placeholder. A period with no record stays empty (the screens
     * then draw their own empty chart).
     */
    public static TreeMap<Date, SkinRecord> buildPeriodRecords(Date end, TreeMap<Date, SkinRecord> records, Period period, boolean fillEmpty) {
        return periodRecords(end, records, period, fillEmpty);
    }

    static <T> TreeMap<Date, T> periodRecords(Date end, TreeMap<Date, T> records, Period period, boolean fillEmpty) {
        TreeMap<Date, T> out = new TreeMap<>();
        // Null records give an empty map, not an exception.
        if (records == null) return out;
        Date endDay = startOfDay(end);
        // The range runs from the start of the first day up to the start of the day after end. For
        // a 1W period ending on the 10th, it covers the 4th 00:00 up to the 11th 00:00.
        Date from = new Date(endDay.getTime() - (period.getDayCount() - 1) * DAY_MS);
        Date to = new Date(endDay.getTime() + DAY_MS);
        out.putAll(records.subMap(from, true, to, false));
        // Placeholders are never added to the 1D view, and never to an empty period, so "no data"
        // stays distinguishable.
        if (fillEmpty && period != Period.TITLE_1D && !out.isEmpty()) {
            Calendar c = Calendar.getInstance();
            c.setTime(from);
            // Walks dayCount days from the first day; Calendar carries month and year ends.
            for (int i = 0; i < period.getDayCount(); i++) {
                Date day = c.getTime();
                // A day with any record in it keeps its records. An empty day gets a null value
                // under its day start, which TreeMap accepts.
                if (out.subMap(day, true, new Date(day.getTime() + DAY_MS), false).isEmpty()) out.put(day, null);
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return out;
    }

    /** The shortest period, from today back, that holds the record's day. */
    public static Period periodFor(SkinRecord record) {
        return periodFor(record.date);
    }

    static Period periodFor(Date date) {
        // The number of whole days between the record's day start and today's. Today gives 0 (1D),
        // yesterday 1 (1W), 29 days back 1M, 30 days back 3M.
        long days = (startOfDay(new Date()).getTime() - startOfDay(date).getTime()) / DAY_MS;
        for (Period p : Period.values()) {
            if (days < p.getDayCount()) return p;
        }
        // Anything 90 or more days back also falls to the longest period.
        return Period.TITLE_3M;
    }

    /** Drops removed records and keeps the scores within 0..100. */
    public static void normalize(TreeMap<Date, SkinRecord> records) {
        if (records == null) return;
        List<Date> removed = new ArrayList<>();
        for (Map.Entry<Date, SkinRecord> e : records.entrySet()) {
            SkinRecord r = e.getValue();
            // Null placeholders from periodRecords are left in place.
            if (r == null) continue;
            if (r.isDeleted) {
                removed.add(e.getKey());
                continue;
            }
            // skinAge is left as it is; only the five scores are clamped.
            r.totalScore = clamp(r.totalScore);
            r.spot = clamp(r.spot);
            r.wrinkle = clamp(r.wrinkle);
            r.texture = clamp(r.texture);
            r.darkCircle = clamp(r.darkCircle);
        }
        // Removal happens after the loop, because removing during entrySet iteration would throw
        // ConcurrentModificationException.
        for (Date d : removed) records.remove(d);
    }

    private static int clamp(int v) {
        // For example, -5 gives 0, 130 gives 100, and 57 stays 57.
        return Math.max(0, Math.min(100, v));
    }

    static Date startOfDay(Date d) {
        // Uses the default time zone, so day boundaries follow the device's zone.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    // ---- files ----

    public static String getRecordName(Date date) {
        // Locale.US keeps the digits ASCII. Names sort by capture time, and milliseconds keep two
        // captures within one second apart.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(date);
    }

    static String getFolder() {
        // All record photos live in a "skincare" folder under the app's private files directory.
        return new File(Globals.getInstance().getFilesDir(), "skincare").getAbsolutePath();
    }

    public static String getOriginalPath(String recordName) {
        return getFolder() + File.separator + recordName + ".jpg";
    }

    public static String getAvatarPath(String recordName) {
        // The same record name gives both files: the photo is "<name>.jpg" and the avatar
        // "<name>_avatar.jpg".
        return getFolder() + File.separator + recordName + "_avatar.jpg";
    }

    /** A square crop around the face, grown by half its size on each side and kept within the image. */
    public static Bitmap createAvatar(Bitmap image, FaceRect faceRect) {
        Rect face = new Rect(faceRect.getLeft(), faceRect.getTop(), faceRect.getRight(), faceRect.getBottom());
        // Twice the face's larger side, capped by the image's smaller side. A 100x80 face gives
        // 200; a 500-wide face in an 800x600 image gives 1000, capped to 600.
        int size = Math.max(face.width(), face.height()) * 2;
        size = Math.min(size, Math.min(image.getWidth(), image.getHeight()));
        // Centred on the face, then shifted to stay inside. Face centre (300, 200) with size 200
        // gives left 200, top 100; a centre near the right edge moves left to width - size.
        int left = Math.max(0, Math.min(face.centerX() - size / 2, image.getWidth() - size));
        int top = Math.max(0, Math.min(face.centerY() - size / 2, image.getHeight() - size));
        // The crop is always square and within the image. faceRect must have a positive size: a
        // size of 0 makes createBitmap throw.
        return Bitmap.createBitmap(image, left, top, size, size);
    }
}
