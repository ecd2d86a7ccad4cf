/*
 * Converts a textual status field into a YMKNetworkAPI.ResponseStatus value, and exposes one
 * shared Gson instance built with default settings for callers.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.utility.Log;

import java.util.Locale;

import com.pf.common.annotation.JsonKeep;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

@JsonKeep
public class BaseResponse {
    public static final Gson GSON = new GsonBuilder().create();
    private final String status = YMKNetworkAPI.ResponseStatus.OK.name();

    public final YMKNetworkAPI.ResponseStatus getResponseStatus() {
        if (TextUtils.isEmpty(this.status)) {
            return YMKNetworkAPI.ResponseStatus.ERROR;
        }

        // Upper-casing with Locale.US lets a lowercase "ok" match OK and avoids locale case rules,
        // such as the Turkish dotless i, that would make valueOf miss.
        String statusUpper = this.status.toUpperCase(Locale.US);

        try {
            return YMKNetworkAPI.ResponseStatus.valueOf(statusUpper);
        } catch (Throwable ex) {
            Log.e("GsonBaseResponse", "get enum for status: " + this.status + " error: ", ex);
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }

}
