// Stand-in for the social (beauty circle) SDK RegisterShowEvent (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class RegisterShowEvent {
    public RegisterShowEvent(boolean shown) {
        Log.d("RegisterShowEvent", "shown=" + shown);
    }
}
