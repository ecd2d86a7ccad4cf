/*
 * Builds the settings-detail event from a builder that records the photo-quality enum name and the
 * GPS switch as "true" or "false". The builder's send calls sendEventNow instead of send.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.PhotoQuality;

public class SettingDetail extends AnalyticsEvent {
    public SettingDetail(final SettingDetailBuilder settingDetailBuilder) {
        super("Setting_Detail");
        setParams(settingDetailBuilder.getParams());
    }

    public static final class SettingDetailBuilder {

        Map<String, String> params = new HashMap<>();

        public SettingDetailBuilder(final PhotoQuality photoQuality, final boolean isOn) {
            params.put("photoQuality", photoQuality.name());
            params.put("gpsOnOff", String.valueOf(isOn));
        }

        /**
         * Returns the builder's own map, not a copy, so later changes to the builder's map change
         * this same instance.
         */
        Map<String, String> getParams() {
            return this.params;
        }

        public void send() {
            new SettingDetail(this).sendEventNow();
        }
    }
}
