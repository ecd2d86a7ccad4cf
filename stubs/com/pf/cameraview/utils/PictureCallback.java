// Stand-in for the camera view library (not available here): only what this project calls.
package com.pf.cameraview.utils;

public interface PictureCallback {
    void onPictureTaken(byte[] jpegData);
}
