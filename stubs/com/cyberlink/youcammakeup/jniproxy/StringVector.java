// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

/** A list of strings as the engine passes it (sizes are long). */
public class StringVector {

    private final List<String> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public String get(int index) {
        return items.get(index);
    }

    public void add(String item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
