// Stand-in for the analytics SDK Countly (not rebuilt): analytics send nothing, so no event is ever queued or flushed.
package com.cyberlink.uma.countly;

public final class Countly {
    private Countly() {
    }

    /** Told of the progress of a flush of queued events. */
    public interface b_2 {
        /** The flush is done. */
        void a();

        /** Events still queued. */
        void a(int remainingQueueSize);
    }

    public static boolean hasPendingEvents() {
        return false;
    }

    /** Adds a flush listener; no flush ever runs, as nothing is queued. */
    public static void a(b_2 listener) {
    }

    /** Removes a flush listener. */
    public static void b(b_2 listener) {
    }
}
