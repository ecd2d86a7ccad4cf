/*
 * Builds the argument-free request for the SKU set list and the Gson converter for its
 * SkuSetListResponse reply. The builder adds the common parameters, content version, type and
 * country when get() is called.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public final class SkuSetRequest
{
    public static RequestBuilder createSkuSetRequest()
    {
        return new RequestBuilder() {
            @Override
            public UrlBuilder get() {
                return buildSkuSetRequest();
            }
        };
    }

    /**
     * Nothing is captured from the caller, so every get() call yields the same query apart from
     * values read at that moment, such as the common parameters and country.
     */
    private static UrlBuilder buildSkuSetRequest()
    {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkuSetUrl());
        YMKNetworkAPI.addCommonParams(urlBuilder);
        urlBuilder.addParam("contentver", Float.valueOf(2.0F));
        urlBuilder.addParam("type", IdListUtils.join(Lists.newArrayList(new String[]{"SkuSet"})));
        CommonParams.addCountry(urlBuilder, "country");
        return urlBuilder;
    }

    public static ResponseConverter<SkuSetListResponse> skuSetConverter()
    {
        return new ResponseConverter.GsonConverter<>(BaseResponse.GSON, new TypeToken<SkuSetListResponse>() {});
    }
}
