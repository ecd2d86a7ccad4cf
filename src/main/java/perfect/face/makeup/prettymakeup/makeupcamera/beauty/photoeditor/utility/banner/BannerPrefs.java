/*
 * Persists banner state in one preference store, created lazily through a holder class: the last
 * seen country and language, per-ad-unit fetch results and banner histories as JSON strings, last
 * request times, and the default landing brand data. Each result or history key is added to a
 * registry set when it is written, so clearAll can remove exactly those entries. Turning the
 * stored strings back into objects is left to BannerUtils.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner;

import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.TagLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads.AdUnitBundle;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;

public class BannerPrefs {

    /**
     * PrefsHolder is loaded on the first call, so the store is created once and only when first
     * needed.
     */
    private static TagLogger getPrefs() {
        return PrefsHolder.prefs;
    }

    static void setCurrentCountry(final String country) {
        getPrefs().putString("CURRENT_COUNTRY", country);
    }

    static String getCurrentCountry() {
        return getPrefs().getString("CURRENT_COUNTRY", "");
    }

    static void setCurrentLanguage(final String language) {
        getPrefs().putString("CURRENT_LANGUAGE", language);
    }

    static String getCurrentLanguage() {
        return getPrefs().getString("CURRENT_LANGUAGE", "");
    }

    /**
     * Only keys recorded by addResultKey are removed. Country, language, last request times and
     * the default landing brand entry survive, and the registry itself is reset to an empty set.
     */
    static void clearAll() {
        for (final String k : getResultKeys()) {
            getPrefs().remove(k);
        }
        getPrefs().putStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", new HashSet<String>());
    }

    /**
     * Receives the full prefs key, such as "X_RESULT", not a bare ad unit ID. Adding a key that is
     * already present leaves the set unchanged.
     */
    private static void addResultKey(final String adUnitID) {
        final Set<String> keys = getResultKeys();
        keys.add(adUnitID);
        getPrefs().putStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", keys);
    }

    /**
     * Returns a new mutable copy, or an empty set when nothing is stored, so callers can add to it
     * and write it back.
     */
    private static Set<String> getResultKeys() {
        final Set<String> stub = new HashSet<>();
        final Set<String> existings = getPrefs().getStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", stub);
        return Sets.newHashSet(CollectionUtils.isEmpty(existings) ? stub : existings);
    }

    public static void saveResult(final String adUnitID, final String value) {
        final String key = adUnitID + "_RESULT";
        addResultKey(key);
        getPrefs().putString(key, value);
    }

    static ItemListResponse2 loadResult(final String adUnitID) {
        return BannerUtils.parseResult(getPrefs().getString(adUnitID + "_RESULT", ""));
    }

    static void saveHistory(final String adUnitID, final String value) {
        final String key = adUnitID + "_HISTORY";
        addResultKey(key);
        getPrefs().putString(key, value);
    }


    static ArrayList<AdUnitBundle.Banner> loadHistory(final String adUnitID) {
        return BannerUtils.parseHistory(getPrefs().getString(adUnitID + "_HISTORY", ""));
    }

    /**
     * An empty ID is never due. An ID that was never stamped reads 0, which isExpired treats as
     * expired, so the first request for an ID is always due.
     */
    static boolean isRequestDue(final String adUnitID) {
        if (TextUtils.isEmpty(adUnitID)) {
            return false;
        }

        final long milliseconds = getPrefs().getLong(adUnitID + "_LAST_REQUEST_TIME", 0L);
        // one day
        return BannerUtils.isExpired(milliseconds, 86400000L);
    }

    /**
     * Empty IDs and negative times are ignored, so any earlier stored time stays in place.
     */
    public static void setLastRequestTime(final String adUnitID, final long time) {
        if (TextUtils.isEmpty(adUnitID) || time < 0) {
            return;
        }
        getPrefs().putLong(adUnitID + "_LAST_REQUEST_TIME", time);
    }

    private static class PrefsHolder {
        static final TagLogger prefs = new TagLogger("YOUPERFECT_BANNER");
    }

    public static void saveDefaultLandingBrand(String value) {
        getPrefs().putString(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), value);
    }

    public static Map<String, List<AdUnitBundle.Banner>> loadDefaultLandingBrands() {
        return BannerUtils.parseDefaultLandingBrands(getPrefs().getString(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), ""));
    }
}
