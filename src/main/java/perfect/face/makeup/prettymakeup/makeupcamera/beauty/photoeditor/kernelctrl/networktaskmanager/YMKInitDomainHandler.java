package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;

/**
 * Sends the init call to the server before the other requests, and keeps its response.
 */
public final class YMKInitDomainHandler implements NetworkTaskManager.InitHandler {
    /*@Nullable*/
    private static volatile InitResponse initResponse;

    /** The last init response, or null before the first init call has answered. */
    /*@Nullable*/
    public static InitResponse getInitResponse() {
        // The field is volatile, so a thread that did not run init still sees the response once it
        // is set.
        return initResponse;
    }

    /**
     * Sends the init call to the server and keeps its response.
     *
     * @return the response's JSON text
     */
    @Override
    public String init() throws Exception {
        InitResponse response = RequestBuilderHelper.b(YMKNetworkAPI.getServerUrl())
                .call(NetworkTaskManagerProvider.getNetworkTaskManager());
        // A non-OK status throws before the field is written. A failed init therefore keeps the
        // previous response, or null.
        if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
            throw new YMKNetworkAPI.StatusErrorException("init: " + response.getStatus());
        }
        // Only a response with OK status is kept and returned.
        initResponse = response;
        return response.toJsonString();
    }
}
