// Stand-in for the camera library (not available here): only what this project calls.
package com.pf.pfcamera.camera;

/** A camera preview size; the same value as the preview package's PreviewSize. */
public class PreviewSize extends com.pf.pfcamera.preview.PreviewSize {

    public PreviewSize(int width, int height) {
        super(width, height);
    }
}
