/*
 * Reports processing-time measurements as an event with version "1" through a fluent
 * ProcessingTimeBuilder. Its constructor records the device manufacturer and model, and each with*
 * call adds or replaces one or two properties. send then creates the event and sends it right
 * away. Float values such as fps and the CPU and GPU times are formatted to one decimal place. The
 * event copies the builder's properties over the map from createParams.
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

public final class ProcessingTime extends AnalyticsEvent {
    private ProcessingTime(ProcessingTimeBuilder processingTimeBuilder) {
        super("YMK_Processing_Time", "1");
        Map<String, String> map = createParams();
        // putAll runs after createParams, so a builder key that shares a name with a created
        // parameter wins.
        map.putAll(processingTimeBuilder.properties);
        setParams(map);
    }

    public static final class ProcessingTimeBuilder {
        private final Map<String, String> properties;
        private final DecimalFormat formatter;

        public ProcessingTimeBuilder() {
            // Each put is synchronized, so with* calls can arrive from different threads without
            // corrupting the map.
            this.properties = Collections.synchronizedMap(new HashMap<String, String>());
            // US symbols keep a dot as the decimal separator on every locale. With the HALF_UP
            // mode set below, 16.25 is written "16.3" and 16.24 "16.2".
            this.formatter = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
            this.properties.put("manufacturer", Build.MANUFACTURER);
            this.properties.put("model", Build.MODEL);
            this.formatter.setRoundingMode(RoundingMode.HALF_UP);
        }

        public ProcessingTimeBuilder withLookGuid(final String lookGuid) {
            this.properties.put("look_guid", lookGuid);
            return this;
        }

        public ProcessingTimeBuilder withPhotoMode() {
            this.setMode("photo");
            return this;
        }

        private void setMode(final String mode) {
            this.properties.put("mode", mode);
        }

        public ProcessingTimeBuilder withFps(float fps) {
            this.properties.put("fps", this.formatter.format(fps));
            return this;
        }

        /**
         * Width and height are written as plain integers, so 1920 and 1080 become "1920" and
         * "1080".
         */
        public ProcessingTimeBuilder withResolution(final int width, final int height) {
            this.properties.put("res_width", Integer.toString(width));
            this.properties.put("res_height", Integer.toString(height));
            return this;
        }

        public ProcessingTimeBuilder withFacing(final boolean isBack) {
            this.properties.put("facing", isBack ? "back" : "front");
            return this;
        }

        public ProcessingTimeBuilder withProcessingTime(float processingTime) {
            this.properties.put("processing_time", this.formatter.format(processingTime));
            return this;
        }

        public ProcessingTimeBuilder withGpuProcessingTime(float gpuProcessingTime) {
            this.properties.put("gpu_processing_time", this.formatter.format(gpuProcessingTime));
            return this;
        }

        public ProcessingTimeBuilder withCpuProcessingTime(float cpuProcessingTime) {
            this.properties.put("cpu_processing_time", this.formatter.format(cpuProcessingTime));
            return this;
        }

        /**
         * Nothing stops repeat calls; each one sends another event built from the properties as
         * they are at that moment.
         */
        public void send() {
            new ProcessingTime(this).send();
        }
    }
}
