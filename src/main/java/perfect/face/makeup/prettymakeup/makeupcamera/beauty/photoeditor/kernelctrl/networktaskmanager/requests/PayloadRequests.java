/*
 * Builds a request carrying a payload string and an environment name, with no common parameters,
 * and parses the reply into BaseResponse2. The URL is assembled only when the provider's get()
 * runs. A parse failure of any Throwable type is rethrown through ExceptionWrapper.wrap, and
 * requireNonNull guards against a null result from wrap.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionWrapper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;

public final class PayloadRequests {

    /**
     * Both values are sent as given, with no null or empty check.
     */
    public static UrlProvider payloadRequest(final String payload, final String env) {
        return () -> buildPayloadParams(payload, env);
    }

    private static UrlBuilder buildPayloadParams(String payload, String env) {
        final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.payloadUrl());

        urlBuilder.addParameter("payload", payload);
        urlBuilder.addParameter("env", env);

        return urlBuilder;
    }

    public static ResponseConverter<BaseResponse2> payloadResponse() {
        return response -> parsePayloadResponse(response);
    }

    private static BaseResponse2 parsePayloadResponse(String response) {
        try {
            return new BaseResponse2(response);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionWrapper.wrap(e));
        }
    }
}
