/*
 * Sums the timeouts of a multi-part download into one event. Builder keeps the task, and send
 * builds the event. The event walks every part, adds the sizes of its connection and read timeout
 * collections, and reports the totals with the part count under version "1".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.common.downloader.MultiPartTaskManager;

import java.util.Map;

/**
 * YMK_Download_Timeout: one event for a timed-out download, with the number of parts and the
 * number of connection and read timeouts over all of them.
 */
public class YMKDownloadTimeoutEvent extends AnalyticsEvent {

    public static final class Builder {
        private final MultiPartTaskManager.Task task;

        public Builder(MultiPartTaskManager.Task task) {
            this.task = task;
        }

        public void send() {
            new YMKDownloadTimeoutEvent(task).send();
        }
    }

    private YMKDownloadTimeoutEvent(MultiPartTaskManager.Task task) {
        super("YMK_Download_Timeout", "1");
        int connectionTimeouts = 0;
        int readTimeouts = 0;
        // For example, two parts with 1 and 2 connection timeouts and no read timeouts give parts
        // "2", connection_timeouts "3" and read_timeouts "0"; a task with no parts gives all
        // zeros.
        for (MultiPartTaskManager.Part part : task.parts) {
            connectionTimeouts += part.connectionTimeouts.size();
            readTimeouts += part.readTimeouts.size();
        }
        final Map<String, String> map = createParams();
        map.put("parts", String.valueOf(task.parts.size()));
        map.put("connection_timeouts", String.valueOf(connectionTimeouts));
        map.put("read_timeouts", String.valueOf(readTimeouts));
        setParams(map);
    }
}
