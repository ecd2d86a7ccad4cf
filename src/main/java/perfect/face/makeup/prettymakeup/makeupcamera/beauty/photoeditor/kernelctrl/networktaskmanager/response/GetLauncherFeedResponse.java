/*
 * Parses a launcher feed reply into a list of card ids.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class GetLauncherFeedResponse extends BaseResponse2 {

    private List<ResultListItem> resultList;

    public GetLauncherFeedResponse(String data) throws IOException, JSONException {
        super(data);
        // For any status other than OK the constructor stops here, so getResultList returns null.
        // When the status is OK, a missing resultList array makes getJSONArray throw
        // JSONException.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        resultList = Model.parseList(ResultListItem.class, json.getJSONArray("resultList"));
    }

    public List<ResultListItem> getResultList() {
        return resultList;
    }

    public static class ResultListItem extends Model {
        public String cardId;
    }
}
