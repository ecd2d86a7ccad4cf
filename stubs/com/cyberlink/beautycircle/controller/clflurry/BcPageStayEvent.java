// Stand-in for the social (beauty circle) SDK BcPageStayEvent (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class BcPageStayEvent {
    public BcPageStayEvent(String page, long stayMillis, long scrollDepth, long releaseTouchCount, long directScrollCount,
                           boolean tabClicked, long scrollCount) {
        Log.d("BcPageStayEvent", "page=" + page + " stay=" + stayMillis + " depth=" + scrollDepth
                + " release=" + releaseTouchCount + " direct=" + directScrollCount + " tab=" + tabClicked
                + " scrolls=" + scrollCount);
    }
}
