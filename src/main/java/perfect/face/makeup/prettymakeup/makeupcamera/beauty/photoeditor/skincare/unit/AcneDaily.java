/*
 * Keeps the acne records of the signed-in account in memory, in a map sorted by check date, read
 * lazily from a SharedPreferences JSON list stored under SkinCareDaily.accountKey(). Every reader
 * and writer calls prepare() first, so a change of account drops the old records and reads the new
 * account's list. A write puts into the map, clears the per-period cache and, through save(),
 * writes the whole list back. getRecords() builds the view of one period and caches it for
 * getCachedRecords(). queryRecords() runs getRecords() on the io scheduler and delivers on the
 * main thread, where loadRecords() and notifyUpdated() hand the result to the listeners. The
 * server methods only log, and the sync falls back to the local records.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily.Period;

/**
 * The user's acne diary: one record per acne check (front, left and right shots), kept per
 * account in SharedPreferences as JSON, like {@link SkinCareDaily}. The server keeps no acne
 * diary in this build: syncs and removals on the server are reported unavailable.
 */
public final class AcneDaily {
    private static final String TAG = "AcneDaily";
    private static final String PREFS = "ACNE_DAILY";

    /**
     * Keyed by record date, so a record whose date equals another's replaces it. The map is also
     * the lock that guards CACHE and loadedAccount.
     */
    private static final TreeMap<Date, AcneRecord> RECORDS = new TreeMap<>();
    /**
     * Copy-on-write lists let the main thread walk the listeners while others add or remove them.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<OnAcneRecordsUpdatedListener> UPDATE_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * The last result of getRecords() for each period. Any change to the records clears all of it.
     */
    private static final java.util.Map<Period, TreeMap<Date, AcneRecord>> CACHE = new java.util.EnumMap<>(Period.class);
    /**
     * The account key whose records are in RECORDS; null means none are loaded, so the next
     * prepare() reads the store.
     */
    private static String loadedAccount;

    private AcneDaily() {
    }

    /** The rows of an acne result, by ordinal: the overall grade, then the counts. */
    public enum Score {GEA, PIMPLE, BLACKHEAD, PIGMENTEDMARK}

    public static class DeviceInfo {
        public String manufacture;
        public String model;
    }

    public static class AcneRecord {
        public String uid;
        public Date date;
        public Date time;
        public DeviceInfo deviceInfo;
        public boolean doctor;
        public boolean tight;
        public int geaGrade;
        public int frontFacePimple;
        public int frontFaceBlackhead;
        public int frontFacePigmentedMark;
        public int leftFacePimple;
        public int leftFaceBlackhead;
        public int leftFacePigmentedMark;
        public int rightFacePimple;
        public int rightFaceBlackhead;
        public int rightFacePigmentedMark;
        public String frontFaceOriImg;
        public String frontFaceThumbnail;
        public String frontFaceResultImg;
        public String leftFaceOriImg;
        public String leftFaceThumbnail;
        public String leftFaceResultImg;
        public String rightFaceOriImg;
        public String rightFaceThumbnail;
        public String rightFaceResultImg;
        public boolean isDeleted;
    }

    public interface Listener {
        void onAcneRecordsLoaded(Period key, TreeMap<Date, AcneRecord> cached);
    }

    public interface OnAcneRecordsUpdatedListener {
        void onAcneRecordsUpdated(Period period, TreeMap<Date, AcneRecord> records);
    }

    /** A grade or count row of an acne result. */
    public static class GradeView {
        private final View view;
        private final TextView valueView;
        private final boolean grade;

        public GradeView(View view, boolean grade) {
            this.view = view;
            this.grade = grade;
            View value = view != null ? view.findViewById(R.id.score_value) : null;
            // The value text is the score_value child when that is a TextView, else the row itself
            // when it is a TextView, else nothing.
            valueView = value instanceof TextView ? (TextView) value : view instanceof TextView ? (TextView) view : null;
        }

        public View getView() {
            return view;
        }

        /** Shows a grade or count; a negative value shows no data. A count row of 0 is dimmed. */
        public void setGrade(int value) {
            if (valueView != null) valueView.setText(value >= 0 ? String.valueOf(value) : "-");
            // Grade rows stay enabled. Count rows are enabled only above 0, so a count of -1 shows
            // "-" and is dimmed too.
            if (view != null) view.setEnabled(grade || value > 0);
        }

        public void setTextSize(float px) {
            if (valueView != null) valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }

    // ---- feature ----

    /** The acne check takes selfies, so it needs a front camera. */
    public static boolean isEnabled() {
        return Globals.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /** The acne diary belongs to a signed-in account. */
    public static boolean isSupported() {
        return isEnabled() && !TextUtils.isEmpty(AccountManager.getAccountToken());
    }

    // ---- listeners ----

    public static void addListener(Listener l) {
        // The contains check keeps a listener from being added, and so called, twice.
        if (!LISTENERS.contains(l)) LISTENERS.add(l);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    public static void addListener(OnAcneRecordsUpdatedListener l) {
        if (!UPDATE_LISTENERS.contains(l)) UPDATE_LISTENERS.add(l);
    }

    public static void removeListener(OnAcneRecordsUpdatedListener l) {
        UPDATE_LISTENERS.remove(l);
    }

    // ---- store ----

    private static SharedPreferences prefs() {
        return Globals.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void prepare() {
        String key = SkinCareDaily.accountKey();
        synchronized (RECORDS) {
            // This early return makes repeated calls cheap. Only a different account key clears
            // and reloads the records.
            if (key.equals(loadedAccount)) return;
            RECORDS.clear();
            CACHE.clear();
            String json = prefs().getString(key, null);
            // An account with nothing stored still counts as loaded, with no records.
            if (json != null) {
                try {
                    List<AcneRecord> list = SkinCareDaily.GSON.fromJson(json, new TypeToken<List<AcneRecord>>() {
                    }.getType());
                    if (list != null) {
                        for (AcneRecord r : list) {
                            // Records without a date are skipped, since the date is the map key. A
                            // later record with the same date overwrites an earlier one.
                            if (r != null && r.date != null) RECORDS.put(r.date, r);
                        }
                    }
                } catch (JsonParseException e) {
                    // After a parse failure the account is still marked loaded, so the store is
                    // not read again until release().
                    Log.e(TAG, "prepare: unreadable records", e);
                }
            }
            loadedAccount = key;
        }
    }

    /** Drops the records in memory; the next use reads the store again. */
    public static void release() {
        synchronized (RECORDS) {
            RECORDS.clear();
            CACHE.clear();
            loadedAccount = null;
        }
    }

    public static void updateRecord(AcneRecord record) {
        prepare();
        synchronized (RECORDS) {
            // record.date must not be null: a TreeMap with natural ordering throws a
            // NullPointerException on a null key. The cache is cleared so that getCachedRecords()
            // serves nothing stale.
            RECORDS.put(record.date, record);
            CACHE.clear();
        }
    }

    public static void save() {
        prepare();
        String json;
        synchronized (RECORDS) {
            // The list is serialised under the lock, but the write happens outside it. apply()
            // stores asynchronously.
            json = SkinCareDaily.GSON.toJson(new ArrayList<>(RECORDS.values()));
        }
        prefs().edit().putString(SkinCareDaily.accountKey(), json).apply();
    }

    public static void addRecord(AcneRecord record) {
        updateRecord(record);
        save();
        // Only the one-day and one-week update listeners are told. Each list is computed here and
        // posted to the main thread.
        notifyUpdated(Period.TITLE_1D);
        notifyUpdated(Period.TITLE_1W);
    }

    /** The records marked deleted, by date. */
    public static TreeMap<Date, AcneRecord> getDeletedRecords() {
        prepare();
        TreeMap<Date, AcneRecord> out = new TreeMap<>();
        synchronized (RECORDS) {
            for (AcneRecord r : RECORDS.values()) {
                // The result is keyed by the record date, like RECORDS.
                if (r.isDeleted) out.put(r.date, r);
            }
        }
        return out;
    }

    /** Marks the record with this server id deleted; the removal on the server is unavailable. */
    public static void deleteRecord(String uid) {
        prepare();
        synchronized (RECORDS) {
            for (AcneRecord r : RECORDS.values()) {
                // Every record carrying this uid is marked, so duplicates are all marked. A null
                // uid marks nothing, yet the list is still saved.
                if (uid != null && uid.equals(r.uid)) r.isDeleted = true;
            }
            CACHE.clear();
        }
        save();
        Log.w(TAG, "deleteRecord: acne diary server unavailable; kept as deleted locally");
    }

    public static void syncRecord(AcneRecord record) {
        Log.w(TAG, "syncRecord: acne diary server sync unavailable");
    }

    public static void syncPendingRecords() {
        Log.w(TAG, "syncPendingRecords: acne diary server sync unavailable");
    }

    public static void syncRecords(Period period, boolean notifyUpdate) {
        Log.w(TAG, "syncRecords: acne diary server sync unavailable; local records used");
        // Local records are delivered to the Listener list, and to the update listeners when
        // notifyUpdate is set.
        loadRecords(period, notifyUpdate);
    }

    /** Every check for one day, else the latest check of each day; deleted ones left out. */
    public static TreeMap<Date, AcneRecord> getRecords(Period period) {
        prepare();
        synchronized (RECORDS) {
            TreeMap<Date, AcneRecord> out = new TreeMap<>();
            for (AcneRecord r : RECORDS.values()) {
                if (r.isDeleted) continue;
                // There is no date-range filter here. For one day every check is kept under its
                // exact time; other periods key by start of day.
                if (period == Period.TITLE_1D) {
                    out.put(r.date, r);
                } else {
                    Date day = SkinCareDaily.startOfDay(r.date);
                    AcneRecord prev = out.get(day);
                    // For example, checks at 09:00 and 21:00 of one day share the day key, and the
                    // 21:00 check wins because its date is later.
                    if (prev == null || prev.date.before(r.date)) out.put(day, r);
                }
            }
            CACHE.put(period, out);
            // A copy is returned, so callers cannot change the cached map.
            return new TreeMap<>(out);
        }
    }

    public static TreeMap<Date, AcneRecord> getCachedRecords(Period period) {
        synchronized (RECORDS) {
            // This does not call prepare(). It is empty until getRecords() has run for the period
            // since the last change.
            TreeMap<Date, AcneRecord> cached = CACHE.get(period);
            return cached != null ? new TreeMap<>(cached) : new TreeMap<Date, AcneRecord>();
        }
    }

    public static Single<TreeMap<Date, AcneRecord>> queryRecords(Period period) {
        // Nothing runs until subscribed. getRecords() then runs on an io thread, and the result is
        // delivered on the main thread.
        return Single.fromCallable(() -> getRecords(period))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Single<TreeMap<Date, AcneRecord>> loadRecords(Period period) {
        // The same cold Single as queryRecords(), which only runs when subscribed.
        return queryRecords(period);
    }

    public static void loadRecords(Period period, boolean notifyUpdate) {
        // The subscription is not kept, so it cannot be cancelled. Errors are only logged, and
        // then no listener is called.
        queryRecords(period).subscribe(records -> {
            for (Listener l : LISTENERS) l.onAcneRecordsLoaded(period, records);
            if (notifyUpdate) {
                for (OnAcneRecordsUpdatedListener l : UPDATE_LISTENERS) l.onAcneRecordsUpdated(period, records);
            }
        }, e -> Log.e(TAG, "loadRecords", e));
    }

    private static void notifyUpdated(Period period) {
        // The records are gathered on the calling thread, and only the listener calls are posted
        // to the main looper.
        TreeMap<Date, AcneRecord> records = getRecords(period);
        new Handler(Globals.getInstance().getMainLooper()).post(() -> {
            for (OnAcneRecordsUpdatedListener l : UPDATE_LISTENERS) l.onAcneRecordsUpdated(period, records);
        });
    }

    public static TreeMap<Date, AcneRecord> buildPeriodRecords(Date end, TreeMap<Date, AcneRecord> records, Period period, boolean fillEmpty) {
        // The period's layout, including empty days when fillEmpty is set, comes from
        // SkinCareDaily.periodRecords().
        return SkinCareDaily.periodRecords(end, records, period, fillEmpty);
    }

    public static Period periodFor(AcneRecord record) {
        // record.date must be set, because the period is worked out from it.
        return SkinCareDaily.periodFor(record.date);
    }

    /** The kinds of acne the record found, for the product query. */
    public static List<String> getAcneTypes(AcneRecord r) {
        List<String> types = new ArrayList<>();
        // Counts are summed over the three shots, so front 0, left 2 and right 0 pimples still
        // adds "pimple". The order is always pimple, blackhead, pigmented mark.
        if (r.frontFacePimple + r.leftFacePimple + r.rightFacePimple > 0) types.add("pimple");
        if (r.frontFaceBlackhead + r.leftFaceBlackhead + r.rightFaceBlackhead > 0) types.add("blackhead");
        if (r.frontFacePigmentedMark + r.leftFacePigmentedMark + r.rightFacePigmentedMark > 0) types.add("pigmented_mark");
        return types;
    }

    /** The sides of the face where the record found acne, for the product query. */
    public static List<String> getAcneAreas(AcneRecord r) {
        List<String> areas = new ArrayList<>();
        // A side is listed when any of its three counts is above 0. For example, a single
        // right-side blackhead gives ["right"].
        if (r.frontFacePimple + r.frontFaceBlackhead + r.frontFacePigmentedMark > 0) areas.add("front");
        if (r.leftFacePimple + r.leftFaceBlackhead + r.leftFacePigmentedMark > 0) areas.add("left");
        if (r.rightFacePimple + r.rightFaceBlackhead + r.rightFacePigmentedMark > 0) areas.add("right");
        return areas;
    }

    // ---- files ----

    public static String getDateKey(Date date) {
        // The same key names the check's image files through the path getters below.
        return SkinCareDaily.getRecordName(date);
    }

    private static String path(String dateKey, String side, String kind) {
        // This gives, for example, getFolder()/acne/<key>_front_ori.jpg. Each side has ori, thumb
        // and result files.
        return SkinCareDaily.getFolder() + File.separator + "acne" + File.separator + dateKey + "_" + side + "_" + kind + ".jpg";
    }

    public static String getFrontOriginalPath(String key) {
        return path(key, "front", "ori");
    }

    public static String getFrontThumbnailPath(String key) {
        return path(key, "front", "thumb");
    }

    public static String getFrontResultPath(String key) {
        return path(key, "front", "result");
    }

    public static String getLeftOriginalPath(String key) {
        return path(key, "left", "ori");
    }

    public static String getLeftThumbnailPath(String key) {
        return path(key, "left", "thumb");
    }

    public static String getLeftResultPath(String key) {
        return path(key, "left", "result");
    }

    public static String getRightOriginalPath(String key) {
        return path(key, "right", "ori");
    }

    public static String getRightThumbnailPath(String key) {
        return path(key, "right", "thumb");
    }

    public static String getRightResultPath(String key) {
        return path(key, "right", "result");
    }

    /** A square crop around the face, like the skin diary's avatar. */
    public static Bitmap createThumbnail(Bitmap image, FaceRect face) {
        // The face rectangle decides where the square crop is taken.
        return SkinCareDaily.createAvatar(image, face);
    }
}
