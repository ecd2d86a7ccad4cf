// Stand-in for the social (beauty circle) SDK WebPageLoadEvent (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class WebPageLoadEvent {
    public WebPageLoadEvent(String timestamp, long startTimeMillis, String status) {
        Log.d("WebPageLoadEvent", status + " at " + timestamp + " start=" + startTimeMillis);
    }

    public static String toTimestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
