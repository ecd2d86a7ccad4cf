// Stand-in for the social (beauty circle) SDK CallUrlHelper (not rebuilt): builds the link of a video call; with no call service there is none.
package com.cyberlink.beautycircle.utility.doserver;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.UrlBuilder;

import java.io.IOException;

public final class CallUrlHelper {
    private CallUrlHelper() {
    }

    public static ListenableFuture<UrlBuilder> getCallUrl(DoNetworkUser.BAInfo baInfo, String previousPage) {
        return Futures.immediateFailedFuture(new IOException("CallUrlHelper: no call service is connected"));
    }
}
