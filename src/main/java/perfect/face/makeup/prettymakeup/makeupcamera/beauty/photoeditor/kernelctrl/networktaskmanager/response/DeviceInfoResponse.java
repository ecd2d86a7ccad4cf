package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonKeep;

import java.util.Collections;
import java.util.List;

/**
 * The devices bound to a store ("result.bindDevices"); read with Gson.
 */
@JsonKeep
public class DeviceInfoResponse extends BaseResponse {
    private Result result;

    public Result getResult() {
        // A new empty Result is returned each time the body has none, so this is never null.
        return result != null ? result : new Result();
    }

    @JsonKeep
    public static class Result {
        private List<BindDevice> bindDevices;

        public List<BindDevice> getBindDevices() {
            // An immutable empty list when the body has none.
            return bindDevices != null ? bindDevices : Collections.<BindDevice>emptyList();
        }
    }

    /** A device bound to the store: the record's id, the device's name and its id (the UMA id). */
    @JsonKeep
    public static class BindDevice {
        /**
         * Filled by Gson; each field stays null when its key is missing.
         */
        private String id;
        private String deviceName;
        private String deviceId;

        public String getId() {
            return id;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }
}
