// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** How to encode an image: JPEG quality and orientation. */
public class UIImageEncodeParam {

    private final int quality;
    private final UIImageOrientation orientation;

    public UIImageEncodeParam(int quality, UIImageOrientation orientation) {
        this.quality = quality;
        this.orientation = orientation;
    }

    public int getQuality() {
        return quality;
    }

    public UIImageFormat getFormat() {
        return UIImageFormat.FORMAT_JPEG;
    }
}
