package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonKeep;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * The answer to switching the paired brand: whether the server allows the switch.
 */
@JsonKeep
public class SwitchBrandResponse extends BaseResponse {
    private boolean allowed;

    /** Whether the server answered OK and allows the switch. */
    public boolean isAllowed() {
        // A status other than OK gives false even if the body set allowed. A missing "allowed"
        // field also reads as false.
        return getResponseStatus() == YMKNetworkAPI.ResponseStatus.OK && allowed;
    }
}
