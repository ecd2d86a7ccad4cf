// Stand-in for the social (beauty circle) SDK BeautyCircleSdk (not rebuilt): there is no service to set up.
package com.cyberlink.beautycircle;

import android.util.Log;

public final class BeautyCircleSdk {
    private BeautyCircleSdk() {
    }

    public static void init() {
        Log.d("BeautyCircleSdk", "init: no service");
    }
}
