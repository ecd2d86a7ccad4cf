package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonKeep;

/**
 * The server's time ("timestamp", in milliseconds); read with Gson.
 */
@JsonKeep
public class ServerTimestampResponse extends BaseResponse {
    /**
     * Stays 0 when the body has no "timestamp".
     */
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }
}
