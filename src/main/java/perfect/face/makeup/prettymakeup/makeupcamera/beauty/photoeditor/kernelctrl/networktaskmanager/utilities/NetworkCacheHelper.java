/*
 * Clears and queries two separate network cache stores. clearCache clears the object held in
 * cachePreferences. getCacheStatus and resetCacheStatus read and clear the cache behind the
 * JSONCacheProviders status helper. The three methods are independent; no call order is needed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities;

import com.pf.common.utility.TagLogger;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.CacheProviders;

/**
 * Clear cache and query cache
 */
public final class NetworkCacheHelper {
    private static final TagLogger cachePreferences = new TagLogger("YMK_Network_Cache_Preference");

    public static void clearCache() {
        cachePreferences.clear();
    }

    public static CategoryListResponse getCacheStatus() {
        return CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.loadCached();
    }

    public static void resetCacheStatus() {
        // Clears the status cache itself, so a later getCacheStatus has nothing stored to load.
        CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
    }
}
