/*
 * Builds the YMK_PushNotificationReceived analytics event from a notification id, a provider, an
 * initial id and a filter reason. Both constructors turn their inputs into strings and share
 * putParams, which also sets version "4".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.common.push.PushProvider;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.push.PushListener;

/**
 * YMK_PushNotificationReceived clflurry心跳
 */

public class YMKPushNotificationReceivedEvent extends AnalyticsEvent {
    public enum Provider{
        GOOGLE("GOOGLE"),
        BAIDU("BAIDU"),
        APP("app"),;
        final String mName;

        Provider(String name) {
            this.mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public YMKPushNotificationReceivedEvent(String pushNid, YMKPushNotificationReceivedEvent.Provider provider, String lastId,  String reason){
        super("YMK_PushNotificationReceived");
        putParams(pushNid, provider.getName(), lastId,   reason);
    }

    /**
     * Logs the PushProvider constant's Java name through name(), while the other constructor logs
     * Provider's own string, which for APP is the lowercase "app".
     */
    public YMKPushNotificationReceivedEvent(String pushNid, PushProvider provider, String lastId, PushListener.FilteredReason reason){
        super("YMK_PushNotificationReceived");
        putParams(pushNid, provider.name(), lastId,   reason.getValue());
    }

    private void putParams(String pushNid, String provider, String lastId,  String reason) {
        Map<String, String> params = new HashMap<>();
        // Nid is left out when it is null; the other three keys are put even when their value is
        // null, which HashMap allows.
        if(pushNid != null)
            params.put("Nid", pushNid);
        params.put("Provider", provider);
        params.put("initial_id", lastId);
        params.put("filteredReason", reason);
        params.put("ver", "4");
        setParams(params);

    }

    /**
     * Replaces the inherited defaults with a new empty map on every call.
     */
    @Override
    public Map<String, String> getDefaultParams() {
        return new HashMap<>();
    }
}
