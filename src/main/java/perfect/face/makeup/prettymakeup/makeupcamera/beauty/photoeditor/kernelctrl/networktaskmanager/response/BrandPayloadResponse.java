package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonKeep;

/**
 * The answer to storing a brand's payload (e.g. an AI recommendation result): the "uuid" under
 * which the server keeps it; read with Gson.
 */
@JsonKeep
public class BrandPayloadResponse extends BaseResponse {
    /**
     * Filled by Gson; it is null when the body has no "uuid".
     */
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
