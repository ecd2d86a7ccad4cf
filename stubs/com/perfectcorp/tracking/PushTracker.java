// Stand-in for the vendor service SDK PushTracker (not rebuilt): analytics send nothing; the push click is only logged.
package com.perfectcorp.tracking;

import android.util.Log;

public final class PushTracker {
    private PushTracker() {
    }

    public static void onPushClicked(String notificationId) {
        Log.d("PushTracker", "push clicked: " + notificationId);
    }
}
