/*
 * Reschedules the promotion alarm whenever this receiver fires, which lets the chain continue
 * after a reboot clears pending alarms; schedule does nothing once every promotion has been shown.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.dau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

public class DauPromoteBootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Log.debug("DauPromoteBootReceiver", "onReceive");
        DauPromoteUnit.schedule("DauPromoteBootReceiver");
    }
}
