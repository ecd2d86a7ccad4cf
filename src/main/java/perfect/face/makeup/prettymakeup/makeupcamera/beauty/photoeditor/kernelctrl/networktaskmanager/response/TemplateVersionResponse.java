package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The answer to asking for the templates of a type newer than a version: its JSON body.
 */
public class TemplateVersionResponse extends BaseResponse2 {
    /**
     * Nothing is added to the base class. Callers read the body through the inherited json object.
     */
    public TemplateVersionResponse(String data) throws IOException, JSONException {
        super(data);
    }
}
