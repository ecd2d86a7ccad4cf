/*
 * Builds a request that posts a payload for a brand and an email, and hands the reply back as an
 * unconverted string. The URL, with the common parameters, is built only when the provider's get()
 * runs. All three arguments are always sent, and none is checked for null or emptiness here.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

final class BrandPayloadRequests {
    static UrlProvider brandPayloadRequest(final String brandId, final String email, final String payload) {
        return () -> buildBrandPayloadParams(brandId, email, payload);
    }

    private static UrlBuilder buildBrandPayloadParams(String brandId, String email, String payload) {
        final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.brandPayloadUrl());
        YMKNetworkAPI.addCommonParams(urlBuilder);

        urlBuilder.addParameter("brandId", brandId);
        urlBuilder.addParameter("email", email);
        urlBuilder.addParameter("payload", payload);

        return urlBuilder;
    }

    static ResponseConverter<String> brandPayloadResponse() {
        return new ResponseConverter.StringConverter();
    }
}
