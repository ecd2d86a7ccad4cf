// Stand-in for the social (beauty circle) SDK PostImpressionEvent (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class PostImpressionEvent {
    public PostImpressionEvent(String operation, String page, String postId, boolean isAd, long duration) {
        Log.d("PostImpressionEvent", operation + " page=" + page + " post=" + postId + " ad=" + isAd + " duration=" + duration);
    }

    public PostImpressionEvent(String page, String postIds) {
        Log.d("PostImpressionEvent", "page=" + page + " posts=" + postIds);
    }
}
