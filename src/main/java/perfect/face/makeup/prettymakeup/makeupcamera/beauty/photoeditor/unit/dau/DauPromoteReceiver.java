/*
 * Hands each non-null broadcast, such as the alarm set by DauPromoteUnit, to DauPromoteService as
 * background work, forwarding the original intent so the service can check its extras.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.dau;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class DauPromoteReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // JobIntentService requires one fixed job id per service, so every enqueue to
        // DauPromoteService must keep using 1004.
        JobIntentService.enqueueWork(context, new ComponentName(context.getPackageName(), DauPromoteService.class.getName()), 1004, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
