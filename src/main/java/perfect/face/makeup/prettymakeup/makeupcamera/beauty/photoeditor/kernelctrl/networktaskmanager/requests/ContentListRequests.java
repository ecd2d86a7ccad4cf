/*
 * Builds two paged content queries: the top-level content list and the items in one category.
 * Their replies are parsed into CategoryPageResponse and FilmListResponse. Both requests carry the
 * language, a content version, the start index and the count, plus the common parameters and the
 * country, all assembled lazily in the provider's get(). The content version comes from
 * BeautyCategoryManager.defaultScale or FilmAdapter.scale at build time, so a change to those
 * values affects every request built afterward. A parse failure of any kind is rethrown through
 * ExceptionUtils.unchecked.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.FilmListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.BeautyCategoryManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.FilmAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

final class ContentListRequests {
    static UrlProvider contentListRequest(final int startIndex, final int count) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {

                final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.contentListUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);

                urlBuilder.addParameter("lang", Value.getLanguage());
                // This is read each time get() runs, not captured when the provider is made.
                urlBuilder.addParameter("contentVer", String.valueOf(BeautyCategoryManager.defaultScale));
                // Paging works by start index and count. For example, startIndex 20 and count 10
                // send sindex=20 and count=10, both as strings; no range check is made here.
                urlBuilder.addParameter("sindex", String.valueOf(startIndex));
                urlBuilder.addParameter("count", String.valueOf(count));
                CommonParams.addCountry(urlBuilder, "country");

                return urlBuilder;
            }
        };
    }

    static ResponseConverter<CategoryPageResponse> contentListResponse() {
        return new ResponseConverter<CategoryPageResponse>() {
            @Override
            public CategoryPageResponse convert(String response) {
                return parseContentListResponse(response);
            }

            public CategoryPageResponse parseContentListResponse(String response) {
                try {
                    return new CategoryPageResponse(response);
                } catch (Throwable e) {
                    // Any Throwable, checked or not, leaves convert as whatever
                    // ExceptionUtils.unchecked returns.
                    throw ExceptionUtils.unchecked(e);
                }
            }
        };
    }

    static UrlProvider categoryListRequest(final long categoryId, final int startIndex, final int count) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.categoryContentUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);

                urlBuilder.addParameter("lang", Value.getLanguage());
                // This uses FilmAdapter.scale, not the defaultScale that the content list uses.
                urlBuilder.addParameter("contentVer", String.valueOf(FilmAdapter.scale));
                // The long category id is sent as its decimal string.
                urlBuilder.addParameter("categoryId", String.valueOf(categoryId));
                urlBuilder.addParameter("sindex", String.valueOf(startIndex));
                urlBuilder.addParameter("count", String.valueOf(count));
                CommonParams.addCountry(urlBuilder, "country");

                return urlBuilder;
            }
        };
    }

    static ResponseConverter<FilmListResponse> categoryListResponse() {
        return new ResponseConverter<FilmListResponse>() {
            @Override
            public FilmListResponse convert(String response) {
                return parseCategoryListResponse(response);
            }

            public FilmListResponse parseCategoryListResponse(final String response) {
                try {
                    return new FilmListResponse(response);
                } catch (Throwable e) {
                    throw ExceptionUtils.unchecked(e);
                }
            }
        };
    }
}
