/*
 * Builds the request that lists posts for given act codes and parses its reply into a
 * GetResultPagesResponse. The base URL is not fixed: it is read from NetworkManager's init
 * response each time the provider's get() runs.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;

class ResultPagesRequests {
    static UrlProvider resultPages(
            Iterable<String> actCodes
    ) {
        return () -> buildRequest(actCodes);
    }

    private static UrlBuilder buildRequest(
            Iterable actCodes
    ) {
        String url = "";
        try {
            // Waits for NetworkManager initialization so that initResponse is filled in before its
            // post URL is read.
            NetworkManager.init().waitForResult();

            if (NetworkManager.initResponse != null && NetworkManager.initResponse.post != null) {
                url = NetworkManager.initResponse.post.listPostByLookAct;
            }
        } catch (InterruptedException | ExecutionException | NullPointerException e) {
            Log.d("GetResultPages", "", e);
        }

        UrlBuilder urlBuilder = new UrlBuilder(url);
        for (String id : (Iterable<String>) actCodes) {
            urlBuilder.addParam("actCode", id);
        }
        return urlBuilder;
    }

    static ResponseConverter<GetResultPagesResponse> resultPagesResponse() {
        return ResultPagesRequests::parse;
    }

    private static GetResultPagesResponse parse(String json) {
        try {
            return new GetResultPagesResponse(json);
        } catch (Throwable ex) {
            throw Objects.requireNonNull(ExceptionUtils.propagate(ex));
        }
    }
}
