/*
 * Parses a response string through BaseResponse2 and reads its colorCode field, returning an empty
 * string when that field is absent.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class ColorCodeResponse extends BaseResponse2 {
    public ColorCodeResponse(final String rspStr) throws ParseException, IOException, JSONException {
        super(rspStr);
    }

    public String getColorCode() {
        return json.optString("colorCode", "");
    }
}
