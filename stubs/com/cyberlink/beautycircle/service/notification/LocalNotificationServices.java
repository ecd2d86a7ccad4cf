// Stand-in for the social (beauty circle) SDK LocalNotificationServices (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.service.notification;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class LocalNotificationServices extends JobIntentService {
    /** Refreshes the local notifications; the service has none to refresh. */
    public static void update(boolean force) {
        Log.d("LocalNotificationServices", "no local notifications to update");
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("LocalNotificationServices", "no local notifications: " + intent.getAction());
    }
}
