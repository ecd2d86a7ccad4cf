// Stand-in for the social (beauty circle) SDK BcLiveClickEvent (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class BcLiveClickEvent {
    private BcLiveClickEvent() {
    }

    public static void send(String source) {
        Log.d("BcLiveClickEvent", "source=" + source);
    }
}
