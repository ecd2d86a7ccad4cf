// Stand-in for the social (beauty circle) SDK BeautyCircle (not rebuilt): there is no service to set up.
package com.cyberlink.beautycircle;

import android.util.Log;

public final class BeautyCircle {
    private BeautyCircle() {
    }

    public static void init() {
        Log.d("BeautyCircle", "init: no service");
    }
}
