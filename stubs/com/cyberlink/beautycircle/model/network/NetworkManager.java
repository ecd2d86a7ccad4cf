// Stand-in for the social (beauty circle) SDK NetworkManager (not rebuilt): the service's settings from its init call; there is no server, so init fails and nothing is filled.
package com.cyberlink.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public final class NetworkManager {
    public static class Misc {
        public String qrCode;
    }

    public static class Post {
        public String listPostByLookAct;
    }

    public static class InitResponse {
        public Post post;
    }

    /** The pending init call; waiting on it fails, as there is no server. */
    public static final class InitCall {
        public void waitForResult() throws InterruptedException, ExecutionException {
            throw new ExecutionException(new IOException("NetworkManager.init: no server is connected"));
        }
    }

    /** Never filled: there is no server. */
    public static Misc misc;
    public static InitResponse initResponse;

    private NetworkManager() {
    }

    public static InitCall init() {
        return new InitCall();
    }

    public static PromisedTask<?, ?, NetworkManager> initAsync() {
        return OfflineTask.failed("NetworkManager.initAsync");
    }
}
