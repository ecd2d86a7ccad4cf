// Stand-in for the social (beauty circle) SDK YouCamEvent (not rebuilt): the service page's own events; no service page is loaded here, so they are only logged.
package com.cyberlink.beautycircle.utility.js;

import android.util.Log;

public final class YouCamEvent {
    private static final String TAG = "YouCamEvent";

    private YouCamEvent() {
    }

    public static void register(JsBridge bridge) {
        Log.d(TAG, "register");
    }

    public static void unregister(JsBridge bridge) {
        Log.d(TAG, "unregister");
    }

    public static void updateCart(JsBridge bridge, String cartId, int itemCount) {
        Log.d(TAG, "updateCart " + cartId + " " + itemCount);
    }

    public static void sendOpenUrl(JsBridge bridge, String url) {
        Log.d(TAG, "sendOpenUrl " + url);
    }
}
