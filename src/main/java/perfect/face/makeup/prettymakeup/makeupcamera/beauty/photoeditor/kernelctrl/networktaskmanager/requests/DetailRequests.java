/*
 * Builds the detail lookup for one id and decodes the JSON reply into BrandListResponse2 with the
 * shared JsonUtils.GSON instance. The URL carries the common parameters, the language, the id and
 * the country. It is assembled only when the provider's get() runs, so the language and country
 * are those in effect at request time. The id is passed through without checks.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public final class DetailRequests {
    public static UrlProvider detailRequest(final String id) {
        return () -> buildDetailParams(id);
    }

    private static UrlBuilder buildDetailParams(String id) {
        final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.detailUrl());
        YMKNetworkAPI.addCommonParams(urlBuilder);

        urlBuilder.addParameter("lang", Value.getLanguage());
        urlBuilder.addParameter("id", id);
        CommonParams.addCountry(urlBuilder, "country");

        return urlBuilder;
    }

    public static ResponseConverter<BrandListResponse2> detailResponse() {
        // The empty anonymous subclass is how TypeToken captures the target type for Gson.
        return new ResponseConverter.GsonConverter<>(JsonUtils.GSON, new TypeToken<BrandListResponse2>() {
        });
    }
}
