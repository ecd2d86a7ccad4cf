// Stand-in for the social (beauty circle) SDK BcTabClickEvent (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class BcTabClickEvent {
    public BcTabClickEvent(String tab, String lastPage) {
        Log.d("BcTabClickEvent", "tab=" + tab + " last=" + lastPage);
    }
}
