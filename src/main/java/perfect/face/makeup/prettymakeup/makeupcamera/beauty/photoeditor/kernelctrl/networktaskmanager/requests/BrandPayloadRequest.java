/*
 * Builds the brand payload request and its JSON parser. createBrandPayloadBuilder captures brandId
 * and payload in a supplier that assembles the URL only when asked. createBrandPayloadConverter
 * decodes the reply into a BrandPayloadResponse with the shared BaseResponse Gson.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlBuilderSupplier;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandPayloadResponse;

/**
 * API for BrandPayload
 */
public final class BrandPayloadRequest {

    public static UrlBuilderSupplier createBrandPayloadBuilder(final String brandId, final String payload) {
        return () -> buildBrandPayloadRequest(brandId, payload);
    }

    /**
     * The base URL is read on each call, and only the two given values are added. None of the
     * common parameters that other requests in this package add are attached here.
     */
    private static UrlBuilder buildBrandPayloadRequest(String brandId, String payload) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getBrandPayloadUrl());

        urlBuilder.addParameter("brandId", brandId);
        urlBuilder.addParameter("payload", payload);

        return urlBuilder;
    }

    public static ResponseConverter<BrandPayloadResponse> createBrandPayloadConverter() {
        return new ResponseConverter.JsonConverter<>(
                BaseResponse.GSON,
                new TypeToken<BrandPayloadResponse>() {
                }
        );
    }

}
