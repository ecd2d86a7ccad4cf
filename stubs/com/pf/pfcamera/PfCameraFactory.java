// Stand-in for the camera library (not available here): only what this project calls.
package com.pf.pfcamera;

public class PfCameraFactory {

    public enum CameraLibrary {
        CAMERA_1, CAMERA_2;
    }
}
