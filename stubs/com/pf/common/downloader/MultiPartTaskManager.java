// Stands in for com.pf.common.downloader.MultiPartTaskManager of the vendor common library: the parts of a download and
// the timeouts each part met, as reported to download listeners.
package com.pf.common.downloader;

import java.util.ArrayList;
import java.util.List;

public final class MultiPartTaskManager {
    private MultiPartTaskManager() {
    }

    /** A download made of parts. */
    public static class Task {
        public final List<Part> parts = new ArrayList<>();
    }

    /** A part of a download, with the connection and read timeouts (in ms) it met. */
    public static class Part {
        public final List<Integer> connectionTimeouts = new ArrayList<>();
        public final List<Integer> readTimeouts = new ArrayList<>();
    }
}
