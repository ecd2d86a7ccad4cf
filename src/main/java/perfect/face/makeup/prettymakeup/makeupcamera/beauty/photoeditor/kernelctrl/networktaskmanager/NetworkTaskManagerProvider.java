/*
 * Hands out one lazily built NetworkTaskManager, set up with a YMKInitDomainHandler, whose init
 * future NetworkManager waits on.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;

public final class NetworkTaskManagerProvider {

    /*@NonNull*/
    public static NetworkTaskManager getNetworkTaskManager() {
        return NetworkTaskManagerHolder.sInstance;
    }

    /**
     * JVM class initialization builds the instance once, on the first call.
     */
    private static final class NetworkTaskManagerHolder {
        static final NetworkTaskManager sInstance = new NetworkTaskManager(new YMKInitDomainHandler());
    }
}
