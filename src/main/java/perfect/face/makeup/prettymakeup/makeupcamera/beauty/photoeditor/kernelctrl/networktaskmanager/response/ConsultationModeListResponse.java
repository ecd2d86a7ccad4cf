/*
 * Parses a response string through BaseResponse2 and, only when the status is OK, fills a list of
 * brand settings from BrandSetting.parseBrandList.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public class ConsultationModeListResponse extends BaseResponse2 {
    private final List<ConsultationModeUnit.BrandSetting> brandSettings = new LinkedList<>();

    public ConsultationModeListResponse(final String rspStr) throws IOException, JSONException {
        super(rspStr);

        // A non-OK status leaves brandSettings empty, so getModeUnits returns an empty list rather
        // than null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        brandSettings.addAll(ConsultationModeUnit.BrandSetting.parseBrandList(json));
    }

    /**
     * Returns the live list, so changes a caller makes to it show up in this response.
     */
    public List<ConsultationModeUnit.BrandSetting> getModeUnits() {
        return brandSettings;
    }
}
