// Stand-in for the social (beauty circle) SDK BcTabEvent (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class BcTabEvent {
    public BcTabEvent(String tab) {
        Log.d("BcTabEvent", "tab=" + tab);
    }

    public BcTabEvent(String tab, Long enterTime, long leaveTime) {
        Log.d("BcTabEvent", "tab=" + tab + " enter=" + enterTime + " leave=" + leaveTime);
    }
}
