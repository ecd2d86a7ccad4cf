/*
 * Keeps app settings in one private SharedPreferences file that is looked up from the application
 * context on every call, so no value is cached in a field. Package-private typed get and put
 * helpers wrap each read and each single-key write, and every public accessor goes through them
 * with a fixed key and a default of "", false, 0 or 0f for a missing key. The nested holders mark
 * off their keys with prefixes such as "CONSULTATION_" and "QUICK_LAUNCH_", but all of them share
 * the same file, so clearAll() wipes every one of them at once. Lists are kept as joined strings
 * and split again on each read.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ui.FrameSize;

/**
 * Settings of the consultation (brand) mode, of the camera (location, benchmark) and of the server
 * connection, kept in their own SharedPreferences file under the keys below.
 */
public final class QuickLaunchPreferenceHelper {

    /**
     * The file name on disk. Renaming it points every reader at a new, empty file, so all getters
     * fall back to their defaults.
     */
    private static final String PREFERENCE_NAME = "QuickLaunchPreferenceHelper";

    /**
     * Only static members exist, so this class is never instantiated.
     */
    private QuickLaunchPreferenceHelper() {
    }

    /** Asked of the current application each time (Android caches the instance itself), never held here. */
    static SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file readable and writable by this app only.
        return AppContext.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    static String getString(String key, String defaultValue) {
        // Returns defaultValue when the key is absent. If the key holds a value of another type,
        // SharedPreferences throws ClassCastException instead of returning the default.
        return prefs().getString(key, defaultValue);
    }

    static void putString(String key, String value) {
        // apply() changes the in-memory map at once, so a read right after sees the new value, but
        // it writes to disk asynchronously. A process killed before that disk write can lose the
        // change.
        prefs().edit().putString(key, value).apply();
    }

    static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * As with every typed getter here, the stored type must match the one read; a key written with
     * putInt and read with getLong throws ClassCastException.
     */
    static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    static float getFloat(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    /**
     * All keys go into one editor and one apply(), so they vanish together. Keys that are not
     * present are ignored, and an empty argument list applies an empty edit.
     */
    static void remove(String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    /** The list kept under the key, from its ','-separated form; empty when none. */
    public static List<String> getStringList(String key) {
        String value = getString(key, "");
        // A missing or "" value gives an empty list. Because String.split drops trailing empty
        // strings, "a,b," gives [a, b] while "a,,b" keeps the middle "" entry. The result is a
        // fresh mutable list, so changing it does not touch the stored text.
        return TextUtils.isEmpty(value) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    /**
     * Clears every key in this file, including those of all nested holders, because they share
     * prefs(). PreferenceHelper2 uses a different file name, so its values survive.
     */
    public static void clearAll() {
        prefs().edit().clear().apply();
    }

    // region Server, region and device

    public static String getDomain() {
        // Returns "" until setDomain has stored a value.
        return getString("DOMAIN", "");
    }

    public static void setDomain(String domain) {
        putString("DOMAIN", domain);
    }

    public static String getRegion() {
        return getString("REGION", "");
    }

    public static void setRegion(String region) {
        putString("REGION", region);
    }

    /** The init url that the server handed out last; server urls come from this one setting. */
    public static String getInitUrl() {
        return getString("INIT_URL", "");
    }

    public static void setInitUrl(String url) {
        putString("INIT_URL", url);
    }

    /** Country code that the server reported for this device. */
    public static String getCountryCode() {
        // The key is DEFAULT_COUNTRY, the same one setDefaultCountry writes.
        // QuickLaunchDefaults.getCountry() falls back to this value, which can itself be "".
        return getString("DEFAULT_COUNTRY", "");
    }

    public static void setDefaultCountry(String countryCode) {
        putString("DEFAULT_COUNTRY", countryCode);
    }

    public static String getAdvertisingId() {
        return getString("ADVERTISING_ID", "");
    }

    public static void setAdvertisingId(String id) {
        putString("ADVERTISING_ID", id);
    }

    public static String getPushToken(String key) {
        // Each key gets its own entry; for example, "A" maps to "PUSH_TOKEN_A", and a null key
        // maps to "PUSH_TOKEN_null" through string concatenation.
        return getString("PUSH_TOKEN_" + key, "");
    }

    public static String getLatestVersion() {
        return getString("LATEST_VERSION", "");
    }

    /** The app versions this install ran, separated by ';', oldest first. */
    public static String getVersionHistory() {
        // Returned as the raw ';'-joined text. Unlike getStringList, no split happens here.
        return getString("VERSION_HISTORY", "");
    }

    public static int getBuiltInDatabaseVersion() {
        // Returns 0 when no version was ever stored.
        return getInt("BUILT_IN_DATABASE_VERSION", 0);
    }

    public static void setBuiltInDatabaseVersion(int version) {
        putInt("BUILT_IN_DATABASE_VERSION", version);
    }

    /** The biggest camera resolution stored for the camera with the given id, or "" when none. */
    public static String getCameraMaxResolution(int cameraId) {
        // The id is appended to the key, so camera 1 reads "CAMERA_MAX_RESOLUTION_1" and each
        // camera keeps its own value.
        return getString("CAMERA_MAX_RESOLUTION_" + cameraId, "");
    }

    public static void setTutorialShown(boolean shown) {
        putBoolean("TUTORIAL_SHOWN", shown);
    }

    public static long getConsultationLastModified() {
        // Returns 0L when no time was ever stored.
        return getLong("CONSULTATION_LAST_MODIFIED", 0L);
    }

    public static void setConsultationLastModified(long time) {
        putLong("CONSULTATION_LAST_MODIFIED", time);
    }

    // endregion

    // region Camera location

    public static boolean isLocationEnabled() {
        // Defaults to false, so location stays off until setLocationEnabled(true) runs.
        return getBoolean("LOCATION_ENABLED", false);
    }

    public static void setLocationEnabled(boolean enabled) {
        putBoolean("LOCATION_ENABLED", enabled);
    }

    /** Whether photos are saved with their location. */
    public static boolean isSaveLocationEnabled() {
        // Reads the same LOCATION_ENABLED key, so it always follows setLocationEnabled.
        return isLocationEnabled();
    }

    // endregion

    // region SKU download modes

    public static boolean isConsultationModeEnabled() {
        // Each SKU mode is its own boolean key. Turning one on here does not turn the others off.
        return getBoolean("SKU_MODE_CONSULTATION", false);
    }

    public static void setConsultationModeEnabled(boolean enabled) {
        putBoolean("SKU_MODE_CONSULTATION", enabled);
    }

    public static boolean isColorPickerModeEnabled() {
        return getBoolean("SKU_MODE_COLOR_PICKER", false);
    }

    public static void setColorPickerModeEnabled(boolean enabled) {
        putBoolean("SKU_MODE_COLOR_PICKER", enabled);
    }

    public static void setNormalModeEnabled(boolean enabled) {
        putBoolean("SKU_MODE_NORMAL", enabled);
    }

    public static String getConsultationId() {
        // Returns "" when no consultation id was stored.
        return getString("SKU_MODE_CONSULTATION_ID", "");
    }

    public static void setConsultationId(String id) {
        putString("SKU_MODE_CONSULTATION_ID", id);
    }

    // endregion

    /**
     * The consultation (brand) mode: whether it is on, the brand and store it serves, its pages,
     * logos and downloads.
     */
    public static final class QuickLaunchDefaults {

        /**
         * Every str and flag name gets this prefix, so "MODE" is stored as "CONSULTATION_MODE".
         * Top-level keys such as CONSULTATION_LAST_MODIFIED and CONSULTATION_PRELOAD_RESPONSE
         * share this namespace, so a name like "LAST_MODIFIED" here would read and write that same
         * key.
         */
        private static final String PREFIX = "CONSULTATION_";

        private QuickLaunchDefaults() {
        }

        /**
         * Reads the prefixed string, with "" for a missing key.
         */
        private static String str(String name) {
            return getString(PREFIX + name, "");
        }

        /**
         * Writes overload the getter name; only the argument count picks which one runs.
         */
        private static void str(String name, String value) {
            putString(PREFIX + name, value);
        }

        /**
         * Reads the prefixed boolean, with false for a missing key.
         */
        private static boolean flag(String name) {
            return getBoolean(PREFIX + name, false);
        }

        private static void flag(String name, boolean value) {
            putBoolean(PREFIX + name, value);
        }

        public static boolean isConsultationMode() {
            return flag("MODE");
        }

        public static void setConsultationMode(boolean enabled) {
            flag("MODE", enabled);
        }

        /** Quick launch (consultation) features are off. */
        public static boolean isDisabled() {
            // Only the MODE flag is checked. An activated brand with the mode off still counts as
            // disabled.
            return !isConsultationMode();
        }

        /** In consultation mode with an activated brand. */
        public static boolean isActive() {
            // Both flags must be true; with MODE true and ACTIVATED false, the result is false.
            return isConsultationMode() && isActivated();
        }

        public static boolean isActivated() {
            return flag("ACTIVATED");
        }

        public static void setActivated(boolean activated) {
            flag("ACTIVATED", activated);
        }

        public static long getActivateTime() {
            // Long values skip the str and flag helpers, so the prefix is added by hand. Returns
            // 0L when the brand was never activated.
            return getLong(PREFIX + "ACTIVATE_TIME", 0L);
        }

        public static void setActivateTime(long time) {
            putLong(PREFIX + "ACTIVATE_TIME", time);
        }

        public static boolean isActivateAtLaunch() {
            return flag("ACTIVATE_AT_LAUNCH");
        }

        public static void setActivateAtLaunch(boolean activate) {
            flag("ACTIVATE_AT_LAUNCH", activate);
        }

        public static String getActivatedId() {
            // Returns "" when no id was stored.
            return str("ACTIVATED_ID");
        }

        public static boolean isPreviewMode() {
            return flag("PREVIEW_MODE");
        }

        public static void setPreviewMode(boolean enabled) {
            flag("PREVIEW_MODE", enabled);
        }

        public static boolean isFromDeepLink() {
            return flag("FROM_DEEP_LINK");
        }

        public static void setFromDeepLink(boolean fromDeepLink) {
            flag("FROM_DEEP_LINK", fromDeepLink);
        }

        public static String getSavedVersion() {
            return str("SAVED_VERSION");
        }

        public static void setSavedVersion(String version) {
            str("SAVED_VERSION", version);
        }

        public static void setTestServer(boolean testServer) {
            flag("TEST_SERVER", testServer);
        }

        public static void setGlobalRegion(boolean global) {
            flag("GLOBAL_REGION", global);
        }

        public static void setCountry(String country) {
            str("COUNTRY", country);
        }

        /** The country of the consultation brand, else the device's default country. */
        public static String getCountry() {
            // TextUtils.isEmpty treats a missing key and "" alike, so setCountry("") restores the
            // fallback to getCountryCode().
            String country = str("COUNTRY");
            return !TextUtils.isEmpty(country) ? country : getCountryCode();
        }

        /** The end of the consultation licence in milliseconds; 0 when none was given. */
        public static long getExpirationTime() {
            return getLong(PREFIX + "EXPIRATION_TIME", 0L);
        }

        public static boolean isTrialInfoShown() {
            return flag("TRIAL_INFO_SHOWN");
        }

        public static void setTrialInfoShown() {
            // Takes no argument, so this method can only turn the flag on; clearAll() removes it
            // again.
            flag("TRIAL_INFO_SHOWN", true);
        }

        public static long getSplashTime() {
            return getLong(PREFIX + "SPLASH_TIME", 0L);
        }

        public static boolean isPromoFlagSet() {
            return flag("PROMO_FLAG");
        }

        public static boolean isMigrationDialogShown() {
            return flag("MIGRATION_DIALOG_SHOWN");
        }

        public static void setMigrationDialogShown() {
            flag("MIGRATION_DIALOG_SHOWN", true);
        }

        public static boolean isResetSelectionPending() {
            return flag("RESET_SELECTION_PENDING");
        }

        public static void setResetSelectionPending(boolean pending) {
            flag("RESET_SELECTION_PENDING", pending);
        }

        public static void setLooksOpened(boolean opened) {
            flag("LOOKS_OPENED", opened);
        }

        public static void setEditViewOpened(boolean opened) {
            flag("EDIT_VIEW_OPENED", opened);
        }

        public static boolean isSessionLocationEnabled() {
            return flag("SESSION_LOCATION");
        }

        public static boolean isLogEnabled() {
            return flag("LOG_ENABLED");
        }

        public static boolean isSkuTestEnabled() {
            return flag("SKU_TEST");
        }

        public static boolean isSkuFilterEnabled() {
            return flag("SKU_FILTER");
        }

        public static boolean isOneBrandMode() {
            return flag("ONE_BRAND_MODE");
        }

        public static boolean isUpdatingSkus() {
            return flag("UPDATING_SKUS");
        }

        public static boolean useSettingCollageIds() {
            return flag("USE_SETTING_COLLAGE_IDS");
        }

        public static boolean useAltBanner() {
            return flag("USE_ALT_BANNER");
        }

        /** Whether the fast camera path is skipped on this device. */
        public static boolean isSkipped() {
            // Reads the SKIP_FAST_PATH flag, which is false by default, so the fast path is used
            // unless the flag is set.
            return flag("SKIP_FAST_PATH");
        }

        // Brand

        public static String getBrandId() {
            return str("BRAND_ID");
        }

        public static void setBrandId(String id) {
            str("BRAND_ID", id);
        }

        public static String getSelectedBrandId() {
            return str("SELECTED_BRAND_ID");
        }

        public static String getDefaultBrandId() {
            return str("DEFAULT_BRAND_ID");
        }

        public static String getBrandGuid() {
            return str("BRAND_GUID");
        }

        public static String getBrandName() {
            return str("BRAND_NAME");
        }

        public static void setBrandName(String name) {
            str("BRAND_NAME", name);
        }

        public static String getBrandUrl() {
            return str("BRAND_URL");
        }

        public static void setBrandUrl(String url) {
            str("BRAND_URL", url);
        }

        public static String getBrandCode() {
            return str("BRAND_CODE");
        }

        public static void setBrandCode(String code) {
            str("BRAND_CODE", code);
        }

        public static String getBrandTitle() {
            return str("BRAND_TITLE");
        }

        public static void setBrandTitle(String title) {
            str("BRAND_TITLE", title);
        }

        public static String getBrandLabel() {
            return str("BRAND_LABEL");
        }

        public static void setBrandLabel(String label) {
            str("BRAND_LABEL", label);
        }

        /** The brand's settings as the server sent them; null when none is kept or it no longer parses. */
        public static JSONObject getBrandJson() {
            String json = str("BRAND_JSON");
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            try {
                // The text is parsed again on every call into a new object, so edits to the
                // returned JSONObject are not stored until setBrandJson is called.
                return new JSONObject(json);
            } catch (JSONException e) {
                // Stored text that no longer parses gives the same null as a missing key, so
                // callers cannot tell the two cases apart.
                return null;
            }
        }

        public static void setBrandJson(JSONObject json) {
            // A null object is stored as "", which getBrandJson reads back as null. A non-null
            // object is stored as its compact toString() text.
            str("BRAND_JSON", json == null ? "" : json.toString());
        }

        public static String getStoreId() {
            return str("STORE_ID");
        }

        public static void setStoreId(String id) {
            str("STORE_ID", id);
        }

        public static String getStoreName() {
            return str("STORE_NAME");
        }

        public static void setStoreName(String name) {
            str("STORE_NAME", name);
        }

        public static String getStyleId() {
            return str("STYLE_ID");
        }

        public static String getSkuGuid() {
            return str("SKU_GUID");
        }

        public static String getGuideId() {
            return str("GUIDE_ID");
        }

        public static String getConsultantName() {
            return str("CONSULTANT_NAME");
        }

        public static String getContactMessage() {
            return str("CONTACT_MESSAGE");
        }

        public static String getStatusKey() {
            return str("STATUS_KEY");
        }

        public static String getStatusToken() {
            return str("STATUS_TOKEN");
        }

        /** The key from which the brand's display list is fetched. */
        public static String getDisplayStart() {
            return str("DISPLAY_START");
        }

        /** The SKU types that count as generic for the brand, from a ','-separated list. */
        public static Collection<String> getGenericSkuTypes() {
            String types = str("GENERIC_SKU_TYPES");
            // An empty value gives the immutable Collections.emptyList(), while "a,b" gives a
            // mutable two-item ArrayList. A caller that adds to the result must allow for the
            // empty case throwing UnsupportedOperationException.
            return TextUtils.isEmpty(types) ? Collections.<String>emptyList() : new ArrayList<>(Arrays.asList(types.split(",")));
        }

        public static String getAiRecommendResult() {
            return str("AI_RECOMMEND_RESULT");
        }

        public static void setAiRecommendResult(String json) {
            str("AI_RECOMMEND_RESULT", json);
        }

        public static String getAiRecommendJson() {
            // Reads the same AI_RECOMMEND_RESULT key, so this getter always agrees with
            // getAiRecommendResult().
            return getAiRecommendResult();
        }

        // Locale

        /** The locale that the brand sets for the app, or the device's when none. */
        public static Locale getLocale() {
            String code = getLocaleCode();
            if (TextUtils.isEmpty(code)) {
                return Locale.getDefault();
            }
            // Splits on '_' or '-', so both "en_US" and "en-US" give Locale("en", "US"), and "fr"
            // gives Locale("fr"). Parts after the second are ignored.
            String[] parts = code.split("[_-]");
            return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }

        public static String getLocaleCode() {
            return str("LOCALE");
        }

        // Downloads

        public static boolean isDownloadDone() {
            // Defaults to false, so nothing counts as downloaded until markDownloadComplete()
            // runs.
            return flag("DOWNLOAD_DONE");
        }

        public static void markDownloadStarted() {
            // Stores an explicit false rather than removing the key; reading it gives the same
            // result either way.
            flag("DOWNLOAD_DONE", false);
        }

        public static void markDownloadComplete() {
            flag("DOWNLOAD_DONE", true);
        }

        public static boolean isFinished() {
            return flag("FINISHED");
        }

        public static void setFinished() {
            flag("FINISHED", true);
        }

        /** Forgets the downloaded brand content, so that it is fetched again. */
        public static void reset() {
            // Every key is removed in one apply(). After this, the two flags read false and the
            // listed path getters return "". Brand identity, locale, PADDING_IMAGE_PATH and the
            // per-url promotion paths are not in the list and stay.
            remove(PREFIX + "DOWNLOAD_DONE", PREFIX + "FINISHED", PREFIX + "FILTER_PATH", PREFIX + "WATERMARK_PATH",
                    PREFIX + "CO_BRANDING_LOGO_PATH", PREFIX + "CUSTOMER_LOGO_PATHS", PREFIX + "SKU_SERIES_LOGO_PATHS",
                    PREFIX + "SERIES_CUSTOMER_URLS", PREFIX + "QR_CODE_INDEX_PATH", PREFIX + "SHARE_INDEX_PATH",
                    PREFIX + "IBON_INDEX_PATH", PREFIX + "EXPIRED_BRAND_INDEX_PATH", PREFIX + "VIRTUAL_TRYON_FILTER_INDEX_PATH");
        }

        // Local paths of downloaded pages, logos and files

        public static String getFilterPath() {
            return str("FILTER_PATH");
        }

        public static void setFilterPath(String path) {
            str("FILTER_PATH", path);
        }

        public static void clearFilterPath() {
            // Removes the key instead of storing "", but getFilterPath() returns "" either way.
            remove(PREFIX + "FILTER_PATH");
        }

        public static String getWatermarkPath() {
            return str("WATERMARK_PATH");
        }

        public static void setWatermarkPath(String path) {
            str("WATERMARK_PATH", path);
        }

        /** The brand watermark as a file uri, or "" when none was downloaded. */
        public static String getBrandWatermarkUri() {
            String path = getWatermarkPath();
            return TextUtils.isEmpty(path) ? "" : "file://" + path;
        }

        public static boolean isBrandWatermarkEnabled() {
            // Depends only on whether a path string is stored. It does not check that the file
            // exists.
            return !TextUtils.isEmpty(getWatermarkPath());
        }

        public static String getCoBrandingLogoPath() {
            return str("CO_BRANDING_LOGO_PATH");
        }

        public static void setCoBrandingLogoPath(String path) {
            str("CO_BRANDING_LOGO_PATH", path);
        }

        /** The brand logo as a file uri, or "" when none was downloaded. */
        public static String getBrandLogoUri() {
            String path = getCoBrandingLogoPath();
            // Built like getBrandWatermarkUri, but from the co-branding logo path.
            return TextUtils.isEmpty(path) ? "" : "file://" + path;
        }

        public static String getPaddingImagePath() {
            return str("PADDING_IMAGE_PATH");
        }

        public static String getCustomerLogoPaths() {
            return str("CUSTOMER_LOGO_PATHS");
        }

        public static void setCustomerLogoPaths(String paths) {
            str("CUSTOMER_LOGO_PATHS", paths);
        }

        public static String getSkuSeriesLogoPaths() {
            return str("SKU_SERIES_LOGO_PATHS");
        }

        public static void setSkuSeriesLogoPaths(String paths) {
            str("SKU_SERIES_LOGO_PATHS", paths);
        }

        public static void setSeriesCustomerUrls(String urls) {
            str("SERIES_CUSTOMER_URLS", urls);
        }

        public static String getLogoQualifier() {
            return str("LOGO_QUALIFIER");
        }

        public static String getSeriesLogoQualifier() {
            return str("SERIES_LOGO_QUALIFIER");
        }

        public static String getQrCodeIndexPath() {
            return str("QR_CODE_INDEX_PATH");
        }

        public static void setQrCodeIndexPath(String path) {
            str("QR_CODE_INDEX_PATH", path);
        }

        public static void clearQrCodeIndexPath() {
            remove(PREFIX + "QR_CODE_INDEX_PATH");
        }

        public static String getShareIndexPath() {
            return str("SHARE_INDEX_PATH");
        }

        public static void setShareIndexPath(String path) {
            str("SHARE_INDEX_PATH", path);
        }

        public static void clearShareIndexPath() {
            remove(PREFIX + "SHARE_INDEX_PATH");
        }

        public static String getIbonIndexPath() {
            return str("IBON_INDEX_PATH");
        }

        public static void setIbonIndexPath(String path) {
            str("IBON_INDEX_PATH", path);
        }

        public static void clearIbonIndexPath() {
            remove(PREFIX + "IBON_INDEX_PATH");
        }

        public static String getExpiredBrandIndexPath() {
            return str("EXPIRED_BRAND_INDEX_PATH");
        }

        public static void setExpiredBrandIndexPath(String path) {
            str("EXPIRED_BRAND_INDEX_PATH", path);
        }

        public static void clearExpiredBrandIndexPath() {
            remove(PREFIX + "EXPIRED_BRAND_INDEX_PATH");
        }

        public static String getVirtualTryonFilterIndexPath() {
            return str("VIRTUAL_TRYON_FILTER_INDEX_PATH");
        }

        public static void setVirtualTryonFilterIndexPath(String path) {
            str("VIRTUAL_TRYON_FILTER_INDEX_PATH", path);
        }

        public static void clearVirtualTryonFilterIndexPath() {
            remove(PREFIX + "VIRTUAL_TRYON_FILTER_INDEX_PATH");
        }

        public static String getPromotionIndexPath(String url) {
            // The whole url becomes part of the key; url "u" maps to
            // "CONSULTATION_PROMOTION_INDEX_PATH_u". reset() does not remove these keys.
            return str("PROMOTION_INDEX_PATH_" + url);
        }

        public static void setPromotionIndexPath(String url, String path) {
            str("PROMOTION_INDEX_PATH_" + url, path);
        }

        public static void clearPromotionIndexPath(String url) {
            remove(PREFIX + "PROMOTION_INDEX_PATH_" + url);
        }
    }

    /**
     * A launch into a feature from outside (its pending event, reported once) and the camera
     * benchmark that picks the preview size.
     */
    public static final class QuickLaunchPreferenceAccess {

        /**
         * The prefix covers only the event keys. The benchmark keys below are bare "BENCHMARK_"
         * names, so clearAll() is the only call here that drops both sets.
         */
        private static final String PREFIX = "QUICK_LAUNCH_";

        private QuickLaunchPreferenceAccess() {
        }

        /** Quick launch: the camera benchmark has run, so its stored results (preview size, zoom) are used. */
        public static boolean isEnabled() {
            return isBenchmarkDone();
        }

        public static boolean hasPendingEvent() {
            return getBoolean(PREFIX + "EVENT_PENDING", false);
        }

        /** The pending event names the feature it opens. */
        public static boolean isEventReady() {
            // A pending event whose feature is "" still gives false.
            return hasPendingEvent() && !TextUtils.isEmpty(getEventFeature());
        }

        public static String getEventFeature() {
            return getString(PREFIX + "EVENT_FEATURE", "");
        }

        public static String getEventPage() {
            return getString(PREFIX + "EVENT_PAGE", "");
        }

        public static String getEventSource() {
            return getString(PREFIX + "EVENT_SOURCE", "");
        }

        /** Consumes the pending event. */
        public static void clear() {
            // Removing the keys makes hasPendingEvent() false and the event strings "", all in one
            // apply().
            remove(PREFIX + "EVENT_PENDING", PREFIX + "EVENT_FEATURE", PREFIX + "EVENT_PAGE", PREFIX + "EVENT_SOURCE");
        }

        // Benchmark

        public static boolean isBenchmarkDone() {
            // Uses a bare key without the class prefix, so clear() leaves it alone.
            return getBoolean("BENCHMARK_DONE", false);
        }

        /** Set last, after the results, so that a failure part-way leaves the benchmark to run again. */
        public static void markBenchmarkDone() {
            putBoolean("BENCHMARK_DONE", true);
        }

        public static void setBenchmark(FrameSize size, float cpuFps, float gpuFps) {
            // Stores the size and the two fps values in two separate apply() calls. BENCHMARK_DONE
            // is left untouched, so markBenchmarkDone() must follow as its own step.
            setPreviewSize(size);
            prefs().edit().putFloat("BENCHMARK_CPU_FPS", cpuFps).putFloat("BENCHMARK_GPU_FPS", gpuFps).apply();
        }

        /** The frames per second the CPU path reached in the benchmark. */
        public static float getCpuBenchmark() {
            return getFloat("BENCHMARK_CPU_FPS", 0f);
        }

        /** The frames per second the GPU path reached in the benchmark. */
        public static float getGpuBenchmark() {
            return getFloat("BENCHMARK_GPU_FPS", 0f);
        }

        /**
         * Scores use their own keys, separate from the fps values that setBenchmark writes.
         */
        public static float getCpuScore() {
            return getFloat("BENCHMARK_CPU_SCORE", 0f);
        }

        public static void setCpuScore(float score) {
            putFloat("BENCHMARK_CPU_SCORE", score);
        }

        public static float getGpuScore() {
            return getFloat("BENCHMARK_GPU_SCORE", 0f);
        }

        public static void setGpuScore(float score) {
            putFloat("BENCHMARK_GPU_SCORE", score);
        }

        /** Where the benchmark came from (measured here or from the cloud). */
        public static void setSource(String source) {
            putString("BENCHMARK_SOURCE", source);
        }

        public static void setCloudBenchmarkSupported(boolean supported) {
            putBoolean("BENCHMARK_CLOUD_SUPPORTED", supported);
        }

        public static void setCloudBenchmarkInfo(String info) {
            putString("BENCHMARK_CLOUD_INFO", info);
        }

        /** The preview size the benchmark measured; 0 x 0 before any benchmark. */
        public static FrameSize getPreviewSize() {
            // Width and height are read as two separate keys into a new FrameSize on each call.
            return new FrameSize(getInt("BENCHMARK_WIDTH", 0), getInt("BENCHMARK_HEIGHT", 0));
        }

        public static void setPreviewSize(FrameSize size) {
            // Both dimensions go in one editor and one apply(). A null size throws
            // NullPointerException before anything is written.
            prefs().edit().putInt("BENCHMARK_WIDTH", size.getWidth()).putInt("BENCHMARK_HEIGHT", size.getHeight()).apply();
        }

        public static void setFrontCameraBenchmark(int level) {
            putInt("BENCHMARK_FRONT_LEVEL", level);
        }

        public static void setBackCameraBenchmark(int level) {
            putInt("BENCHMARK_BACK_LEVEL", level);
        }

        public static float getFrontZoomValue() {
            // Returns 0f until a zoom value has been stored.
            return getFloat("BENCHMARK_FRONT_ZOOM", 0f);
        }

        public static float getBackZoomValue() {
            return getFloat("BENCHMARK_BACK_ZOOM", 0f);
        }

        /** The device and its stored benchmark, one line each, for the test pages. */
        public static String getDeviceInfo() {
            // With the benchmark done at 1280x720, the line reads "Benchmark: 1280x720". If it is
            // not done, the line reads "none" even when a size is stored. The fps and score lines
            // are always printed, as "0.0" before any benchmark.
            FrameSize size = getPreviewSize();
            return "Model: " + Build.MANUFACTURER + " " + Build.MODEL
                    + "\nBenchmark: " + (isBenchmarkDone() ? size.getWidth() + "x" + size.getHeight() : "none")
                    + "\nCPU fps: " + getCpuBenchmark() + ", GPU fps: " + getGpuBenchmark()
                    + "\nCPU score: " + getCpuScore() + ", GPU score: " + getGpuScore();
        }
    }

    /** Visibility of the premium content. */
    public static final class Premium {
        private Premium() {
        }

        public static boolean isHidden() {
            // The default is false, so premium content stays visible unless the PREMIUM_HIDDEN key
            // is set to true.
            return getBoolean("PREMIUM_HIDDEN", false);
        }
    }

    /** The consultation banner response that was loaded ahead. */
    public static final class Consultation {
        private Consultation() {
        }

        public static String getPreloadResponse() {
            // The key begins with "CONSULTATION_", so the name "PRELOAD_RESPONSE" inside
            // QuickLaunchDefaults would address this same entry. Returns "" when nothing was
            // preloaded.
            return getString("CONSULTATION_PRELOAD_RESPONSE", "");
        }
    }
}
