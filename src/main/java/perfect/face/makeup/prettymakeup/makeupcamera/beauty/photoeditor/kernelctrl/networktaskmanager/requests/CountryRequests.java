/*
 * Pairs a brand list request that carries a country parameter with a Gson converter that reads the
 * reply into a BrandListResponse. The provider builds a fresh URL on each get(), so it picks up
 * the current base URL, common params and country every time.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public final class CountryRequests {

    static UrlProvider countryRequest() {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.brandListUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);
                // The country value goes under the key country, after the common params have been
                // added.
                CommonParams.addCountry(urlBuilder, "country");
                return urlBuilder;
            }
        };
    }

    static ResponseConverter<BrandListResponse> countryResponse() {
        return new ResponseConverter.GsonConverter<BrandListResponse>(BaseResponse.GSON, new TypeToken<BrandListResponse>() {});
    }

}
