// Stands in for com.pf.common.network.NetworkRequest of the vendor common library: the base of a network task with
// a priority, a request option and a cache policy.
package com.pf.common.network;

import com.pf.common.utility.CacheStrategies;

import io.reactivex.Single;

public abstract class NetworkRequest<T> {
    protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
    protected RequestTask.Option requestOption;
    protected CacheStrategies.Policy cacheStrategy = CacheStrategies.Policy.REFRESH_WHEN_EXPIRED;

    /** The result, from the network or the cache as the policy says. */
    public abstract Single<T> fetch();

    public NetworkRequest<T> setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public NetworkRequest<T> setCacheStrategy(CacheStrategies.Policy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
        return this;
    }

    public NetworkRequest<T> cacheStrategy(CacheStrategies.Policy cacheStrategy) {
        return setCacheStrategy(cacheStrategy);
    }

    public Single<T> build() {
        return fetch();
    }

    /**
     * The request as a task of the activity's screen: fetched when its single is subscribed.
     * (The vendor library also ties the task to the screen's lifetime; the stand-in does not.)
     */
    public Task<T> build(android.app.Activity activity) {
        return new Task<>(this);
    }

    /** A built request: its cache policy can still be changed until it is subscribed. */
    public static final class Task<T> {
        private final NetworkRequest<T> request;

        Task(NetworkRequest<T> request) {
            this.request = request;
        }

        public Task<T> setCacheStrategy(CacheStrategies.Policy cacheStrategy) {
            request.setCacheStrategy(cacheStrategy);
            return this;
        }

        public Single<T> toSingle() {
            return request.fetch();
        }
    }
}
