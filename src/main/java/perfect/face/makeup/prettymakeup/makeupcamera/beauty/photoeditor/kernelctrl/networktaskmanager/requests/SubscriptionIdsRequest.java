/*
 * Fetches the subscription id list. loadSubscriptionIds pairs a URL supplier carrying the common
 * parameters with a converter into a RequestTask.Builder, leaving execution to the caller. The
 * converter parses the body with Model.parse and accepts it only when its status reads OK.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.perfectcorp.model.Model;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlBuilderSupplier;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public class SubscriptionIdsRequest {

    private static UrlBuilderSupplier createBuilderSupplier() {
        return new UrlBuilderSupplier() {
            @Override
            public UrlBuilder get() {
                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSubscriptionIdsUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);
                return urlBuilder;
            }
        };
    }

    private static ResponseConverter<GetSubscriptionIdsResponse> createResponseConverter() {
        return new ResponseConverter() {
            @Override
            public GetSubscriptionIdsResponse convert(String rawData) {
                return parseResponse(rawData);
            }

            public GetSubscriptionIdsResponse parseResponse(String rawData) {
                try {
                    final GetSubscriptionIdsResponse response = Model.parse(GetSubscriptionIdsResponse.class, rawData);

                    // The check ignores case, so "ok" passes too. A null status fails
                    // equalsIgnoreCase and is rejected like any other value.
                    if (!"OK".equalsIgnoreCase(response.status)) {
                        throw new Throwable("The status is not OK.");
                    }

                    return response;
                } catch (Throwable e) {
                    throw ExceptionUtils.unchecked(e);
                }
            }
        };
    }

    /**
     * This builder is the only public entry point, because both helpers that make its supplier and
     * converter are private.
     */
    public static RequestTask.Builder<GetSubscriptionIdsResponse> loadSubscriptionIds() {
        return NetworkApi.newTask(createBuilderSupplier(), createResponseConverter());
    }
}
