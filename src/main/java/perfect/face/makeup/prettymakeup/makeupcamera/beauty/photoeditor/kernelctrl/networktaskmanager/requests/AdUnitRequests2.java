/*
 * Builds the request for a set of ad unit ids and the Gson converter that reads its reply into an
 * AdUnitResponse. The provider waits until get() is called to build the URL, so the base URL and
 * common params are read at that moment, not when adUnitIds is called.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.AdUnitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;

public final class AdUnitRequests2 {

    public static UrlProvider adUnitIds(
            Iterable<String> adUnitIds
    ) {
        return () -> buildRequest(adUnitIds);
    }

    private static UrlBuilder buildRequest(
            Iterable adUnitIds
    ) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.adUnitUrl());
        YMKNetworkAPI.addCommonParams(urlBuilder);
        // One adUnitIDs parameter is added per id, in iteration order; for ids a and b the builder
        // gets adUnitIDs=a and then adUnitIDs=b.
        for (String id : (Iterable<String>) adUnitIds) {
            urlBuilder.addParam("adUnitIDs", id);
        }
        return urlBuilder;
    }

    public static ResponseConverter<AdUnitResponse> adUnitResponse() {
        return new ResponseConverter.GsonConverter<AdUnitResponse>(BaseResponse.GSON, new TypeToken<AdUnitResponse>() {});
    }

}
