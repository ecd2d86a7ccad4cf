// Stand-in for the social (beauty circle) SDK BeautyCircleInitializer (not rebuilt): there is no service to set up.
package com.cyberlink.beautycircle;

import android.util.Log;

public final class BeautyCircleInitializer {
    private BeautyCircleInitializer() {
    }

    public static void init() {
        Log.d("BeautyCircleInitializer", "init: no service");
    }

    public static void initialize() {
        init();
    }
}
