/*
 * Provides two request and converter pairs. One asks the page-list endpoint for the given ids in
 * the current language and parses a PageListResponse. The other asks the replaced EC link endpoint
 * for an id list and parses a GetReplacedECLinkResponse. Each provider keeps a reference to idList
 * and joins it only when get() runs, so the collection's contents at that moment are what gets
 * sent.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.util.Collection;
import java.util.Objects;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PageListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;

public final class EcLinkRequests {

    static UrlProvider ids(final Collection<String> idList) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.pageListUrl());
                // The ids go as one joined parameter, not one parameter per id; the language is
                // read from Value at build time.
                builder.addParam("ids", IdListUtils.join(idList));
                builder.addParam("lang", Value.getLanguage());
                return builder;
            }
        };
    }

    static ResponseConverter<PageListResponse> pageListResponse() {
        return new ResponseConverter<PageListResponse>() {
            @Override
            public PageListResponse convert(String json) {
                try {
                    return new PageListResponse(json);
                } catch (Throwable ex) {
                    // The response constructor can throw the checked IOException or JSONException,
                    // so any Throwable is handed to ExceptionUtils.propagate and its result is
                    // thrown, with requireNonNull keeping the thrown value non-null.
                    throw Objects.requireNonNull(ExceptionUtils.propagate(ex));
                }
            }
        };
    }

    static UrlProvider replacedLinkRequest(final Collection<String> idList) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.replacedEcLinkUrl());
                // Unlike the page-list request, no lang parameter and no common params are added
                // here.
                builder.addParam("ids", IdListUtils.join(idList));
                return builder;
            }
        };
    }

    static ResponseConverter<GetReplacedECLinkResponse> replacedLinkResponse() {
        return new ResponseConverter<GetReplacedECLinkResponse>() {
            @Override
            public GetReplacedECLinkResponse convert(String json) {
                try {
                    return new GetReplacedECLinkResponse(json);
                } catch (Throwable ex) {
                    throw Objects.requireNonNull(ExceptionUtils.propagate(ex));
                }
            }
        };
    }
}
