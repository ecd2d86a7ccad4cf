// Stand-in for the social (beauty circle) SDK RefreshManager (not rebuilt): hands refresh events of one kind to its registered listeners.
package com.cyberlink.beautycircle.utility;

import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

public final class RefreshManager {
    public interface Listener {
        void onEvent(Bundle bundle);
    }

    /** Follow-state changes. */
    public static final RefreshManager FOLLOW = new RefreshManager();

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private RefreshManager() {
    }

    public void register(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }
}
