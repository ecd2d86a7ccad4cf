/*
 * Builds the ad-unit content query and turns its reply into a DetailResponse. adUnitRequest
 * returns a provider that assembles the URL each time its get() runs, so the common parameters and
 * the country are read at request time, not when the provider is made. adUnitResponse catches any
 * Throwable thrown while parsing and rethrows it in the form ExceptionWrapper.wrap returns.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionWrapper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.DetailResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

final class AdUnitRequests {
    static UrlProvider adUnitRequest(final Iterable<String> adUnitIds, final boolean isGDPREnabled) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.adUnitContentUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);
                // Each id becomes its own repeated "adUnitIDs" parameter, in iteration order; an
                // empty iterable adds none.
                for (String id : adUnitIds) {
                    urlBuilder.addParameter("adUnitIDs", id);
                }
                urlBuilder.addParameter("contentVer", 4.0);
                // The country is sent only when the GDPR flag is true; otherwise the request
                // leaves it out.
                if (isGDPREnabled) {
                    CommonParams.addCountry(urlBuilder, "country");
                }
                return urlBuilder;
            }
        };
    }

    static ResponseConverter<DetailResponse> adUnitResponse() {
        return new ResponseConverter<DetailResponse>() {
            @Override
            public DetailResponse convert(String response) {
                return parseAdUnitResponse(response);
            }

            public DetailResponse parseAdUnitResponse(String response) {
                try {
                    return new DetailResponse(response);
                } catch (Throwable e) {
                    // requireNonNull makes a null result from wrap fail at this line rather than
                    // surface as a throw of null.
                    throw Objects.requireNonNull(ExceptionWrapper.wrap(e));
                }
            }
        };
    }
}
