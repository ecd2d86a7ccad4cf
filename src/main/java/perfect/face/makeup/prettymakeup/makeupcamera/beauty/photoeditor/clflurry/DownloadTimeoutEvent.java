/*
 * Reports the timeouts of a multi-part download, one event per part. TimeoutRequest.send walks the
 * task's parts in order and sends a YMK_download_part_timeout event through sendEventNow for each
 * part that recorded a connection or read timeout. Parts with no timeouts produce no event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.utility.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public class DownloadTimeoutEvent extends AnalyticsEvent {

    public static final class TimeoutRequest {

        public TimeoutRequest(MultiPartTaskManager.Task task) {
            this.task = task;
        }

        public void send() {
            // Only parts that recorded any timeout are reported
            for (MultiPartTaskManager.Part part : task.parts) {
                if (!CollectionUtils.isEmpty(part.connectionTimeouts) || !CollectionUtils.isEmpty(part.readTimeouts)) {
                    new DownloadTimeoutEvent(part).sendEventNow();
                }
            }
        }

        private final MultiPartTaskManager.Task task;
    }

    private DownloadTimeoutEvent(MultiPartTaskManager.Part part) {
        super("YMK_download_part_timeout");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");

        // Keys are numbered from 1 within each list, so connection timeouts 3000 and 5000 become
        // connection_timeout_1=3000 and connection_timeout_2=5000. Resetting id below makes the
        // read timeouts start again at read_timeout_1.
        int id = 1;
        for (final int timeout : part.connectionTimeouts) {
            params.put("connection_timeout_" + id++, Integer.toString(timeout));
        }

        id = 1;
        for (final int timeout : part.readTimeouts) {
            params.put("read_timeout_" + id++, Integer.toString(timeout));
        }

        setParams(params);
    }
}
