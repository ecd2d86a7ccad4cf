/*
 * Wipes app state at several depths: preferences plus SKU cache, download folder and makeup
 * database; network and SKU data; periodic caches and per-category metadata; and an asynchronous
 * full clean that deletes folders on disk. The two synchronous network and SKU paths lock on the
 * SkuManager2 singleton, and cleanSkuAndAllCaches calls clearNetworkAndSkuData while already
 * holding that lock, which works because Java monitors are reentrant. Each step is wrapped in a
 * DebugTrace span that is begun and then closed right after the call. The asynchronous path
 * cancels every network task first and only then runs the file and database cleanup.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pf.common.binder.CallbackBinder;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;

import io.reactivex.CompletableSource;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.DatabaseOpenHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.BeautyFilmMetadataDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.CategoryDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.CategoryEntity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.NetworkCacheHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.CacheProviders;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.MakeupItemTreeManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.TutorialHelper;

public final class CleanHelper {

    /**
     * Package-private wrapper so the asynchronous clean task can delete the shared preferences
     * directory.
     */
    static void clearSharedPrefs() {
        deleteSharedPrefsDir();
    }

    /**
     * Package-private wrapper so the asynchronous clean task can delete the download folder.
     */
    static void clearDownloadFolder() {
        deleteDownloadFolder();
    }

    /**
     * The download folder and makeup database are cleared before the two binder releases.
     */
    public static void clearPreferencesAndCaches() {
        // Both preference stores are cleared through their helpers before any files or database
        // are touched.
        PreferenceHelper.clearAll();
        QuickLaunchPreferenceHelper.clearAll();
        clearSkuAndFiles();
        CallbackBinder.release(PreferenceHelper2.getInstance());
        CallbackBinder.release(CacheProviders.getInstance());
    }

    /**
     * Resets the SKU cache first, then removes downloaded files, then forces the makeup database
     * to be recreated.
     */
    public static void clearSkuAndFiles() {
        SkuManager2.getInstance().resetSkuCache();
        deleteDownloadFolder();
        DatabaseOpenHelper.UnionHelper.INSTANCE.forceRecreate();
    }

    private static void deleteDownloadFolder() {
        File downloadFolder = new File(DownloadFolderHelper.getDownloadFolder());
        // Does nothing when the path is missing or is a plain file rather than a directory.
        if (downloadFolder.exists() && downloadFolder.isDirectory()) {
            StreamUtils.deleteRecursively(downloadFolder);
        }
    }

    static void clearNetworkAndSkuData() {
        // Holding the SkuManager2 monitor keeps other code that synchronizes on the same instance
        // from interleaving with this sequence. Network tasks are cancelled before makeup items
        // are deleted, and SKU downloads are cancelled before the SKU manager is cleared.
        synchronized (SkuManager2.getInstance()) {
            DebugTrace.TraceSpan trace;
            //  cancel request
            trace = DebugTrace.begin("CleanHelper", "NetworkManager.getInstance().cancelAllTask");
            NetworkTaskManagerProvider.getNetworkTaskManager().cancelAllTask();
            trace.close();
            //  clear content
            trace = DebugTrace.begin("CleanHelper", "MakeupItemDAO.deleteAll");
            MakeupItemDao.deleteAll(AppContextHolder.getWritableDatabase());
            trace.close();
            //  cancel download
            trace = DebugTrace.begin("CleanHelper", "SkuManager.getInstance().cancelAllDownloads");
            SkuManager2.getInstance().cancelAllDownloads();
            trace.close();
            //  clear content map
            trace = DebugTrace.begin("CleanHelper", "SkuManager.getInstance().clearAll");
            SkuManager2.getInstance().clearAll();
            trace.close();
            trace = DebugTrace.begin("CleanHelper", "clearVideoConsultationProducts");
            VideoConsultationUtility.clearVideoConsultationProducts();
            trace.close();
            //  clear network content
            trace = DebugTrace.begin("CleanHelper", "NetworkCache.clearAll");
            NetworkCacheHelper.clearCache();
            trace.close();
        }
    }

    public static void clearAppUserData() {
        // clearApplicationUserData exists from API 19, so on older devices this method does
        // nothing; requireNonNull throws if the activity service comes back null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ActivityManager) Objects.requireNonNull(Globals.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE)))
                    .clearApplicationUserData();
        }
    }

    public static void cleanSkuAndAllCaches() {
        // The lock is held for the whole sequence, including the nested clearNetworkAndSkuData,
        // which takes the same monitor again.
        synchronized (SkuManager2.getInstance()) {
            // totalTrace spans the entire clean and is closed only after the last step.
            DebugTrace.TraceSpan totalTrace = DebugTrace.begin("CleanHelper", "cleanSkuAndAllCaches");
            DebugTrace.TraceSpan trace;

            // Reset SKU cache.
            clearNetworkAndSkuData();

            trace = DebugTrace.begin("CleanHelper", "MakeupItemTreeManager.INSTANCE.cleanCache");
            MakeupItemTreeManager.INSTANCE.cleanCache();
            trace.close();

            // Clear caches.
            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.AD_UNIT_LIST.clearCache");
            PeriodicCacheUtils.AD_UNIT_LIST.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.AD_UNIT_CONTENT.clearCache");
            PeriodicCacheUtils.AD_UNIT_CONTENT.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.NATIVE_AD.clearCache");
            PeriodicCacheUtils.NATIVE_AD.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.YCS_TILE.clearCache");
            PeriodicCacheUtils.YCS_TILE.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.YMK_LAUNCHER_LIVE_BANNER");
            PeriodicCacheUtils.YMK_LAUNCHER_LIVE_BANNER.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE");
            PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION");
            PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_METADATA");
            PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_METADATA.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION");
            PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION_METADATA");
            PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION_METADATA.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "CollageTemplateRequest.deleteDownloadContent");
            CollageTemplateRequest.deleteDownloadContent();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.BC_POST.clearCache");
            PeriodicCacheUtils.BC_POST.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "TutorialHelper.clearMap");
            TutorialHelper.clearCache();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "MakeupStoreShoppingHelper.clearMap");
            MakeupStoreShoppingHelper.clearMap();
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "CategoryMetadataDAO.getAll");
            // Categories must be read before CategoryDao.deleteAll further down, because their ids
            // key the preferences and beauty film rows removed in the loop; reversing the order
            // would make queryAll return nothing and leave those entries behind.
            Collection<CategoryEntity> categoryList = CategoryDao.queryAll(AppContextHolder.getReadableDatabase());
            trace.close();

            for (CategoryEntity categoryEntity : categoryList) {
                // This span is begun and closed at once, so it only records which category is
                // being processed.
                trace = DebugTrace.begin("CleanHelper", "CategoryMetadata=" + categoryEntity);
                trace.close();

                trace = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
                // The last-modified preference is keyed by the id as a string, while the
                // total-count preference and the film rows use the id directly.
                PreferenceHelper.removeBeautyCategoryLastModified(String.valueOf(categoryEntity.getId()));
                trace.close();

                trace = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeBeautyFilmTotalCount");
                PreferenceHelper.removeBeautyFilmTotalCount(categoryEntity.getId());
                trace.close();

                trace = DebugTrace.begin("CleanHelper", "BeautyFilmMetadataDAO.deleteAll");
                BeautyFilmMetadataDao.delete(AppContextHolder.getWritableDatabase(), categoryEntity.getId());
                trace.close();
            }

            trace = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
            // The aggregate last-modified entry is not tied to any category id, so the loop above
            // does not reach it and it is removed separately.
            PreferenceHelper.removeBeautyCategoryLastModified("KEY_BEAUTY_CATEGORY_ALL");
            trace.close();

            trace = DebugTrace.begin("CleanHelper", "CategoryMetadataDAO.deleteAll");
            CategoryDao.deleteAll(AppContextHolder.getWritableDatabase());
            trace.close();

            CacheProviders.getInstance();

            trace = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeIbonHtmlPackUrl");
            PreferenceHelper.removeIbonHtmlPackUrl();
            trace.close();

            totalTrace.close();
        }
    }

    /**
     * andThen subscribes to the clean task only after cancelAllTaskAsync completes; if
     * cancellation errors, the error is passed downstream and the clean task never runs.
     */
    public static io.reactivex.Completable cleanAllAsync() {
        return NetworkTaskManagerProvider.getNetworkTaskManager().cancelAllTaskAsync()
                .andThen(buildCleanTask());
    }

    /**
     * fromRunnable defers all the work until subscription, and no scheduler is set here, so it
     * runs on whatever thread the subscriber uses.
     */
    private static CompletableSource buildCleanTask() {
        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // The shared preferences directory is removed from disk before the database is
                // recreated.
                CleanHelper.clearSharedPrefs();
                // The makeup database is recreated right after the shared preferences directory is
                // deleted and before the download folder is cleared.
                DatabaseOpenHelper.UnionHelper.INSTANCE.forceRecreate();
                CleanHelper.clearDownloadFolder();
                // Glide requests are paused before the cache and thumbnail folders are deleted
                // below.
                com.bumptech.glide.Glide.with(Globals.getContext()).pauseRequests();

                // Unlike deleteDownloadFolder, these four deletions are made with no existence or
                // directory check.
                StreamUtils.deleteRecursively(new File(Globals.getCacheFolder()));
                StreamUtils.deleteRecursively(new File(TempFolderHelper.getTempFolder()));
                StreamUtils.deleteRecursively(new File(Globals.getThumbnailFolderPath()));
                StreamUtils.deleteRecursively(new File(Globals.getWorkFolderPath()));
            }
        });
    }

    private static void deleteSharedPrefsDir() {
        File sharedPrefsDir = getSharedPrefsDir(Globals.getContext());
        // A null result means the package lookup failed, and the delete is skipped.
        if (sharedPrefsDir != null && sharedPrefsDir.exists()) {
            StreamUtils.deleteRecursively(sharedPrefsDir);
        }
    }

    /**
     * Builds the path as dataDir plus "/shared_prefs", taken from the package's own
     * ApplicationInfo.
     */
    private static File getSharedPrefsDir(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String rootDir;
        try {
            rootDir = pm.getPackageInfo(ctx.getPackageName(), 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is logged and the method returns null instead of throwing.
            Log.e(e);
            return null;
        }
        return new File(rootDir + "/shared_prefs");
    }
}
