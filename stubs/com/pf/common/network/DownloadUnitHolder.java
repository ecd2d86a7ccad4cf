// Stands in for com.pf.common.network.DownloadUnitHolder of the vendor common library: keeps running downloads by key
// until they end.
package com.pf.common.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadUnitHolder {
    public static final DownloadUnitHolder INSTANCE = new DownloadUnitHolder();

    private final Map<Object, NetworkTask> tasks = new ConcurrentHashMap<>();

    private DownloadUnitHolder() {
    }

    /** Keeps the task under the key until its result (or error) comes. */
    public void register(final Object key, final NetworkTask task) {
        tasks.put(key, task);
        task.observeProgress().subscribe(r -> tasks.remove(key, task), e -> tasks.remove(key, task));
    }
}
