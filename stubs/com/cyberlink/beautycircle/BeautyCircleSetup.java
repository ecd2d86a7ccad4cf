// Stand-in for the social (beauty circle) SDK BeautyCircleSetup (not rebuilt): there is no service to set up.
package com.cyberlink.beautycircle;

import android.util.Log;

public final class BeautyCircleSetup {
    private BeautyCircleSetup() {
    }

    public static void init() {
        Log.d("BeautyCircleSetup", "init: no service");
    }
}
