package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import com.pf.common.utility.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.Completable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

/**
 * The IAP configuration: the ids of the items that need a subscription, which the lists leave out
 * while the user has not purchased.
 */
public final class IapConfig {
    public final Set<String> excludedIds;

    private IapConfig(Collection<String> excludedIds) {
        // The set is copied, so later changes to the caller's collection do not reach it, and it
        // is made read-only so readers cannot change the shared config. Duplicate ids collapse
        // into one.
        this.excludedIds = Collections.unmodifiableSet(new HashSet<>(excludedIds));
    }

    /** Holds the loaded configuration; an empty one until the first load ends. */
    public static final class IapConfigHolder {
        /**
         * Volatile, so getConfig on any thread sees the config that the load assigned, without
         * locking. It starts empty, so nothing is excluded before the first load succeeds.
         */
        private static volatile IapConfig config = new IapConfig(Collections.<String>emptySet());
        private static Completable loading;

        private IapConfigHolder() {
        }

        public static IapConfig getConfig() {
            return config;
        }

        /**
         * Loads the configuration once: later calls share the same load and complete at once when
         * it is done. A failed load keeps the configuration held and is tried again on the next call.
         */
        public static synchronized Completable load() {
            // cache() starts the fetch only at the first subscription and replays the result to
            // every later subscriber, so every caller shares one request.
            if (loading == null) {
                loading = NetworkApi.fetchAllUrls()
                        .doOnSuccess(ids -> config = new IapConfig(ids != null ? ids : Collections.<String>emptyList()))
                        .ignoreElement()
                        .doOnError(e -> {
                            Log.e("IapConfig", "load failed", e);
                            // Clearing on error makes the next load() build a new chain.
                            // onErrorComplete means that subscribers still see completion, with
                            // the old config kept.
                            clearLoading();
                        })
                        .onErrorComplete()
                        .cache();
            }
            return loading;
        }

        /** Drops the loaded state and loads the configuration again. */
        public static void refresh() {
            // The old chain is cleared first. Otherwise load() would return the cached, finished
            // one, and subscribe() starts the new fetch.
            clearLoading();
            load().subscribe();
        }

        private static synchronized void clearLoading() {
            loading = null;
        }
    }
}
