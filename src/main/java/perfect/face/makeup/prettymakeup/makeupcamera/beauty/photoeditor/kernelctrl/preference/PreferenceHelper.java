/*
 * Static accessors for the app's settings, flags, counters and cached server data, all kept in one
 * private SharedPreferences file that getPreferences creates lazily. Most methods go through typed
 * helper pairs that write with apply, so writes return before they reach disk but reads see them
 * at once. Lists and SKU objects are stored as Gson JSON strings, and values that cannot be parsed
 * read back as empty. Values kept per entity use a key prefix followed by an id or enum name. The
 * context from AppContext must be available before the first access.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.abtest.ABTestController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuLanguages;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuStatusUpdate;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.PhotoQuality;

/**
 * The app's general settings and flags, kept in one SharedPreferences file under the keys below.
 */
public final class PreferenceHelper {

    private static final String PREFERENCE_NAME = "PreferenceHelper";
    /**
     * A single Gson instance shared by the JSON list helpers and the SKU object accessors.
     */
    private static final Gson GSON = new Gson();

    /**
     * Absent until initDefaultSettings writes false, so isFirstLaunch reads true on a fresh
     * install and again after clearAll.
     */
    private static final String KEY_FIRST_LAUNCH = "FIRST_LAUNCH";
    private static final String KEY_PHOTO_QUALITY = "PHOTO_QUALITY";
    /**
     * Written true by markRateUsShown; getDisplayRateUs returns the negation of this flag.
     */
    private static final String KEY_RATE_US_SHOWN = "HAS_RATE_THIS_APP";
    private static final String KEY_RATE_US_COUNTER = "RATE_US_COUNTER";
    private static final String KEY_RATE_US_TIME = "RATE_US_TIME";
    private static final String KEY_SHOWN_BANNER_IDS = "SHOWN_BANNER_IDS";
    /**
     * Holds the id that getSessionUuid creates on its first call.
     */
    private static final String KEY_SESSION_UUID = "SESSION_UUID";
    private static final String KEY_SKU_STATUS_UPDATE = "SKU_STATUS_UPDATE";
    private static final String KEY_SKU_TEMPLATE_VERSION = "SKU_TEMPLATE_VERSION";
    /**
     * True between markExportStart and markExportEnd. Reading true at any other time means a start
     * was recorded without a matching end.
     */
    private static final String KEY_EXPORT_RUNNING = "EXPORT_RUNNING";
    /**
     * Incremented by markExportEnd in the same apply that clears the running flag.
     */
    private static final String KEY_EXPORT_COUNT = "EXPORT_COUNT";
    /**
     * The prefixes are joined with an id or an enum name to form one key per entity. For example,
     * PREFIX_AD_SHOW_COUNT with ad unit "x" gives the key AD_SHOW_COUNT_x.
     */
    private static final String PREFIX_AD_SHOW_COUNT = "AD_SHOW_COUNT_";
    private static final String PREFIX_ENTER_COUNT = "VC_ENTER_COUNT_";
    private static final String PREFIX_RECENT_SHOW_SEEN = "VC_RECENT_SHOW_SEEN_";
    private static final String PREFIX_CATEGORY_MODIFIED = "KEY_BEAUTY_CATEGORY_";
    private static final String PREFIX_FILM_TOTAL = "KEY_BEAUTY_FILM_TOTAL_";
    private static final String PREFIX_BRAND_CLICKED = "IS_BRAND_ICON_CLICK_";

    /**
     * Set once by getPreferences; volatile so the double-checked lock publishes a fully built
     * wrapper.
     */
    private static volatile Preferences preferences;

    private PreferenceHelper() {
    }

    /** The SharedPreferences file that holds these settings, with a few bulk helpers. */
    public static final class Preferences {
        private final SharedPreferences sharedPreferences;

        Preferences(SharedPreferences sharedPreferences) {
            this.sharedPreferences = sharedPreferences;
        }

        public SharedPreferences get() {
            return sharedPreferences;
        }

        /**
         * All removals go into one editor and one apply, so they take effect together; an empty
         * iterable applies an empty edit. Keys that are not stored are ignored.
         */
        public void removeKeys(Iterable<String> keys) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (String key : keys) {
                editor.remove(key);
            }
            editor.apply();
        }

        public void clear() {
            // Wipes every key in this file, including FIRST_LAUNCH and SESSION_UUID, so afterwards
            // isFirstLaunch reads true and getSessionUuid makes a new id.
            sharedPreferences.edit().clear().apply();
        }
    }

    /**
     * Double-checked lazy initialisation on the class lock. Later calls return the same wrapper
     * without locking.
     */
    public static Preferences getPreferences() {
        if (preferences == null) {
            synchronized (PreferenceHelper.class) {
                if (preferences == null) {
                    preferences = new Preferences(AppContext.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE));
                }
            }
        }
        return preferences;
    }

    private static SharedPreferences prefs() {
        // Every typed helper below reads and writes through this one file.
        return getPreferences().get();
    }

    // region Generic values

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        // Like all the setters here, this uses apply(): the disk write is asynchronous, and the
        // in-memory value changes at once.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** Adds one to the value under the key (starting from the default) and returns the new value. */
    public static synchronized int increaseInt(String key, int defaultValue) {
        // Synchronized on the class, so two concurrent callers of this method never both read the
        // same old value. For example, with an absent key and default 0, it stores 1 and returns
        // 1; the next call stores and returns 2.
        int value = getInt(key, defaultValue) + 1;
        setInt(key, value);
        return value;
    }

    private static long getLong(String key, long defaultValue) {
        // A stored value of another type under the same key makes SharedPreferences throw
        // ClassCastException; the same holds for every typed getter here.
        return prefs().getLong(key, defaultValue);
    }

    private static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloat(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    /**
     * The float setter, used by setSkuTemplateVersion.
     */
    public static void put(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    /**
     * SharedPreferences treats a null value as removing the key, so later reads return the
     * caller's default.
     */
    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static void remove(String key) {
        // After removal, every getter returns its default for this key.
        prefs().edit().remove(key).apply();
    }

    public static void clearAll() {
        getPreferences().clear();
    }

    private static List<String> getStringList(String key) {
        // Decodes a JSON array of strings. A missing key, an empty value, a JSON null or malformed
        // JSON each give a new empty ArrayList, so callers may always change the returned list.
        String json = getString(key, "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            // Gson returns null for the JSON literal null, which the next line turns into an empty
            // list.
            List<String> list = GSON.fromJson(json, new TypeToken<List<String>>() {}.getType());
            return list != null ? list : new ArrayList<String>();
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    private static void setStringList(String key, Collection<String> values) {
        // The copy into an ArrayList makes any Collection, a LinkedHashSet for example, serialise
        // as a JSON array in its iteration order. A null collection stores "", which getStringList
        // reads back as an empty list.
        putString(key, values == null ? "" : GSON.toJson(new ArrayList<>(values)));
    }

    // endregion

    // region Launch, rate us and settings

    public static boolean isFirstLaunch() {
        return getBoolean(KEY_FIRST_LAUNCH, true);
    }

    /** Writes the defaults of the general settings and marks the first launch as done. */
    public static void initDefaultSettings() {
        // All four values go into one apply and overwrite anything already stored under these
        // keys, including settings the user changed before.
        SharedPreferences.Editor editor = prefs().edit();
        editor.putBoolean("WATERMARK_ENABLED", true);
        editor.putBoolean("PUSH_NOTIFICATION_ENABLED", true);
        editor.putString("PHOTO_SAVE_PATH", "Local");
        editor.putBoolean(KEY_FIRST_LAUNCH, false);
        editor.apply();
    }

    /** Writes the defaults of the camera settings. */
    public static void initDefaultCameraSettings() {
        // Overwrites only these four camera keys in one apply; other camera keys, such as the
        // flash mode, keep their stored value or their default.
        SharedPreferences.Editor editor = prefs().edit();
        editor.putBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false);
        editor.putBoolean("CAMERA_SETTING_MIRROR", true);
        editor.putBoolean("CAMERA_SETTING_VIBRATE", true);
        editor.putBoolean("CAMERA_SETTING_BEAUTY", true);
        editor.apply();
    }

    public static PhotoQuality getPhotoQuality() {
        // Stored as the enum constant's name. A name that matches no PhotoQuality constant falls
        // back to HIGH.
        String name = getString(KEY_PHOTO_QUALITY, PhotoQuality.HIGH.name());
        try {
            return PhotoQuality.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PhotoQuality.HIGH;
        }
    }

    public static void setPhotoQuality(PhotoQuality quality) {
        // quality must not be null, because name() is called on it.
        putString(KEY_PHOTO_QUALITY, quality.name());
    }

    public static String getPqSetting() {
        // Returns the raw stored name, without the check against PhotoQuality that getPhotoQuality
        // makes.
        return getString(KEY_PHOTO_QUALITY, PhotoQuality.HIGH.name());
    }

    public static void markRateUsShown() {
        setBoolean(KEY_RATE_US_SHOWN, true);
    }

    public static boolean getDisplayRateUs() {
        // True until markRateUsShown stores the flag; clearAll makes it true again.
        return !getBoolean(KEY_RATE_US_SHOWN, false);
    }

    public static void setRateUsCounter(int count) {
        setInt(KEY_RATE_US_COUNTER, count);
    }

    public static void resetRateUsTime() {
        // Stores the current wall-clock time in milliseconds since the epoch.
        setLong(KEY_RATE_US_TIME, System.currentTimeMillis());
    }

    public static boolean hasShownTryMore() {
        return getBoolean("HAS_SHOWN_TRY_MORE", false);
    }

    public static String getAppLaunchTime() {
        return getString("APP_LAUNCH_TIME", "");
    }

    public static boolean isWatermarkEnabled() {
        return getBoolean("WATERMARK_ENABLED", true);
    }

    public static int getWatermarkIndex() {
        return getInt("WATERMARK_INDEX", 0);
    }

    public static void setWatermarkIndex(int index) {
        setInt("WATERMARK_INDEX", index);
    }

    public static boolean isPushNotificationEnabled() {
        return getBoolean("PUSH_NOTIFICATION_ENABLED", true);
    }

    public static void setPushNotificationEnabled(boolean enabled) {
        setBoolean("PUSH_NOTIFICATION_ENABLED", enabled);
    }

    public static boolean isNotificationEnabled() {
        // Reads the same PUSH_NOTIFICATION_ENABLED key as isPushNotificationEnabled.
        return isPushNotificationEnabled();
    }

    /** The session id of this install, made once and kept. */
    public static synchronized String getSessionUuid() {
        // Makes a random UUID on the first call and stores it, so later calls return the same
        // string until clearAll removes it. Being synchronized keeps two concurrent first calls
        // from producing different ids.
        String uuid = getString(KEY_SESSION_UUID, "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            putString(KEY_SESSION_UUID, uuid);
        }
        return uuid;
    }

    public static String getPictureLabels() {
        return getString("PICTURE_LABELS", "");
    }

    public static List<String> getPictureS3Names() {
        return getStringList("PICTURE_S3_NAMES");
    }

    public static void markExportStart() {
        setBoolean(KEY_EXPORT_RUNNING, true);
    }

    /** Ends an export that {@link #markExportStart()} began and counts it. */
    public static void markExportEnd() {
        // Clears the running flag and raises the count in one apply. For example, a stored count
        // of 3 becomes 4, and an absent count becomes 1.
        prefs().edit().putBoolean(KEY_EXPORT_RUNNING, false).putInt(KEY_EXPORT_COUNT, getInt(KEY_EXPORT_COUNT, 0) + 1).apply();
    }

    public static int getUpgradeNoticeShownCount() {
        return getInt("UPGRADE_NOTICE_SHOWN_COUNT", 0);
    }

    public static void increaseUpgradeNoticeShownCount() {
        // The new count from increaseInt is discarded; the first call stores 1.
        increaseInt("UPGRADE_NOTICE_SHOWN_COUNT", 0);
    }

    public static long getUpgradeNoticeLastTime() {
        // 0 when the time has never been set.
        return getLong("UPGRADE_NOTICE_LAST_TIME", 0L);
    }

    public static void setUpgradeNoticeLastTime(long time) {
        setLong("UPGRADE_NOTICE_LAST_TIME", time);
    }

    public static boolean isDebugInfoEnabled() {
        return getBoolean("DEBUG_INFO_ENABLED", false);
    }

    public static boolean isRacingModeOn() {
        return getBoolean("RACING_MODE", false);
    }

    public static void setRacingModeOn(boolean on) {
        setBoolean("RACING_MODE", on);
    }

    public static String getAccount() {
        return getString("ACCOUNT", "");
    }

    public static void saveAccount(String account) {
        putString("ACCOUNT", account);
    }

    public static String getInitResponse() {
        return getString("INIT_RESPONSE", "");
    }

    public static void setInitResponse(String json) {
        putString("INIT_RESPONSE", json);
    }

    public static ABTestController.ABTestSkinCareIntro getSkinCareIntro() {
        try {
            // A missing key gives the name UNDEFINED and so UNDEFINED; a stored name that matches
            // no constant also gives UNDEFINED through the catch.
            return ABTestController.ABTestSkinCareIntro.valueOf(getString("AB_TEST_SKIN_CARE_INTRO", ABTestController.ABTestSkinCareIntro.UNDEFINED.name()));
        } catch (IllegalArgumentException e) {
            return ABTestController.ABTestSkinCareIntro.UNDEFINED;
        }
    }

    // endregion

    // region Camera

    public static boolean isFacingBack() {
        return getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false);
    }

    public static void setFacingBack(boolean back) {
        setBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", back);
    }

    public static String getFlashMode() {
        // Stored as a free string with "off" as the default; nothing here checks it against a set
        // of modes.
        return getString("CAMERA_SETTING_FLASH_MODE", "off");
    }

    public static void setFlashMode(String mode) {
        putString("CAMERA_SETTING_FLASH_MODE", mode);
    }

    public static boolean isMirrorEnabled() {
        return getBoolean("CAMERA_SETTING_MIRROR", true);
    }

    public static boolean isVibrateEnabled() {
        return getBoolean("CAMERA_SETTING_VIBRATE", true);
    }

    public static boolean isBeautyEnabled() {
        return getBoolean("CAMERA_SETTING_BEAUTY", true);
    }

    public static boolean isPreviewEffectEnabled() {
        return getBoolean("CAMERA_SETTING_PREVIEW_EFFECT", true);
    }

    public static boolean getPreviewOption() {
        // Reads the same key as isPreviewEffectEnabled.
        return isPreviewEffectEnabled();
    }

    public static boolean isLowLightEnabled() {
        return getBoolean("CAMERA_SETTING_LOW_LIGHT", false);
    }

    public static int getHighFpsSetting() {
        return getInt("CAMERA_SETTING_HIGH_FPS", 0);
    }

    public static boolean useCpuBenchmark() {
        return getBoolean("CAMERA_USE_CPU_BENCHMARK", true);
    }

    public static boolean useGpuBenchmark() {
        return getBoolean("CAMERA_USE_GPU_BENCHMARK", true);
    }

    public static int getFaceReshaperIntensity() {
        // 50 when the key has never been stored; getEyeEnlargerIntensity uses the same default for
        // its own key.
        return getInt("CAMERA_FACE_RESHAPER_INTENSITY", 50);
    }

    public static int getEyeEnlargerIntensity() {
        return getInt("CAMERA_EYE_ENLARGER_INTENSITY", 50);
    }

    public static boolean hasSkinSmoothLevel() {
        // Tells an absent key from a stored 0, which getSkinSmoothLevel cannot do because it
        // returns 0 in both cases.
        return prefs().contains("SKIN_SMOOTH_LEVEL");
    }

    public static int getSkinSmoothLevel() {
        return getInt("SKIN_SMOOTH_LEVEL", 0);
    }

    public static boolean isFirstLocationRequest() {
        // Negated: true until markLocationRequested stores the flag.
        return !getBoolean("LOCATION_REQUESTED", false);
    }

    public static void markLocationRequested() {
        setBoolean("LOCATION_REQUESTED", true);
    }

    public static boolean isAcneTutorialShown() {
        return getBoolean("ACNE_TUTORIAL_SHOWN", false);
    }

    public static void setAcneTutorialShown(boolean shown) {
        setBoolean("ACNE_TUTORIAL_SHOWN", shown);
    }

    public static boolean isOpenSoundWarningShown() {
        return getBoolean("OPEN_SOUND_WARNING_SHOWN", false);
    }

    public static void setOpenSoundWarningShown(boolean shown) {
        setBoolean("OPEN_SOUND_WARNING_SHOWN", shown);
    }

    public static void setAiCamFirstTime(boolean first) {
        setBoolean("AI_CAM_FIRST_TIME", first);
    }

    public static void setHairCamMode(boolean enabled) {
        setBoolean("HAIR_CAM_MODE", enabled);
    }

    public static void saveLastCategory(Enum<?> category) {
        // Stores the constant's name, or "" for null.
        putString("LIVE_LAST_CATEGORY", category == null ? "" : category.name());
    }

    public static void setColorEffectMode(Enum<?> mode) {
        putString("LIVE_COLOR_EFFECT_MODE", mode == null ? "" : mode.name());
    }

    public static boolean isEyeBrowTipShown() {
        return getBoolean("EYE_BROW_TIP_SHOWN", false);
    }

    public static void setEyeBrowTipShown() {
        setBoolean("EYE_BROW_TIP_SHOWN", true);
    }

    public static boolean isLipstickCategoryClicked() {
        return getBoolean("LIPSTICK_CATEGORY_CLICKED", false);
    }

    public static void setLipstickCategoryClicked(boolean clicked) {
        setBoolean("LIPSTICK_CATEGORY_CLICKED", clicked);
    }

    public static int getLipstickCategoryHintCount() {
        return getInt("LIPSTICK_CATEGORY_HINT_COUNT", 0);
    }

    public static void increaseLipstickCategoryHintCount() {
        // Uses the synchronized increaseInt, so the first call stores 1.
        increaseInt("LIPSTICK_CATEGORY_HINT_COUNT", 0);
    }

    // endregion

    // region Badges and red dots

    public static void setPremiumTipShown(boolean shown) {
        setBoolean("PREMIUM_TIP_SHOWN", shown);
    }

    public static boolean isPremiumRedDotDismissed() {
        // Reads PREMIUM_TIP_SHOWN, the key that setPremiumTipShown writes, so marking the tip
        // shown also makes this return true.
        return getBoolean("PREMIUM_TIP_SHOWN", false);
    }

    public static boolean shouldShowFavoriteRedDot() {
        return getBoolean("FAVORITE_RED_DOT", false);
    }

    public static void setShowFavoriteRedDot(boolean show) {
        setBoolean("FAVORITE_RED_DOT", show);
    }

    public static void setFavoriteRedDotVisible(boolean visible) {
        // Writes the same FAVORITE_RED_DOT key as setShowFavoriteRedDot.
        setShowFavoriteRedDot(visible);
    }

    public static void setFavoriteRedDotPending(boolean pending) {
        setBoolean("FAVORITE_RED_DOT_PENDING", pending);
    }

    public static void setShowLiveLookRedDot(boolean show) {
        setBoolean("LIVE_LOOK_RED_DOT", show);
    }

    public static void setFavoriteAdded(boolean added) {
        setBoolean("FAVORITE_ADDED", added);
    }

    public static void setShowFavoriteBadge(boolean show) {
        setBoolean("FAVORITE_BADGE", show);
    }

    public static void setFavoriteUpdated(boolean updated) {
        setBoolean("FAVORITE_UPDATED", updated);
    }

    public static void setFavoriteTabUpdated(boolean updated) {
        setBoolean("FAVORITE_TAB_UPDATED", updated);
    }

    public static void setCameraTileClicked(boolean clicked) {
        setBoolean("CAMERA_TILE_CLICKED", clicked);
    }

    public static boolean hasSeenUserLooks() {
        return getBoolean("HAS_SEEN_USER_LOOKS", false);
    }

    public static boolean isPremiumCollectionVisited() {
        return getBoolean("PREMIUM_COLLECTION_VISITED", false);
    }

    /** Marks that the camera prompted the brand bar once. */
    public static void setCameraPrompted(boolean prompted) {
        setBoolean("CAMERA_BRAND_PROMPTED", prompted);
    }

    public static boolean isBrandClicked(Enum<?> beautyMode) {
        // The key is the prefix plus the enum's toString, which is the constant's name unless the
        // enum overrides it. A constant LIPSTICK gives IS_BRAND_ICON_CLICK_LIPSTICK, and a null
        // mode gives a key ending in "null".
        return getBoolean(PREFIX_BRAND_CLICKED + beautyMode, false);
    }

    public static void setBrandClicked(Enum<?> beautyMode, boolean clicked) {
        setBoolean(PREFIX_BRAND_CLICKED + beautyMode, clicked);
    }

    // endregion

    // region Banners, ads and promotions

    public static List<String> getShownBannerIds() {
        // Always a mutable list, empty when nothing is stored or the value cannot be parsed.
        return getStringList(KEY_SHOWN_BANNER_IDS);
    }

    public static synchronized void addShownBannerIds(String[] ids) {
        // Merges into the stored ids, keeping first-seen order and dropping duplicates; stored [a,
        // b] plus {b, c} saves [a, b, c]. Being synchronized keeps concurrent callers of this
        // method from losing each other's ids. ids must not be null.
        Set<String> shown = new LinkedHashSet<>(getShownBannerIds());
        shown.addAll(Arrays.asList(ids));
        setStringList(KEY_SHOWN_BANNER_IDS, shown);
    }

    public static void clearShownBannerIds() {
        remove(KEY_SHOWN_BANNER_IDS);
    }

    public static String getLauncherBannerLastSeenId() {
        List<String> shown = getShownBannerIds();
        // The last id in stored order, or "" when none is stored. Re-adding an id that is already
        // stored does not move it to the end.
        return shown.isEmpty() ? "" : shown.get(shown.size() - 1);
    }

    public static void clearLauncherBannerState() {
        // Removes the same key as clearShownBannerIds.
        clearShownBannerIds();
    }

    public static int getAdShowCount(String adUnit) {
        return getInt(PREFIX_AD_SHOW_COUNT + adUnit, 0);
    }

    public static void resetAdUnit(String adUnit) {
        // Removes the counter, so getAdShowCount reads 0 afterwards.
        remove(PREFIX_AD_SHOW_COUNT + adUnit);
    }

    public static long getPromotingClickTime() {
        // 0 when no click time has been stored.
        return getLong("PROMOTING_CLICK_TIME", 0L);
    }

    public static void setPromotingClickTime(long time) {
        setLong("PROMOTING_CLICK_TIME", time);
    }

    public static boolean isRemindPopupShown() {
        return getBoolean("REMIND_POPUP_SHOWN", false);
    }

    public static void setRemindPopupShown(boolean shown) {
        setBoolean("REMIND_POPUP_SHOWN", shown);
    }

    public static List<String> getInplacePromoteCollection() {
        // Mutable list, empty when the key is absent or cannot be parsed.
        return getStringList("INPLACE_PROMOTE_COLLECTION");
    }

    public static List<String> getCollectionOrder() {
        // The stored order of the collection guids that setIapCollectionGuids writes.
        return getStringList("IAP_COLLECTION_GUIDS");
    }

    public static void setIapCollectionGuids(List<String> guids) {
        setStringList("IAP_COLLECTION_GUIDS", guids);
    }

    public static void setIapCollectionMetadata(String json) {
        putString("IAP_COLLECTION_METADATA", json);
    }

    public static void removeCollection(String guid) {
        // getStringList returns a mutable copy, so the removal works in place. remove drops only
        // the first match, and the list is saved back only when something was removed.
        List<String> guids = getCollectionOrder();
        if (guids.remove(guid)) {
            setIapCollectionGuids(guids);
        }
    }

    // endregion

    // region Video consultation, consultation devices and result page actions

    public static long getEnterCount(long userId) {
        // The key is the prefix plus the decimal user id; user 42 gives VC_ENTER_COUNT_42.
        return getLong(PREFIX_ENTER_COUNT + userId, 0L);
    }

    public static void resetEnterCount(long userId) {
        // Removal makes getEnterCount read 0 for this user.
        remove(PREFIX_ENTER_COUNT + userId);
    }

    public static boolean isRecentShowBadgeVisible(long userId) {
        // Visible until setRecentShowSeen stores true for that user.
        return !getBoolean(PREFIX_RECENT_SHOW_SEEN + userId, false);
    }

    public static void setRecentShowSeen(long userId, boolean seen) {
        setBoolean(PREFIX_RECENT_SHOW_SEEN + userId, seen);
    }

    public static boolean isCMDeviceStatusCorrect() {
        return getBoolean("CM_DEVICE_STATUS_CORRECT", true);
    }

    public static void setCMDeviceStatusCorrect(boolean correct) {
        setBoolean("CM_DEVICE_STATUS_CORRECT", correct);
    }

    public static void setTargetAction(String action) {
        putString("RESULT_PAGE_TARGET_ACTION", action);
    }

    public static void setFeatureRoomActions(List<String> actions) {
        setStringList("RESULT_PAGE_FEATURE_ROOM_ACTIONS", actions);
    }

    public static void setLookGuid(String guid) {
        putString("RESULT_PAGE_LOOK_GUID", guid);
    }

    public static void setBarcodeModeFlag(boolean flag) {
        setBoolean("BARCODE_MODE", flag);
    }

    public static String getCloudLookRecentIds() {
        return getString("CLOUD_LOOK_RECENT_IDS", "");
    }

    public static void setCloudLookRecentIds(String json) {
        putString("CLOUD_LOOK_RECENT_IDS", json);
    }

    public static void setTemplateUpdateInfo(String info) {
        putString("TEMPLATE_UPDATE_INFO", info);
    }

    // endregion

    // region Logos, templates, categories and Ibon

    public static String getSkuSeriesLogoPaths() {
        return getString("SKU_SERIES_LOGO_PATHS", "");
    }

    public static void setSkuSeriesLogoPaths(String paths) {
        putString("SKU_SERIES_LOGO_PATHS", paths);
    }

    public static String getCustomerLogoPaths() {
        return getString("CUSTOMER_LOGO_PATHS", "");
    }

    public static void setCustomerLogoPaths(String paths) {
        putString("CUSTOMER_LOGO_PATHS", paths);
    }

    public static String getSeriesCustomerUrls() {
        return getString("SERIES_CUSTOMER_URLS", "");
    }

    public static void setSeriesCustomerUrls(String urls) {
        putString("SERIES_CUSTOMER_URLS", urls);
    }

    public static float getSkuTemplateVersion(float defaultValue) {
        return getFloat(KEY_SKU_TEMPLATE_VERSION, defaultValue);
    }

    public static void setSkuTemplateVersion(float version) {
        put(KEY_SKU_TEMPLATE_VERSION, version);
    }

    public static SkuStatusUpdate getSkuStatusUpdate() {
        // A missing, empty or unparseable value, or JSON null, gives a new default
        // SkuStatusUpdate, so the result is never null.
        String json = getString(KEY_SKU_STATUS_UPDATE, "");
        SkuStatusUpdate update = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                update = GSON.fromJson(json, SkuStatusUpdate.class);
            } catch (RuntimeException ignored) {
                // A value that no longer parses counts as no update.
            }
        }
        return update != null ? update : new SkuStatusUpdate();
    }

    public static void setSkuStatusUpdate(SkuStatusUpdate update) {
        // Gson writes a null update as the string "null", which getSkuStatusUpdate reads back as a
        // default object.
        putString(KEY_SKU_STATUS_UPDATE, GSON.toJson(update));
    }

    /** The languages whose SKU metadata was last stored; none when nothing was stored. */
    public static SkuLanguages getSkuLanguages() {
        // Follows the same rule as getSkuStatusUpdate: any missing, empty or unparseable value
        // gives a new default SkuLanguages, never null.
        String json = getString("SKU_LANGUAGES", "");
        SkuLanguages languages = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                languages = GSON.fromJson(json, SkuLanguages.class);
            } catch (RuntimeException ignored) {
                // A value that no longer parses counts as no record.
            }
        }
        return languages != null ? languages : new SkuLanguages();
    }

    public static void setSkuLanguages(SkuLanguages languages) {
        // Overwrites the whole stored record with the new JSON.
        putString("SKU_LANGUAGES", GSON.toJson(languages));
    }

    public static long getCategoryModifiedTime(String categoryId, long defaultValue) {
        // The key is the prefix plus the category id string; removeBeautyCategoryLastModified
        // deletes the same key.
        return getLong(PREFIX_CATEGORY_MODIFIED + categoryId, defaultValue);
    }

    public static void setCategoryModifiedTime(String categoryId, long time) {
        // Stored as a long; reading the key with getInt would throw ClassCastException.
        setLong(PREFIX_CATEGORY_MODIFIED + categoryId, time);
    }

    public static void removeBeautyCategoryLastModified(String categoryId) {
        remove(PREFIX_CATEGORY_MODIFIED + categoryId);
    }

    public static long getFilmTotal(long categoryId, long defaultValue) {
        // The long category id is appended to the prefix in decimal; category 7 gives
        // KEY_BEAUTY_FILM_TOTAL_7.
        return getLong(PREFIX_FILM_TOTAL + categoryId, defaultValue);
    }

    public static void setFilmTotal(long categoryId, long total) {
        setLong(PREFIX_FILM_TOTAL + categoryId, total);
    }

    public static void removeBeautyFilmTotalCount(long categoryId) {
        remove(PREFIX_FILM_TOTAL + categoryId);
    }

    public static int getCategoryVersion(int defaultValue) {
        // The caller supplies the default returned while no version is stored.
        return getInt("BEAUTY_CATEGORY_VERSION", defaultValue);
    }

    public static void setCategoryVersion(int version) {
        setInt("BEAUTY_CATEGORY_VERSION", version);
    }

    public static long getNoticeVersion(long defaultValue) {
        // Stored as a long, apart from the string NOTICE_ID that setNoticeId writes.
        return getLong("NOTICE_VERSION", defaultValue);
    }

    public static void setNoticeVersion(long version) {
        setLong("NOTICE_VERSION", version);
    }

    public static void setNoticeId(String noticeId) {
        putString("NOTICE_ID", noticeId);
    }

    public static String getHtmlPackUrl() {
        return getString("IBON_HTML_PACK_URL", "");
    }

    public static void setHtmlPackUrl(String url) {
        putString("IBON_HTML_PACK_URL", url);
    }

    public static void removeIbonHtmlPackUrl() {
        // Removal makes both getHtmlPackUrl and getIbonUrl return "".
        remove("IBON_HTML_PACK_URL");
    }

    public static String getIbonUrl() {
        // Reads the same IBON_HTML_PACK_URL key as getHtmlPackUrl.
        return getHtmlPackUrl();
    }

    public static List<String> getCollages() {
        return getStringList("IBON_COLLAGES");
    }

    public static void setCollages(List<String> collages) {
        setStringList("IBON_COLLAGES", collages);
    }

    public static List<String> getCollageSetting() {
        // Returns the same stored list as getCollages.
        return getCollages();
    }

    // endregion

    // region Performance check

    public static boolean hasRunPerformanceCheck() {
        // Written true by setPerformanceCheckRun; separate from PERFORMANCE_CHECK_RESULT, which
        // setPerformanceCheckResult writes and isPerformanceCheckDone reads.
        return getBoolean("PERFORMANCE_CHECK_RUN", false);
    }

    public static void setPerformanceCheckRun() {
        setBoolean("PERFORMANCE_CHECK_RUN", true);
    }

    public static boolean isPerformanceCheckDone() {
        // False both before any result is stored and after a false result is stored;
        // hasRunPerformanceCheck tells these two cases apart.
        return getBoolean("PERFORMANCE_CHECK_RESULT", false);
    }

    public static void setPerformanceCheckResult(boolean enabled) {
        setBoolean("PERFORMANCE_CHECK_RESULT", enabled);
    }

    // endregion
}
