// Stand-in for the social (beauty circle) SDK BeautyCircleModule (not rebuilt): there is no service to set up.
package com.cyberlink.beautycircle;

import android.util.Log;

public final class BeautyCircleModule {
    private BeautyCircleModule() {
    }

    public static void init() {
        Log.d("BeautyCircleModule", "init: no service");
    }
}
