/*
 * Defines the request for the makeup collection list and its JSON converter. The supplier is a
 * method reference, so each get() builds a fresh URL. That URL carries version parameters for
 * MAKEUP_COLLECTION, the current language, a fixed content version and the country. The converter
 * maps the body to a CollectionResponse with the shared BaseResponse Gson.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlBuilderSupplier;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

/**
 * API for collection APIs
 */
public final class MakeupCollectionRequest {

    public static UrlBuilderSupplier createCollectionBuilderSupplier() {
        return MakeupCollectionRequest::buildCollectionRequest;
    }

    private static UrlBuilder buildCollectionRequest() {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupCollectionUrl());
        YMKNetworkAPI.addVersionParams(urlBuilder, Value.VersionType.MAKEUP_COLLECTION);
        urlBuilder.addParameter("lang", Value.getLanguage());
        // The content version is fixed at 4.0 here rather than read from a constant. The key is
        // the lowercase contentver, unlike contentVer in the other requests of this package.
        urlBuilder.addParameter("contentver", "4.0");
        CommonParams.addCountry(urlBuilder, "country");
        return urlBuilder;
    }

    public static ResponseConverter<CollectionResponse> createCollectionConverter() {
        return new ResponseConverter.JsonConverter<>(
                BaseResponse.GSON,
                new TypeToken<CollectionResponse>() {
                }
        );
    }
}
