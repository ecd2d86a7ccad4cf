// Stand-in for the camera view library (not available here): only what this project calls.
package com.pf.cameraview.utils;

import android.app.Activity;

import com.pf.cameraview.BaseCamera;

public class CameraUtils {

    /** The live view parameters for an activity: the front camera. */
    public static BaseCamera.Params getCameraParams(Activity activity) {
        return new BaseCamera.Params(true);
    }
}
