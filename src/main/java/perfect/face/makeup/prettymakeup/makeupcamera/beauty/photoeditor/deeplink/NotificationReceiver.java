/*
 * Reacts to a tapped notification broadcast. It first passes the intent to
 * PushListener.onNotificationClick and DauPromoteUnit.handleClick, then starts DeepLinkActivity in
 * a new task with the broadcast's data URI and extras. On China store builds it also sends a
 * "click" heartbeat built from the push identifiers in the intent.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;
import com.pf.heartbeat.HeartbeatSender;

import io.reactivex.internal.functions.Functions;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.heartbeat.CnNotificationHeartbeatProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.push.PushListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.dau.DauPromoteUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.DeepLinkActivity;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("NotificationReceiver", "onReceive");
        PushListener.onNotificationClick(intent);
        DauPromoteUnit.handleClick(intent);
        handleIntent(intent);
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an Activity, and
        // starting an activity from such a context without it throws. putExtras(intent) copies
        // every extra of the broadcast, so DeepLinkActivity sees the same push fields.
        context.startActivity(new Intent(context.getApplicationContext(), DeepLinkActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(intent.getData())
                .putExtras(intent));
        // The filtered reason is NONE because a tapped notification was shown. The send runs on
        // the RxJava io scheduler, and both completion and errors are ignored, so a failed send
        // never reaches the receiver.
        if (StoreProvider.CURRENT.isChina()) {
            HeartbeatSender.send(new CnNotificationHeartbeatProvider.HeartbeatPayload("click")
                    .setFilteredReason(PushListener.FilteredReason.NONE.getValue())
                    .setProvider(PushListener.getProvider(intent))
                    .setIId(PushListener.getIId(intent))
                    .setNId(PushListener.getNId(intent))
                    .toMap())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer());
        }
    }

    private static void handleIntent(Intent intent) {
    }
}
