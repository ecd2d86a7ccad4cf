// Stand-in for the social (beauty circle) SDK JsBridgeUtils (not rebuilt): the service page's message channel is not here, so messages are only logged.
package com.cyberlink.beautycircle.utility.js;

import android.util.Log;

public final class JsBridgeUtils {
    private JsBridgeUtils() {
    }

    public static void send(JsBridge bridge, Object message) {
        Log.d("JsBridgeUtils", "not sent: " + message);
    }
}
