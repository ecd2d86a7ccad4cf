// Stand-in for the social (beauty circle) SDK ap (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class ap {
    public ap(boolean shown) {
        Log.d("ap", "shown=" + shown);
    }
}
