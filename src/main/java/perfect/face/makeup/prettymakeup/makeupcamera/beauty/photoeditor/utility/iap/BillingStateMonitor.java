/*
 * Broadcasts billing-state changes from one enum instance: package code calls notifyStateChanged,
 * which iterates a snapshot of the copy-on-write set, so listeners may add or remove listeners
 * during a callback.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells the listeners when the stored billing state (tokens, pro flag, purchases) changes.
 */
public enum BillingStateMonitor {
    INSTANCE;

    public interface Listener {
        default void onBillingStateChanged() {
        }
    }

    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public void addListener(Listener listener) {
        // Nulls are skipped, and the set ignores duplicates, so each listener gets one callback
        // per change.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    void notifyStateChanged() {
        for (Listener listener : listeners) {
            listener.onBillingStateChanged();
        }
    }
}
