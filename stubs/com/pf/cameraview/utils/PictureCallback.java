// Stand-in for the camera view library (not available here): only what this project calls.
package com.pf.cameraview.utils;

public interface PictureCallback {
    void onPictureTaken(byte[] jpegData);

    /** The shutter moment, before the picture arrives. */
    default void onShutter() {
    }

    /** The uncompressed picture, where the camera gives one. */
    default void onRawPictureTaken(byte[] data) {
    }
}
