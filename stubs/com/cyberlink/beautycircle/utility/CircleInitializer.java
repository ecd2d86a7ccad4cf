// Stand-in for the social (beauty circle) SDK CircleInitializer (not rebuilt): takes the service's settings; there is no service to start.
package com.cyberlink.beautycircle.utility;

import android.util.Log;

import com.cyberlink.beautycircle.model.CircleConfig;

public final class CircleInitializer {
    private CircleInitializer() {
    }

    public static void init(CircleConfig config) {
        Log.d("CircleInitializer", "no service; domain " + config.circleDomain + " not used");
    }
}
