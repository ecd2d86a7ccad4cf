// Stand-in for the vendor service SDK FeedbackHelper (not rebuilt): told when feedback was sent; the service keeps no record of it here.
package com.perfectcorp.utility;

import android.util.Log;

public final class FeedbackHelper {
    private FeedbackHelper() {
    }

    public static void onFeedbackSent(ContextHelper context) {
        Log.d("FeedbackHelper", "feedback sent");
    }
}
