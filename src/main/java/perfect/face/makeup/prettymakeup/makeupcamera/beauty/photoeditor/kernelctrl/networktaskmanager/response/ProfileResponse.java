package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The content of a type (e.g. the looks of the shop) as the server sends it: its JSON body, which the caches keep.
 */
public class ProfileResponse extends BaseResponse2 {
    /**
     * Nothing is added to the base class. The caches keep the body that the base class holds.
     */
    public ProfileResponse(String data) throws IOException, JSONException {
        super(data);
    }
}
