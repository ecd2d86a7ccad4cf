/*
 * Drives the banner pipeline: it fetches an ad unit's item list from the network, compares each
 * banner with the stored history, downloads and unzips changed banner archives into per-banner
 * folders, and writes the merged history back through BannerPrefs. The shared pendingDownloads map
 * tracks in-flight work across RxJava threads and is checked before starting a download or
 * deciding on a refresh. The class also parses the stored JSON, resets state when language or
 * country changes, and supplies timing rules such as request expiry and a rotation period floor.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadRequest;
import com.pf.common.network.Downloader;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestKeys;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads.AdUnitBundle;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public class BannerUtils {

    /**
     * Each constant pairs a type string with the ad unit IDs requested for it. downloadBanners
     * uses the type string as the history key prefix, and DEFAULT_LANDING_BRAND's type is used
     * directly as a prefs key.
     */
    public enum BannerAdUnitType {
        GENERIC_LAUNCHER_BANNER("GENERIC_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_LAUNCHER_BANNER_ROTATE")),
        CONSULTATION_LAUNCHER_BANNER("CONSULTATION_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_CONSULTATION_BANNER")),
        LAUNCHER_BANNER_BOTTOM("LAUNCHER_BANNER_BOTTOM", ImmutableList.of("live_show_card_android")),
        DEDEFP("DEDEFP", ImmutableList.of("YMK-Launcher-DeDEFP-Tile")),
        ONE_ON_ONE("ONE_ON_ONE", ImmutableList.of("BA_1-1_launcher_tile_android")),
        /**
         * Takes its list from DefaultLandingBrand: one ID per constant, in declaration order.
         */
        DEFAULT_LANDING_BRAND("DEFAULT_LANDING_BRAND", DefaultLandingBrand.getAllAdUnitIds());

        private final String type;
        private final List<String> adUnitIds;

        BannerAdUnitType(final String type, final List<String> adUnitIds) {
            this.type = type;
            this.adUnitIds = adUnitIds;
        }

        public String getType() {
            return type;
        }

        public List<String> getAdUnitIds() {
            return adUnitIds;
        }
    }

    /**
     * Maps each landing brand slot to its ad unit ID and the BeautyMode it applies to. Several
     * slots share a mode, for example SKIN_TONER for both foundation entries.
     */
    public enum DefaultLandingBrand {
        LIVE_CAM_FOUNDATION("LIVE_CAM_FOUNDATION", "YMK-Live-Cam-Foundation", BeautyMode.SKIN_TONER),
        LIVE_CAM_BLUSH("LIVE_CAM_BLUSH", "YMK-Live-Cam-Blush", BeautyMode.BLUSH),
        LIVE_CAM_LIPSTICK("LIVE_CAM_LIPSTICK", "YMK-Live-Cam-Lip-Color", BeautyMode.LIP_STICK),
        LIVE_CAM_EYE_LINER("LIVE_CAM_EYE_LINER", "YMK-Live-Cam-Eye-Liner", BeautyMode.EYE_LINES),
        LIVE_CAM_EYELASHES("LIVE_CAM_EYELASHES", "YMK-Live-Cam-Eyelashes", BeautyMode.EYE_LASHES),
        LIVE_CAM_EYE_SHADOW("LIVE_CAM_EYE_SHADOW", "YMK-Live-Cam-Eye-Shadow", BeautyMode.EYE_SHADOW),
        LIVE_CAM_EYE_BROW("LIVE_CAM_EYE_BROW", "YMK-Live-Cam-EyeBrow", BeautyMode.EYE_BROW),
        LIVE_CAM_EYE_COLOR("LIVE_CAM_EYE_COLOR", "YMK-Live-Cam-Eye-Color", BeautyMode.EYE_CONTACT),
        PHOTO_EDIT_FOUNDATION("PHOTO_EDIT_FOUNDATION", "YMK-Photo-Edit-Foundation", BeautyMode.SKIN_TONER),
        PHOTO_EDIT_BLUSH("PHOTO_EDIT_BLUSH", "YMK-Photo-Edit-Blush", BeautyMode.BLUSH),
        PHOTO_EDIT_LIPSTICK("PHOTO_EDIT_LIPSTICK", "YMK-Photo-Edit-Lip-Color", BeautyMode.LIP_STICK),
        PHOTO_EDIT_CONTOUR("PHOTO_EDIT_CONTOUR", "YMK-Photo-Edit-Contour", BeautyMode.FACE_CONTOUR),
        PHOTO_EDIT_EYE_LINER("PHOTO_EDIT_EYE_LINER", "YMK-Photo-Edit-Eye-Liner", BeautyMode.EYE_LINES),
        PHOTO_EDIT_EYELASHES("PHOTO_EDIT_EYELASHES", "YMK-Photo-Edit-Eyelashes", BeautyMode.EYE_LASHES),
        PHOTO_EDIT_EYE_SHADOW("PHOTO_EDIT_EYE_SHADOW", "YMK-Photo-Edit-Eye-Shadow", BeautyMode.EYE_SHADOW),
        PHOTO_EDIT_EYE_BROWS("PHOTO_EDIT_EYE_BROWS", "YMK-Photo-Edit-Eyebrows", BeautyMode.EYE_BROW),
        PHOTO_EDIT_EYE_COLOR("PHOTO_EDIT_EYE_COLOR", "YMK-Photo-Edit-Eye-Color", BeautyMode.EYE_CONTACT),
        PHOTO_EDIT_HAIR_COLOR("PHOTO_EDIT_HAIR_COLOR", "YMK-Photo-Edit-Hair-Color", BeautyMode.HAIR_DYE),
        PHOTO_EDIT_HAIR_STYLE("PHOTO_EDIT_HAIR_STYLE", "YMK-Photo-Edit-Hair-Style", BeautyMode.WIG),
        PHOTO_EDIT_EYE_WEAR("PHOTO_EDIT_EYE_WEAR", "YMK-Photo-Edit-Eyewear", BeautyMode.EYE_WEAR),
        PHOTO_EDIT_HEADBAND("PHOTO_EDIT_HEADBAND", "YMK-Photo-Edit-Headband", BeautyMode.HAIR_BAND),
        PHOTO_EDIT_NECKLACE("PHOTO_EDIT_NECKLACE", "YMK-Photo-Edit-Necklace", BeautyMode.NECKLACE),
        PHOTO_EDIT_EARRING("PHOTO_EDIT_EARRING", "YMK-Photo-Edit-Earrings", BeautyMode.EARRINGS),
        PHOTO_EDIT_HAT("PHOTO_EDIT_HAT", "YMK-Photo-Edit-Hat", BeautyMode.HAT),
        ;

        private final String type;
        private final String adUnitId;
        private final BeautyMode beautyMode;

        DefaultLandingBrand(final String type, final String adUnitId, final BeautyMode beautyMode) {
            this.type = type;
            this.adUnitId = adUnitId;
            this.beautyMode = beautyMode;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        /**
         * Builds a new list on each call.
         */
        public static List<String> getAllAdUnitIds() {
            List<String> result = new ArrayList<>();
            for (DefaultLandingBrand defaultLandingBrand : DefaultLandingBrand.values()) {
                result.add(defaultLandingBrand.getAdUnitId());
            }
            return result;
        }
    }

    /**
     * Shared across fetch and download threads. hasChanged and clearIfChanged read entries keyed
     * by ad unit type, while downloadAndUnzip adds entries keyed by banner item ID, with that same
     * ID as the value. The download callbacks remove entries while holding the map's lock.
     */
    static final HashMap<String, String> pendingDownloads = new HashMap<>();
    static boolean enabled = true;
    /**
     * Pretty printing applies to every JSON string this class writes to prefs.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Stores the current language and country as the new baseline, then drops all cached results
     * and histories. After this, a stored result reads as empty and parses to null, so
     * needsRefresh reports it as invalid.
     */
    static void updateLocaleState() {
        BannerPrefs.setCurrentLanguage(Value.getLanguage());
        BannerPrefs.setCurrentCountry(CommonParams.getCountry());
        BannerPrefs.clearAll();
    }

    /**
     * Builds <external files dir>/banner_control/ with a trailing separator, so callers can append
     * a banner item ID directly. Returns null if the folder cannot be created or the lookup
     * throws.
     */
    static String getBannerDirectory() {
        String path;
        try {
            StringBuilder bannerDirectoryBuilder = new StringBuilder();
            bannerDirectoryBuilder
                    .append(Globals.getInstance().getApplicationContext().getExternalFilesDir(null))
                    .append(File.separator)
                    .append("banner_control")
                    .append(File.separator);
            path = bannerDirectoryBuilder.toString();
            File file = new File(path);
            if(!file.exists()){
                if(!file.mkdirs()) {
                    return null;
                }
            }
        } catch (Exception e) {
            Log.error("BannerUtils", e.toString());
            e.printStackTrace();
            return null;
        }
        return path;
    }

    /**
     * Removes the banner_image folder, which is separate from banner_control. Any failure is only
     * printed.
     */
    static void deleteBannerImages() {
        try {
            String bannerDirectory = Globals.getInstance().getApplicationContext().getExternalFilesDir(null) + File.separator + "banner_image" + File.separator;
            StreamUtils.delete(new File(bannerDirectory));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A current value that is empty never counts as a change. Example: stored language "" and
     * current "en" gives true, while a current value of "" gives false whatever was stored.
     */
    static boolean isLocaleChanged() {
        final String prevLocale = BannerPrefs.getCurrentLanguage();
        final String currLocale = Value.getLanguage();
        final String prevCountry = BannerPrefs.getCurrentCountry();
        final String currCountry = CommonParams.getCountry();
        return !TextUtils.isEmpty(currLocale) && !currLocale.equals(prevLocale) ||
                !TextUtils.isEmpty(currCountry) && !currCountry.equals(prevCountry);
    }

    /**
     * Never returns null: unparsable or empty JSON yields a new empty list.
     */
    static ArrayList<AdUnitBundle.Banner> parseHistory(final String historyStringData) {
        ArrayList<AdUnitBundle.Banner> historyData = null;
        try {
            historyData = gson.fromJson(historyStringData, new TypeToken<List<AdUnitBundle.Banner>>() {}.getType());
        } catch (Exception e) {
            // ignore
        }
        if (CollectionUtils.isEmpty(historyData)) {
            return new ArrayList<>();
        }
        return historyData;
    }

    /**
     * Returns null when parsing throws or the input is empty, and isResultInvalid treats null as
     * invalid.
     */
    static ItemListResponse2 parseResult(final String resultString) {
        ItemListResponse2 result = null;

        try {
            result = gson.fromJson(resultString, ItemListResponse2.class);
        } catch (Exception e) {
            // ignore
        }

        return result;
    }

    /**
     * A parse exception yields an empty map, but Gson returns null for an empty string, so callers
     * can still receive null here.
     */
    static Map<String, List<AdUnitBundle.Banner>> parseDefaultLandingBrands(final String resultString) {
        Map<String, List<AdUnitBundle.Banner>> result = null;

        try {
            result = gson.fromJson(resultString, new TypeToken<Map<String, List<AdUnitBundle.Banner>>>() {}.getType());
        } catch (Exception e) {
            result = Collections.emptyMap();
        }

        return result;
    }

    /**
     * Writes to the HISTORY key, and only when filterExpired reported that something
     * was dropped.
     */
    static void saveFilteredHistory(final String adUnitId) {
        final String filteredHistoryString = filterExpired(BannerPrefs.loadHistory(adUnitId));
        if (!TextUtils.isEmpty(filteredHistoryString)) {
            BannerPrefs.saveHistory(adUnitId, filteredHistoryString);
        }
    }

    // Returns null for an empty history and "" when no banner has expired.
    private static String filterExpired(final ArrayList<AdUnitBundle.Banner> history) {
        if (CollectionUtils.isEmpty(history)) return null;
        final ArrayList<AdUnitBundle.Banner> filteredHistory = new ArrayList<>(history);
        final long now = System.currentTimeMillis();
        // Loops over the original list while removing from the copy, so removals do not disturb
        // the iteration. Example: a banner with end date 1000 is dropped when now is 1001 and kept
        // when now is 1000.
        for (final AdUnitBundle.Banner banner : history) {
            if (now > banner.getEndDate()) {
                filteredHistory.remove(banner);
            }
        }

        // Returns "" when nothing expired so the caller skips the write; otherwise the list
        // as JSON.
        return history.size() != filteredHistory.size() ? gson.toJson(filteredHistory) : "";
    }

    /**
     * True when a different pending entry is recorded for this ad unit, or when the cached result
     * lacks usable banners.
     */
    public static boolean needsRefresh(final String adUnitId, final String consultationBannerID, final ItemListResponse2 result) {
        return hasChanged(adUnitId, consultationBannerID)
                || isResultInvalid(result);
    }

    /**
     * Checks only the first bundle, which must have a non-empty banner list and a non-null ad
     * unit.
     */
    private static boolean isResultInvalid(final ItemListResponse2 result) {
        return result == null
                || result.getResult() == null
                || CollectionUtils.isEmpty(result.getResult())
                || CollectionUtils.isEmpty(result.getResult().get(0).getBanners())
                || result.getResult().get(0).getAdUnit() == null;
    }

    /**
     * False when nothing is pending for the ad unit. Otherwise true only if the pending value
     * differs from the given ID.
     */
    private static boolean hasChanged(final String adUnitId, final String consultationBannerID) {
        final String val = pendingDownloads.get(adUnitId);
        return !TextUtils.isEmpty(val) && !consultationBannerID.equals(val);
    }

    /**
     * Always goes to the network, at high priority. The work is subscribed on the computation
     * scheduler and results arrive on the io scheduler. Success and failure both run
     * clearIfChanged first.
     */
    static void fetchBanner(final BannerAdUnitType bannerAdUnitType, final String consultationBannerID, final BannerPrototype.OnBannerDownloadListener listener) {
        NetworkApi.FetchResultTask task = new NetworkApi.FetchResultTask(bannerAdUnitType, consultationBannerID);
        task
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .build()
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.computation())
                .subscribe(response -> onBannerFetched(bannerAdUnitType, consultationBannerID, listener, response),
                        err -> { onFetchFailed(bannerAdUnitType, consultationBannerID, err); });
    }

    private static void onBannerFetched(final BannerAdUnitType bannerAdUnitType, final String consultationBannerID, final BannerPrototype.OnBannerDownloadListener listener, final ItemListResponse2 response) throws Exception {
        clearIfChanged(bannerAdUnitType.getType(), consultationBannerID);
        downloadBanners(bannerAdUnitType.getType(), response, listener);
    }

    private static void onFetchFailed(final BannerAdUnitType bannerAdUnitType, final String consultationBannerID, final Throwable throwable) throws Exception {
        clearIfChanged(bannerAdUnitType.getType(), consultationBannerID);
    }

    /**
     * Removes the pending entry for this ad unit, unless the entry holds a different ID, in which
     * case it is left in place.
     */
    private static void clearIfChanged(final String adUnitId, final String consultationBannerID) {
        if (!hasChanged(adUnitId, consultationBannerID)) {
            pendingDownloads.remove(adUnitId);
        }
    }

    /**
     * Uses only the first bundle. History is stored under the type string passed in as adUnitId.
     * The list written back holds the old history plus every banner queued for download, with
     * stale entries for the same item removed.
     */
    private static void downloadBanners(final String adUnitId, final ItemListResponse2 response, final BannerPrototype.OnBannerDownloadListener listener) {
        if (CollectionUtils.isEmpty(response.getResult())) {
            Log.debug(BannerUtils.class.getSimpleName(), "Data size is 0");
            return;
        }
        final AdUnitBundle bundle = response.getResult().get(0);
        final ArrayList<AdUnitBundle.Banner> cached = loadHistory(adUnitId);
        final ArrayList<AdUnitBundle.Banner> updatedData = new ArrayList<>(cached);
        for (final AdUnitBundle.Banner banner : bundle.getBanners()) {
            final boolean shouldFetchBanner;
            final String bannerPath = getBannerDirectory() + banner.getAdUnitItemID();

            String bannerName = null;
            File bannerFile = new File(bannerPath);
            String filePath = null;
            // Picks any file in the banner's folder whose name without its extension is
            // banner_16to9, whatever the extension. The first match is used.
            String[] list = bannerFile.list((dir, name) -> {
                String extension = FilenameUtils.removeExtension(name);
                return "banner_16to9".equals(extension);
            });

            if (!CollectionUtils.isEmpty(list)) {
                bannerName = list[0];
                filePath = bannerPath + File.separator + bannerName;
            }

            // A banner is fetched again unless its image is on disk and the history holds the same version
            final File bannerImage = filePath != null ? new File(filePath) : null;
            if (bannerImage == null || CollectionUtils.isEmpty(cached) || !bannerImage.exists()) {
                shouldFetchBanner = true;
            } else {
                // Example: cached [A v1, B v2] with incoming B v2 sets true after A, then false
                // and breaks at B, so nothing is fetched. Incoming B v3 instead removes cached B
                // and ends true.
                boolean shouldFetchBannerNext = false;
                for (final AdUnitBundle.Banner item : cached) {
                    if (item.getAdUnitItemID().equals(banner.getAdUnitItemID())) {
                        if (item.getLastModified() == banner.getLastModified()) {
                            shouldFetchBannerNext = false;
                            break;
                        }
                        updatedData.remove(item);
                    }
                    shouldFetchBannerNext = true;
                }
                shouldFetchBanner = shouldFetchBannerNext;
            }
            // A queued banner joins the new history before its download has finished.
            if (shouldFetchBanner) {
                updatedData.add(banner);
                downloadAndUnzip(banner.getAdUnitItemID(), banner.getAdImageURL(), listener);
            }
        }

        // The whole merged list is written, even when nothing changed.
        saveHistory(adUnitId, gson.toJson(updatedData));
    }

    /**
     * Returns without doing anything for an empty ID or URL, a banner directory that cannot be
     * resolved, or a banner ID already marked pending.
     */
    private static void downloadAndUnzip(final String bannerID, final String downloadURL, final BannerPrototype.OnBannerDownloadListener listener) {
        final String path = getBannerDirectory();
        if (TextUtils.isEmpty(bannerID) || TextUtils.isEmpty(downloadURL) || TextUtils.isEmpty(path)) {
            return;
        }
        if (pendingDownloads.containsKey(bannerID)) {
            return;
        }

        pendingDownloads.put(bannerID, bannerID);
        // The archive is saved as <id>.zip in the download directory under the key banner_<id>, at
        // priority 0, and is then unzipped into banner_control/<id>.
        buildDownloadTask(downloadURL, bannerID + ".zip", getDownloadDirectory(), downloadKeyFor("banner_" + bannerID), 0)
                .toSingle()
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .flatMapCompletable(new Function<Downloader.Result, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Downloader.Result r) throws Exception {
                        return unzipInBackground(new File(path, bannerID), r.getFile());
                    }
                })
                .subscribe(new Action() {
                    @Override
                    public void run()     throws Exception {
                        // Clears the pending mark before notifying the listener, with both steps
                        // under the map's lock.
                        synchronized (pendingDownloads) {
                            pendingDownloads.remove(bannerID);
                            if(listener != null) {listener.onBannerDownload();}
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        // A failed download or unzip only clears the pending mark, so a later
                        // fetch can try this banner again.
                        synchronized (pendingDownloads) {
                            pendingDownloads.remove(bannerID);
                        }
                    }
                });
    }



    /**
     * The finally block deletes the archive whether unzipping succeeds or throws. An exception
     * still reaches the subscriber's error handler.
     */
    private static CompletableSource unzipInBackground(final File targetDirectory, final File file) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                targetDirectory.mkdirs();

                try {
                    UnzipHelper.unzip(file, targetDirectory);
                } finally {
                    if (file.exists()) {
                        StreamUtils.delete(file);
                    }
                }
            }
        });
    }

    private static RequestKeys.Key downloadKeyFor(final String key) {
        return DownloadKey.Factory.create(key);
    }

    private static NetworkTask buildDownloadTask(final String url, final String cacheFileName, final String downloadDir, final RequestKeys.Key downloadKey, final int priority) {
        return new DownloadRequest.Builder()
                .url(URI.create(url))
                .file(createCacheFile(cacheFileName, downloadDir))
                .key(downloadKey)
                .applyDefaults()
                .priority(priority)
                .build(NetworkTaskManagerProvider.getNetworkTaskManager());
    }

    /**
     * Resolves to <storage>/download/banner under YMKNetworkAPI's storage directory, with no
     * trailing separator.
     */
    private static String getDownloadDirectory() {
        String externalStorage = YMKNetworkAPI.getStorageDirectory();
        return externalStorage + File.separator + "download" + File.separator + "banner" ;
    }

    /**
     * Creates the parent folders and an empty file. An IOException is only logged, and the file
     * object is returned anyway.
     */
    private static File createCacheFile(final String cacheFileName, final String downloadDir) {
        File file = new File(downloadDir, cacheFileName);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
            Log.debug("Cache file created: " + file.getAbsolutePath());
        } catch(IOException e) {
            Log.debug("Failed to create cache file: " + file.getAbsolutePath());
        }
        return file;
    }

    private static void saveHistory(final String adUnitId, final String data) {
        BannerPrefs.saveHistory(adUnitId, data);
    }

    private static ArrayList<AdUnitBundle.Banner> loadHistory(final String adUnitId) {
        return BannerPrefs.loadHistory(adUnitId);
    }

    /**
     * Expired when the time is unset (<= 0), is not in the past, or is at least expiryTime old.
     * Example: last 1,000 with expiry 86,400,000 counts as expired once now reaches 86,401,000.
     */
    static boolean isExpired(final long lastRequestTime, final long expiryTime) {
        final long now = System.currentTimeMillis();
        return lastRequestTime <= 0 || now <= lastRequestTime || (now - lastRequestTime) >= expiryTime;
    }

    /**
     * Reads the stored result for the ad unit and raises the banner's rotation period to at least
     * 5000 ms. Example: 3000 becomes 5000 and 8000 stays 8000. A missing result or an out-of-range
     * index also gives 5000.
     */
    public static long getRotationPeriod(final String adUnitId, final int index) {
        long rotationPeriod;
        final ItemListResponse2 result = BannerPrefs.loadResult(adUnitId);
        try {
            rotationPeriod = result.getResult().get(0).getBanners().get(index).getRotationMS();
            if (rotationPeriod <= 5000) {
                rotationPeriod = 5000;
            }
        } catch (Exception e) {
            rotationPeriod = 5000;
            Log.debug("Failed to get rotation period: " + e);
        }
        return rotationPeriod;
    }

    /**
     * Resets locale state and cached prefs first, then clears the banner_control folder, but only
     * if its path could be resolved.
     */
    public static void clearBanners() {
        updateLocaleState();
        final String dir = BannerUtils.getBannerDirectory();
        if (!TextUtils.isEmpty(dir)) {
            StreamUtils.deleteContents(new File(dir));
        }
    }
}
