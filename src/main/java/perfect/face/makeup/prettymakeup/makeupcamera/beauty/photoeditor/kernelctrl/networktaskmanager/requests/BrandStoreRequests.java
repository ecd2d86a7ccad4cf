/*
 * Pairs a store-settings URL for one brand and one store with a Gson converter into
 * StoreSettingResponse. The lambda defers the building, so each get() makes a fresh builder from
 * the endpoint as it is at that time.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.StoreSettingResponse;

public final class BrandStoreRequests
{

    public static UrlProvider brandStoreRequest(final String brandId, final String storeId)
    {
        // Both ids are captured here but read only when the provider's get() runs.
        return () -> buildBrandStoreParams(brandId, storeId);
    }

    private static UrlBuilder buildBrandStoreParams(String brandId, String storeId)
    {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getStoreSettingUrl());
        builder.addParameter("brandId", brandId);
        builder.addParameter("storeId", storeId);
        return builder;
    }

    public static ResponseConverter<StoreSettingResponse> brandStoreConverter()
    {
        // The anonymous TypeToken subclass keeps the generic response type at run time, and
        // parsing uses the shared BaseResponse.GSON instance.
        return new ResponseConverter.GsonConverter<>(BaseResponse.GSON, new TypeToken<StoreSettingResponse>(){});
    }
}
