/*
 * Sends the device location: a Builder holds the strings the caller already formatted, and send
 * turns them into an event versioned 1.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Location: the device location, as the caller rounded it, and whether one was available.
 */
public class LocationEvent extends AnalyticsEvent {

    public static final class Builder {
        /**
         * These start empty so an unset value is still sent, as an empty string, and the event
         * keeps all four keys.
         */
        private String accuracy = "";
        private String latitude = "";
        private String longitude = "";
        /**
         * Left unset this is false, which goes out as "no".
         */
        private boolean available;

        public Builder setAccuracy(String accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder setLatitude(String latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(String longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setAvailable(boolean available) {
            this.available = available;
            return this;
        }

        public void send() {
            new LocationEvent(this).send();
        }
    }

    private LocationEvent(Builder builder) {
        super("YMK_Location", "1");
        final Map<String, String> map = createParams();
        // Unlike the other fields, available becomes yes or no through getYesOrNo.
        map.put("available", getYesOrNo(builder.available));
        map.put("accuracy", builder.accuracy);
        map.put("latitude", builder.latitude);
        map.put("longitude", builder.longitude);
        setParams(map);
    }
}
