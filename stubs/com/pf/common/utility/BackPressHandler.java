// Stands in for com.pf.common.utility.BackPressHandler of the vendor common library: back-press actions registered by
// id; the latest one handles the next back press.
package com.pf.common.utility;

import java.util.Map;
import java.util.TreeMap;

public class BackPressHandler {
    private final TreeMap<Integer, Runnable> actions = new TreeMap<>();
    private int nextId;

    /** Adds an action; returns its id. */
    public synchronized int push(Runnable action) {
        actions.put(nextId, action);
        return nextId++;
    }

    /** Removes the action; false when there is none with the id. */
    public synchronized boolean remove(int id) {
        return actions.remove(id) != null;
    }

    public synchronized boolean isEmpty() {
        return actions.isEmpty();
    }

    /** Runs and removes the latest action; false when there is none. */
    public boolean handle() {
        Map.Entry<Integer, Runnable> e;
        synchronized (this) {
            e = actions.pollLastEntry();
        }
        if (e == null) {
            return false;
        }
        e.getValue().run();
        return true;
    }
}
