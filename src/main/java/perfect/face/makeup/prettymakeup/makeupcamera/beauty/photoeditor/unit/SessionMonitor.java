/*
 * Listens for session tracker events. A session start sends a session-source event. Each session
 * update refreshes and promotes the daily-active-user unit, stamps the rule notifications' last
 * active time with the current clock, and updates exclusive mode when that unit reports it needs
 * to.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import com.cyberlink.uma.countly.SessionTracker;
import com.perfectcorp.rulenotification.RuleNotificationHelper;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SessionSource;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.dau.DauPromoteUnit;

public class SessionMonitor implements SessionTracker.SessionListener {

    @Override
    public void onSessionStart(String key, String value) {
        new SessionSource().send();
    }

    @Override
    public void onSessionUpdate(String key, String value) {
        DauPromoteUnit.refresh();
        DauPromoteUnit.promote("YMKSessionMonitor");

        RuleNotificationHelper.updateLastActiveTime(System.currentTimeMillis());
        if (ExclusiveModeUnit.needsUpdate()) {
            ExclusiveModeUnit.update();
        }
    }
}
