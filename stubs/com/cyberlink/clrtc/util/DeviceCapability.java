// Stand-in for the video call SDK DeviceCapability (not rebuilt): the list of devices able to make calls; with no call engine none is loaded.
package com.cyberlink.clrtc.util;

import android.content.Context;
import android.util.Log;

public final class DeviceCapability {
    private DeviceCapability() {
    }

    public static void loadDeviceList(Context context, int rawResId) {
        Log.d("DeviceCapability", "no call engine; device list not loaded");
    }
}
