// Stand-in for the social (beauty circle) SDK RegisterClickEvent (not rebuilt): analytics send nothing; the event is only logged.
package com.cyberlink.beautycircle.controller.clflurry;

import android.util.Log;

public final class RegisterClickEvent {
    public RegisterClickEvent(String operation) {
        Log.d("RegisterClickEvent", "operation=" + operation);
    }
}
