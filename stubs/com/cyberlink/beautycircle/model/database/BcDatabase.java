// Stand-in for the social (beauty circle) SDK BcDatabase (not rebuilt): the service's cache of raw responses, kept in memory here.
package com.cyberlink.beautycircle.model.database;

import com.perfectcorp.model.Cache;

import java.util.concurrent.ConcurrentHashMap;

public final class BcDatabase {
    /** Reads and writes cached responses by id. */
    public static final class CacheDao {
        private final ConcurrentHashMap<String, Cache> entries = new ConcurrentHashMap<>();

        public Cache get(String id) {
            return id != null ? entries.get(id) : null;
        }

        public void put(Cache cache) {
            if (cache != null && cache.id != null) {
                entries.put(cache.id, cache);
            }
        }
    }

    private static final CacheDao CACHE_DAO = new CacheDao();

    private BcDatabase() {
    }

    public static CacheDao getCacheDao() {
        return CACHE_DAO;
    }
}
