/*
 * Parses a brand activation reply into an expiry time and an IP address, and turns a failed
 * activation status into a localized message. The constructor hands the raw text to BaseResponse2,
 * then reads the inherited json into Response without checking the status, so the getters return
 * whatever the reply carried.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.LocaleUtils;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class BrandActivationResponse extends BaseResponse2 {

    private Response response;

    public BrandActivationResponse(String data) throws IOException, JSONException {
        super(data);
        this.response = (Model.parse(Response.class, json));
    }

    public long getExpiredDate() {
        return response.expiredDate;
    }

    public String getIp() {
        return response.ip;
    }

    public static class Response extends Model {
        public long expiredDate;
        public String ip;
    }

    public static String buildErrorMessage(
            final YMKNetworkAPI.ResponseStatus status,
            final long expiredDate,
            final String ip
    ) {
        switch (status) {
            case NOTFOUND:
                return Globals.getContext().getString(R.string.consultation_error_not_found);
            case EXPIRED:
                // expiredDate is taken as milliseconds since the epoch and formatted as
                // year/month/day hours:minutes:seconds in the locale from LocaleUtils before it is
                // inserted into the expired message.
                String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", LocaleUtils.getLocale())
                        .format(expiredDate);
                return String.format(Globals.getContext().getString(R.string.consultation_error_expired), date);
            case EXCEEDLIMITATION:
                return Globals.getContext().getString(R.string.consultation_error_exceed_limitation);
            case NOTALLOWED:
                // The IP goes on its own line after the not-allowed text.
                return Globals.getContext().getString(R.string.consultation_error_not_allowed) + "\n" + ip;
        }
        // Any other status, including OK, gives an empty message.
        return "";
    }
}
