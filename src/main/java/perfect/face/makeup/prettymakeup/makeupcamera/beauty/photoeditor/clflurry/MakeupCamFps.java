/*
 * Reports camera frame-rate measurements as an event with version "4". A caller creates a
 * MakeupCamFpsBuilder, chains with* calls to fill its property map, then calls send, which builds
 * the event and sends it at once. The builder starts with the device manufacturer and model and
 * formats each float measurement to one decimal place. The event merges those properties into the
 * map returned by createParams.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.os.Build;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MakeupCamFps extends AnalyticsEvent {
    private MakeupCamFps(MakeupCamFpsBuilder makeupCamFpsBuilder) {
        super("YMK_MakeupCam_FPS", "4");
        Map<String, String> map = createParams();
        // Builder properties are copied after createParams, so a builder key with the same name
        // replaces the created one.
        map.putAll(makeupCamFpsBuilder.properties);
        setParams(map);
    }

    public static final class MakeupCamFpsBuilder {
        private final Map<String, String> properties;
        private final DecimalFormat formatter;

        public MakeupCamFpsBuilder() {
            // Wrapped in a synchronized map so single put calls from different threads do not
            // corrupt it.
            this.properties = Collections.synchronizedMap(new HashMap<String, String>());
            // US symbols keep the decimal separator a dot on any device locale. With the HALF_UP
            // mode set below, 29.95 is written "30.0" and 12.34 "12.3".
            this.formatter = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
            this.properties.put("manufacturer", Build.MANUFACTURER);
            this.properties.put("model", Build.MODEL);
            this.formatter.setRoundingMode(RoundingMode.HALF_UP);
        }

        public MakeupCamFpsBuilder withLookGuid(final String lookGuid) {
            this.properties.put("look_guid", lookGuid);
            return this;
        }

        public MakeupCamFpsBuilder withPhotoMode() {
            this.setMode("photo");
            return this;
        }

        private void setMode(final String mode) {
            this.properties.put("mode", mode);
        }

        public MakeupCamFpsBuilder withFps(float fps) {
            this.properties.put("fps", this.formatter.format(fps));
            return this;
        }

        /**
         * Width and height are written as plain integers, so 1280 and 720 become "1280" and "720".
         */
        public MakeupCamFpsBuilder withResolution(final int width, final int height) {
            this.properties.put("res_width", Integer.toString(width));
            this.properties.put("res_height", Integer.toString(height));
            return this;
        }

        public MakeupCamFpsBuilder withFacing(final boolean isBack) {
            this.properties.put("facing", isBack ? "back" : "front");
            return this;
        }

        public MakeupCamFpsBuilder withProcessingTime(float processingTime) {
            this.properties.put("processing_time", this.formatter.format(processingTime));
            return this;
        }

        public MakeupCamFpsBuilder withGpuProcessingTime(float gpuProcessingTime) {
            this.properties.put("gpu_processing_time", this.formatter.format(gpuProcessingTime));
            return this;
        }

        public MakeupCamFpsBuilder withCpuProcessingTime(float cpuProcessingTime) {
            this.properties.put("cpu_processing_time", this.formatter.format(cpuProcessingTime));
            return this;
        }

        /**
         * Each call builds and sends a new event from the properties as they are then, so calling
         * it twice sends two events.
         */
        public void send() {
            new MakeupCamFps(this).send();
        }
    }
}
