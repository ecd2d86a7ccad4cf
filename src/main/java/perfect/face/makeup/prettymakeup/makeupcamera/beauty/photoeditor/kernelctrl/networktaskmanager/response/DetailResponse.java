package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The details of ad units as the server sends them: the JSON body, which the caches keep.
 */
public class DetailResponse extends BaseResponse2 {
    /**
     * Only the status is read here; everything else stays in the JSON body for getJson.
     */
    public DetailResponse(String data) throws IOException, JSONException {
        super(data);
    }
}
