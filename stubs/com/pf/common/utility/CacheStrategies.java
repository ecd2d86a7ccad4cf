// Stands in for com.pf.common.utility.CacheStrategies of the vendor common library: how a network task's result is
// read from and written to a cache.
package com.pf.common.utility;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.cache.core.CacheConfig;
import com.pf.common.cache.state.CacheState;

import io.reactivex.Single;

public final class CacheStrategies {
    private CacheStrategies() {
    }

    /** Where the result comes from: the network first, or the cache unless it must be refreshed. */
    public enum Policy {
        ALWAYS_NETWORK,
        REFRESH_WHEN_EXPIRED;

        /**
         * The result of the handler for the network response; with ALWAYS_NETWORK the cached value when the handler
         * cannot take the response (the handler's error when the cache has none); with REFRESH_WHEN_EXPIRED the cached
         * value when the handler's config doesn't force a refresh and the cache has one, and the network when it fails.
         * A cache read that fails, or throws, has no value; the cache is read on a background thread.
         */
        public <Result, NetworkResponse> Single<Result> apply(final Strategy<Result, NetworkResponse> handler,
                                                             Single<NetworkResponse> network) {
            final Single<Result> fromNetwork = network.map(handler::updateCache);
            // The cache is read off the caller's thread, as the network is.
            final Single<Result> fromCache = Single.defer(() -> Single.fromFuture(handler.getFromCache()))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io());
            if (this == ALWAYS_NETWORK) {
                return network.flatMap(response -> {
                    final Result result;
                    try {
                        result = handler.updateCache(response);
                    } catch (RuntimeException refused) {
                        return fromCache.onErrorResumeNext(Single.<Result>error(refused));
                    }
                    return Single.just(result);
                });
            }
            return Single.defer(() -> {
                if (handler.getCacheConfig().forceRefresh) {
                    return fromNetwork;
                }
                return fromCache.onErrorResumeNext(fromNetwork);
            });
        }
    }

    /** A cache handler: its config, its cached value, and how a network response updates it. */
    public abstract static class Strategy<Result, NetworkResponse> {
        public static final Policy ALWAYS_NETWORK = Policy.ALWAYS_NETWORK;
        public static final Policy REFRESH_WHEN_EXPIRED = Policy.REFRESH_WHEN_EXPIRED;

        public abstract CacheConfig getCacheConfig();

        /** The cached value; a failed future is a miss. */
        public abstract ListenableFuture<Result> getFromCache();

        /** Stores the network response and returns the result made of it. */
        public abstract Result updateCache(NetworkResponse response);

        /** Whether the cached value is out of date: by default, when the config forces a refresh. */
        public CacheState getCacheState() {
            return new CacheState.Builder().expired(getCacheConfig().forceRefresh).build();
        }
    }

    /** A cache handler described by its state, a cache read and a conversion of the network response. */
    public abstract static class Base<Result, NetworkResponse> extends Strategy<Result, NetworkResponse> {
        public abstract CacheState getCacheState();

        public abstract ListenableFuture<Result> readCache();

        public abstract Result convert(NetworkResponse response);

        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(getCacheState().expired).build();
        }

        @Override
        public ListenableFuture<Result> getFromCache() {
            return readCache();
        }

        @Override
        public Result updateCache(NetworkResponse response) {
            return convert(response);
        }
    }
}
