/*
 * Builds the request that switches from one brand to another and decodes the JSON reply into
 * SwitchBrandResponse with JsonUtils.GSON. The URL carries the common parameters, the language,
 * both brand ids and the country. It is assembled when the provider's get() runs, not when
 * switchBrandRequest is called, so the language and country are those in effect at request time.
 * Both ids are sent as given, without checks.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SwitchBrandResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public final class SwitchBrandRequests {
    public static UrlProvider switchBrandRequest(final String brandId, final String switchBrandId) {
        return () -> buildSwitchBrandParams(brandId, switchBrandId);
    }

    private static UrlBuilder buildSwitchBrandParams(String brandId, String switchBrandId) {
        final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.switchBrandUrl());
        YMKNetworkAPI.addCommonParams(urlBuilder);

        urlBuilder.addParameter("lang", Value.getLanguage());
        urlBuilder.addParameter("brandId", brandId);
        urlBuilder.addParameter("switchBrandId", switchBrandId);
        CommonParams.addCountry(urlBuilder, "country");

        return urlBuilder;
    }

    public static ResponseConverter<SwitchBrandResponse> switchBrandResponse() {
        return new ResponseConverter.GsonConverter<>(JsonUtils.GSON, new TypeToken<SwitchBrandResponse>() {
        });
    }
}
