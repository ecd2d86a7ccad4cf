/*
 * Builds the request and the parser for the cloud album's photo count. The URL provider and the
 * converter are separate objects, so the network layer pairs them when it runs the call.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.AlbumCountResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;

/**
 * The number of photos of this device's cloud album.
 */
public final class AlbumCountRequest {
    private AlbumCountRequest() {
    }

    public static UrlProvider albumCountRequest() {
        // The URL is built anew on each call, so a changed server URL property is picked up then.
        return () -> {
            UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getAlbumCountUrl());
            YMKNetworkAPI.addCommonParams(urlBuilder);
            // The device id is "" when the app context is not set yet or the id can't be read.
            urlBuilder.addParameter("phoneid", Value.getPhoneId());
            return urlBuilder;
        };
    }

    public static ResponseConverter<AlbumCountResponse> albumCountResponse() {
        // The anonymous TypeToken subclass keeps the generic type, so the shared Gson parses the
        // body into an AlbumCountResponse.
        return new ResponseConverter.GsonConverter<>(BaseResponse.GSON, new TypeToken<AlbumCountResponse>() {
        });
    }
}
