/*
 * Reports the start of a session with either a location or a failure reason. Each constructor
 * fills its own parameters, so an event carries either latitude, longitude and accuracy, or
 * fail_reason, never both.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.location.Location;

import java.util.Map;

/**
 * YMK_Session_Begin: a consultation session begins, with the store's location, or why the
 * location could not be had.
 */
public class YMKSessionBegin extends AnalyticsEvent {

    public enum FailReason {
        REQUEST_TIMEOUT("request_timeout");

        private final String name;

        FailReason(String name) {
            this.name = name;
        }
    }

    public YMKSessionBegin(Location location) {
        super("YMK_Session_Begin", "1");
        final Map<String, String> map = createParams();
        // Each value is turned into text with String.valueOf; for example, a latitude of 25.03 is
        // sent as 25.03, and accuracy, a float in metres, is sent the same way.
        map.put("latitude", String.valueOf(location.getLatitude()));
        map.put("longitude", String.valueOf(location.getLongitude()));
        map.put("accuracy", String.valueOf(location.getAccuracy()));
        setParams(map);
    }

    public YMKSessionBegin(FailReason reason) {
        super("YMK_Session_Begin", "1");
        final Map<String, String> map = createParams();
        map.put("fail_reason", reason.name);
        setParams(map);
    }
}
