// Stand-in for the social (beauty circle) SDK DoNetworkManager (not rebuilt): the consultation server's settings; there is no server, so nothing is ever fetched.
package com.cyberlink.beautycircle.utility.doserver;

import android.util.Log;

import com.cyberlink.beautycircle.model.network.OfflineTask;
import com.pf.common.utility.PromisedTask;

import io.reactivex.Observable;

public final class DoNetworkManager {
    private static final String TAG = "DoNetworkManager";
    private static final DoNetworkManager INSTANCE = new DoNetworkManager();
    private static final DoLogger LOGGER = new DoLogger();

    public enum UserRole {
        USER, BA
    }

    public enum GiftType {
        POU_ENTER_CONSULTATION("pou_enter_consultation", "true");

        private final String type;
        private final String onValue;

        GiftType(String type, String onValue) {
            this.type = type;
            this.onValue = onValue;
        }

        public String getType() {
            return type;
        }

        public String getOnValue() {
            return onValue;
        }
    }

    /** The server's answer to the init call. */
    public static class InitResponse {
        public Misc misc;
        public boolean enableConsult;
    }

    public static class Misc {
        public AppVer appVer;
        public int minAge;
        public String introCover;
        public String introVideo;
    }

    public static class AppVer {
        public String minimum;
    }

    /** Logs to android.util.Log only. */
    public static final class DoLogger {
        public void d(String tag, String message) {
            Log.d(tag, message);
        }

        public void e(String tag, String message) {
            Log.e(tag, message);
        }

        public void error(String tag, String message) {
            Log.e(tag, message);
        }
    }

    /** Never filled: there is no server. */
    public InitResponse response;
    public InitResponse initResponse;

    private DoNetworkManager() {
    }

    public static DoNetworkManager getInstance() {
        return INSTANCE;
    }

    public static DoLogger getLogger() {
        return LOGGER;
    }

    public static DoLogger logger() {
        return LOGGER;
    }

    public static PromisedTask<?, ?, DoNetworkManager> fetch() {
        return OfflineTask.failed("DoNetworkManager.fetch");
    }

    public static PromisedTask<?, ?, DoNetworkManager> initialize() {
        return OfflineTask.failed("DoNetworkManager.initialize");
    }

    public Observable<DoNetworkManager> init() {
        return Observable.error(new java.io.IOException("DoNetworkManager.init: no server is connected"));
    }

    public Observable<DoNetworkManager> getResponseObservable() {
        return init();
    }

    /** Hands the callback the failure: there is no server to answer. */
    public void getResponse(PromisedTask<? super DoNetworkManager, ?, ?> callback) {
        OfflineTask.<DoNetworkManager>failed("DoNetworkManager.getResponse").then(callback);
    }

    public void log(String tag, String message) {
        Log.d(tag, message);
    }

    public void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
