// Stand-in for the analytics SDK EventQueue (not rebuilt): analytics send nothing, so no event is ever pending.
package com.cyberlink.uma.countly;

public final class EventQueue {
    private EventQueue() {
    }

    public static boolean hasPendingEvents() {
        return false;
    }
}
