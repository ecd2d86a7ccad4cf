package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemsResponse;

/** Network answers kept for a while, each in its periodic cache. */
public enum NetworkCaches {
    /** The posts (how-to tutorials) of the looks. */
    BC_POST_CACHE(PeriodicCacheUtils.BC_POST);

    /**
     * Every constant keeps its one answer under this key in its own cache, so each cache holds at
     * most one answer.
     */
    private static final String KEY = "response";

    private final PeriodicCacheUtils cache;

    NetworkCaches(PeriodicCacheUtils cache) {
        this.cache = cache;
    }

    /** Whether no answer is kept, or the kept one is older than the cache's period. */
    public boolean isExpired() {
        // The age check is done by PeriodicCacheUtils.get; this only asks whether it gives
        // anything back.
        return cache.get(KEY) == null;
    }

    /** The kept answer, or null when none is kept or it can't be read. */
    public ItemsResponse getResponse() {
        final String body = cache.get(KEY);
        if (body == null) {
            return null;
        }
        try {
            return new ItemsResponse(body);
        } catch (Throwable e) {
            Log.e("NetworkCaches", "cannot read the kept " + name(), e);
            return null;
        }
    }

    /** Keeps the answer from now on. */
    public void put(ItemsResponse response) {
        // A null answer leaves the kept one as it is.
        if (response != null) {
            cache.put(KEY, response.toString());
        }
    }
}
