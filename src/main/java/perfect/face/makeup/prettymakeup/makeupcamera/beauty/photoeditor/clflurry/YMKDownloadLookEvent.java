/*
 * Reports one step of a look download. Builder takes the step and the source, its optional setters
 * add the look guid, last-modified value, elapsed time and finished flag, and send builds the
 * event. The constructor passes version "3" and the step to createParams, then always puts source,
 * last_modified and finished, and adds the other two only when they are set.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Download_Look: the steps of a look download (clicked, started, completed, available,
 * failed), with the time since it started.
 */
public class YMKDownloadLookEvent extends AnalyticsEvent {

    public enum Source {
        CAM("cam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public enum Status {
        CLICK_DOWNLOAD("click_download"),
        START_DOWNLOAD("start_download"),
        COMPLETE_DOWNLOAD("complete_download"),
        LOOK_AVAILABLE("look_available"),
        FAIL_DOWNLOAD("fail_download");

        private final String name;

        Status(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Status status;
        private final Source source;
        private String guid;
        /**
         * Left unset, this stays 0 and last_modified is still sent as "0".
         */
        private long lastModified;
        /**
         * -1 means no elapsed time: any negative value leaves elapsed_time out, while 0 is sent.
         */
        private long elapsedMillis = -1;
        /**
         * Defaults to false, so finished is still reported through getYesOrNo when setFinished is
         * never called.
         */
        private boolean finished;

        public Builder(Status status, Source source) {
            this.status = status;
            this.source = source;
        }

        public Builder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder setElapsedMillis(long elapsedMillis) {
            this.elapsedMillis = elapsedMillis;
            return this;
        }

        public Builder setFinished(boolean finished) {
            this.finished = finished;
            return this;
        }

        public void send() {
            new YMKDownloadLookEvent(this).send();
        }
    }

    private YMKDownloadLookEvent(Builder builder) {
        super("YMK_Download_Look");
        // Nothing checks status or source, so a null status here, or a null source on the next
        // line, throws NullPointerException.
        final Map<String, String> map = createParams("3", builder.status.name);
        map.put("source", builder.source.name);
        if (builder.guid != null) {
            map.put("look_guid", builder.guid);
        }
        map.put("last_modified", String.valueOf(builder.lastModified));
        if (builder.elapsedMillis >= 0) {
            map.put("elapsed_time", String.valueOf(builder.elapsedMillis));
        }
        map.put("finished", getYesOrNo(builder.finished));
        setParams(map);
    }
}
