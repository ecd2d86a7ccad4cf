// Stand-in for the vendor service SDK FirebaseConfigFetcher (not rebuilt): there is no remote configuration, so fetching does nothing and every value is empty.
package com.perfectcorp.utility;

import android.util.Log;

public final class FirebaseConfigFetcher {
    private FirebaseConfigFetcher() {
    }

    public static void fetchConfig(boolean debug, int defaultsResId) {
        Log.d("FirebaseConfigFetcher", "no remote configuration");
    }

    public static String getString(String key) {
        return "";
    }
}
