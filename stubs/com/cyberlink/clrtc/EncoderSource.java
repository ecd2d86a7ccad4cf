// Stand-in for the video call SDK EncoderSource (not rebuilt): a source of encoded video for a call.
package com.cyberlink.clrtc;

public interface EncoderSource {
    /** The encoder of the call's video. */
    Object getEncoder();

    long getNativeHandle();

    void onFormatChanged(int width, int height, int fps);

    void release();
}
