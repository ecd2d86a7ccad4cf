// Stand-in for the video call SDK PFRTCVideoCapturer (not rebuilt): the call's video capturer; there is no native call engine, so formats are only logged.
package com.cyberlink.clrtc;

import android.util.Log;

public class PFRTCVideoCapturer {
    public static void nativeAddSupportedCaptureFormat(long handle, int width, int height, int fps, int format) {
        Log.d("PFRTCVideoCapturer", "no call engine; format " + width + "x" + height + "@" + fps + " not added");
    }
}
