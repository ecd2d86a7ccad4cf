// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

/** A list of ints as the engine passes it (sizes are long). */
public class IntVector {

    private final List<Integer> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public int get(int index) {
        return items.get(index);
    }

    public void add(int item) {
        items.add(item);
    }
}
