/*
 * Parses a response holding a list of collage strings and an HTML pack URL. The constructor parses
 * through BaseResponse2 and calls parseResult only on an OK status. On a non-OK status both
 * getters return null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class IbonSettingResponse extends BaseResponse2 {
    private List<String> collages;
    private String htmlPackUrl = null;

    public IbonSettingResponse(final String rspStr) throws IOException, JSONException {
        super(rspStr);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // collages is also left null on this path.
            htmlPackUrl = null;
            return;
        }
        parseResult();
    }

    private void parseResult() throws IOException, JSONException {
        // A missing result object or collages array throws JSONException, which leaves the
        // constructor.
        final JSONObject result = json.getJSONObject("result");
        final JSONArray collagesJson = result.getJSONArray("collages");
        // A failure while converting collages is logged and leaves collages null, but htmlPackURL
        // is still read afterwards.
        try {
            collages = Model.parseList(String.class, collagesJson);
        } catch (final Exception e) {
            Log.logException("GetIbonSettingResponse", "parse ibon setting exception", e);
        }
        // getString throws when htmlPackURL is missing, even if collages was parsed.
        htmlPackUrl = result.getString("htmlPackURL");
    }


    public String getHtmlPackUrl() {
        return htmlPackUrl;
    }

    public List<String> getCollages() {
        return collages;
    }
}
