package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.util.HashSet;
import java.util.Set;

import io.reactivex.Single;

/**
 * The "remind me" of the one-on-one consultation: the brands whose advisors the user wants to be
 * reminded of when they are online. The reminders are kept on the device; the consultation server
 * that would push them is a service not rebuilt here, so a reminder is only recorded and the daily
 * remind run notes its time.
 */
public final class OneOnOneRemindService {

    private static final String TAG = "OneOnOneRemindService";
    private static final String PREFERENCES = "one_on_one_remind";
    private static final String KEY_BRANDS = "brands";
    private static final String KEY_LAST_REMIND = "last_remind";

    private OneOnOneRemindService() {
    }

    /**
     * Private to the app; every call fetches the same named preferences.
     */
    private static SharedPreferences preferences() {
        return AppContext.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static synchronized Set<String> getBrands() {
        // The set that getStringSet returns must not be changed in place, so a copy is edited
        // instead.
        return new HashSet<>(preferences().getStringSet(KEY_BRANDS, new HashSet<String>()));
    }

    /**
     * Read, change and write happen under the class lock, so two updates at once cannot drop a
     * brand.
     */
    private static synchronized boolean updateBrand(String brandId, boolean set) {
        final Set<String> brands = getBrands();
        if (set) {
            brands.add(brandId);
        } else {
            brands.remove(brandId);
        }
        // commit() writes synchronously and returns whether the write succeeded. Adding a brand
        // that is already present, or removing an absent one, still writes.
        return preferences().edit().putStringSet(KEY_BRANDS, brands).commit();
    }

    /** Whether the user asked to be reminded of the brand. */
    public static boolean isRemindSet(String brandId) {
        return brandId != null && getBrands().contains(brandId);
    }

    /** Whether the user asked to be reminded of any brand. */
    public static boolean isReminderSet() {
        return !getBrands().isEmpty();
    }

    /** Whether the daily remind run has anything to do. */
    public static boolean isRemindEnabled() {
        return isReminderSet();
    }

    /** Records the reminder of the brand; true when stored. */
    public static Single<Boolean> setRemind(final String brandId) {
        // Nothing runs until the Single is subscribed. A null brand gives false without writing.
        return Single.fromCallable(() -> brandId != null && updateBrand(brandId, true));
    }

    /** Drops the reminder of the brand; true when stored. */
    public static Single<Boolean> cancelRemind(final String brandId) {
        return Single.fromCallable(() -> brandId != null && updateBrand(brandId, false));
    }

    /** Same as {@link #setRemind(String)}. */
    public static Single<Boolean> register(String brandId) {
        return setRemind(brandId);
    }

    /** Same as {@link #cancelRemind(String)}. */
    public static Single<Boolean> unregister(String brandId) {
        return cancelRemind(brandId);
    }

    /** The daily remind run: notes when it ran for the brands reminded of. */
    public static void remind() {
        final Set<String> brands = getBrands();
        // With no brands the last remind time is left unchanged.
        if (brands.isEmpty()) {
            return;
        }
        Log.d(TAG, "remind brands=" + brands);
        // apply() writes in the background; the result is not checked.
        preferences().edit().putLong(KEY_LAST_REMIND, System.currentTimeMillis()).apply();
    }
}
