// Stand-in for the social (beauty circle) SDK bf (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class bf {
    public bf(String operation) {
        Log.d("bf", "operation=" + operation);
    }
}
