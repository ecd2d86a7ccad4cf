/*
 * Builds the request to the server's status call and the parser that turns its body into a
 * category list. This class is package-private, so only this package's request code uses it. The
 * provider gives the request's URL and parameters, and the converter parses the raw answer.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;

/**
 * The server's status: the versions of its content and its category list.
 */
final class CategoryListRequests {
    private CategoryListRequests() {
    }

    static UrlProvider categoryListRequest() {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                // The URL is read on each get, so it follows the server URL property at call time.
                final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getStatusUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);
                // The language is sent as language_COUNTRY, as in en_US, or just en when the
                // locale has no country.
                urlBuilder.addParameter("lang", Value.getLanguage());
                urlBuilder.addParameter("appversion", Value.getAppVersion());
                return urlBuilder;
            }
        };
    }

    static ResponseConverter<CategoryListResponse> categoryListConverter() {
        return new ResponseConverter<CategoryListResponse>() {
            @Override
            public CategoryListResponse convert(String response) {
                try {
                    return new CategoryListResponse(response);
                } catch (Exception e) {
                    // A failure of any kind in parsing the body comes out as an unchecked
                    // IllegalStateException, with the first error as its cause.
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
