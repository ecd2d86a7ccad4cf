// Stand-in for the social (beauty circle) SDK OnGoingLiveNotificationService (not rebuilt): the notice of an ongoing live show; with no live service none is shown.
package com.cyberlink.beautycircle.service.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class OnGoingLiveNotificationService extends JobIntentService {
    public static Intent createIntent(Context context, int flags) {
        return new Intent(context, OnGoingLiveNotificationService.class).putExtra("flags", flags);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("OnGoingLiveNotification", "no live service; nothing shown");
    }
}
