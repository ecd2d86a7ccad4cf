// Stand-in for the social (beauty circle) SDK BcLiveListClickEvent (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class BcLiveListClickEvent {
    private BcLiveListClickEvent() {
    }

    public static void send(String source) {
        Log.d("BcLiveListClickEvent", "source=" + source);
    }
}
