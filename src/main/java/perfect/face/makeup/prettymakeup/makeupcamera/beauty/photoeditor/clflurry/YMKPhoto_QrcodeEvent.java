/*
 * Builds and sends the YMK_Photo_Qrcode analytics event, whose parameters are an operation, a
 * source and a fixed version "2". Callers create a QrcodeEventBuilder with both enums and call
 * submit, which runs the private constructor and sends the event. A Source can also be passed
 * between screens in an Intent: writeToIntent stores its string along with the enum's class name,
 * and fromIntent reads it back.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.content.Intent;

import com.pf.common.checks.StringNormalizer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * YMK_Photo_Qrcode clflurry心跳
 */

public final class YMKPhoto_QrcodeEvent extends AnalyticsEvent {

    /**
     * Private, so an event is only created through QrcodeEventBuilder.submit, which supplies an
     * operation and a source that were already passed through the builder's checks.
     */
    private YMKPhoto_QrcodeEvent(final QrcodeEventBuilder builder) {
        super("YMK_Photo_Qrcode");

        Map<String, String> map = new HashMap<>();
        builder.operation.fillParams(map);
        builder.source.fillParams(map);
        map.put("ver", String.valueOf("2"));
        setParams(map);
    }

    public enum Source {
        RESULT_PAGE_QR_CODE("resultpage_qrcode"),
        RESULT_PAGE_CLICK("resultpage_qrcode_click"),
        B_A_CARD("b_a_card");

        /**
         * Matches on the logged string, not the constant name, so "b_a_card" gives B_A_CARD; any
         * other value, null included, throws AssertionError.
         */
        public static Source fromName(final String name) {
            for (final Source source : values()) {
                if (source.name.equals(name)) {
                    return source;
                }
            }

            throw new AssertionError();
        }

        /**
         * Returns null unless the intent's SourceClassName extra equals this enum's class name, so
         * only intents filled by writeToIntent are decoded; a matching marker with an unknown
         * Source string still throws from fromName.
         */
        public static Source fromIntent(final Intent intent) {
            final String key = intent.getStringExtra("SourceClassName");
            if (Objects.equals(Source.class.getName(), key)) {
                return fromName(intent.getStringExtra("Source"));
            }

            return null;
        }

        private final String name;

        Source(final String name) {
            this.name = name;
        }

        public void fillParams(final Map<String, String> params) {
            params.put("source", name);
        }

        public void writeToIntent(final Intent intent) {
            intent.putExtra("Source", name);
            intent.putExtra("SourceClassName", Source.class.getName());
        }
    }

    public enum Operation {
        SHOW("show");

        private final String name;

        Operation(final String name) {
            this.name = name;
        }

        public void fillParams(final Map<String, String> params) {
            params.put("operation", name);
        }
    }

    public static final class QrcodeEventBuilder {
        private final Operation operation;
        private final Source source;

        public QrcodeEventBuilder(final Operation operation, final Source source) {
            this.operation = StringNormalizer.requireNonNull(operation);
            this.source = StringNormalizer.requireNonNull(source);
        }

        public void submit() {
            new YMKPhoto_QrcodeEvent(this).send();
        }
    }
}
