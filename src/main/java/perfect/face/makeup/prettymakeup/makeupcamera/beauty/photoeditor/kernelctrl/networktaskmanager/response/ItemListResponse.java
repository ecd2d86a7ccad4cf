package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * A page of the content items of a query (e.g. the event templates of a category): its JSON body.
 */
public class ItemListResponse extends BaseResponse2 {
    /**
     * Nothing is added to the base class. Callers read the body through the inherited json object.
     */
    public ItemListResponse(String data) throws IOException, JSONException {
        super(data);
    }
}
