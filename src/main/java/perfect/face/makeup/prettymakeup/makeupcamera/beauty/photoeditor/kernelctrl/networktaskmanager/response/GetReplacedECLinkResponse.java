/*
 * Parses the replaced EC link reply into one list of items per id, each item holding a guid, an
 * item guid and a link.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class GetReplacedECLinkResponse extends BaseResponse2 {

    private Response response;

    public GetReplacedECLinkResponse(String data) throws IOException, JSONException {
        super(data);
        // Nothing is parsed for a non-OK status, which leaves response null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        this.response = Model.parse(Response.class, json);
    }

    public ArrayList<ECLink> getEclinks() {
        // Both the status check and the null check return a new empty list, so callers can always
        // iterate the result; in the OK case the parsed list itself is returned, not a copy.
        if (status != YMKNetworkAPI.ResponseStatus.OK || response == null) {
            return new ArrayList<>();
        }
        return response.eclinks;
    }

    public static class Response extends Model {
        public String status;
        public ArrayList<ECLink> eclinks;
    }

    public static class ECLink extends Model {
        public String id;
        public ArrayList<ECLinkItem> items;
    }

    public static class ECLinkItem extends Model {
        public String guid;
        public String itemGuid;
        public Uri link;
    }
}
