// Stands in for com.pf.common.utility.ListenerRegistry of the vendor common library: listeners kept by their type;
// dispatch hands an action to each listener of a type.
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry {
    /** The base of listener types. */
    public interface Listener {
    }

    /** What dispatch does with each listener; override one of the two. */
    public abstract static class Action<L> {
        public void invoke(L listener) {
        }

        public void run(L listener) {
        }
    }

    private final Map<Class<?>, List<Object>> listeners = new LinkedHashMap<>();

    private synchronized List<Object> of(Class<?> type) {
        List<Object> l = listeners.get(type);
        if (l == null) {
            l = new CopyOnWriteArrayList<>();
            listeners.put(type, l);
        }
        return l;
    }

    public <L> void add(Class<L> type, L listener) {
        List<Object> l = of(type);
        if (!l.contains(listener)) {
            l.add(listener);
        }
    }

    public <L> void remove(Class<L> type, L listener) {
        of(type).remove(listener);
    }

    public <L> void register(Class<L> type, L listener) {
        add(type, listener);
    }

    public <L> void unregister(Class<L> type, L listener) {
        remove(type, listener);
    }

    public synchronized void clear() {
        listeners.clear();
    }

    /** Hands the action each listener of the type, in the order they were added. */
    public <L> void dispatch(Class<L> type, Action<L> action) {
        for (Object o : new ArrayList<>(of(type))) {
            L listener = type.cast(o);
            action.invoke(listener);
            action.run(listener);
        }
    }
}
