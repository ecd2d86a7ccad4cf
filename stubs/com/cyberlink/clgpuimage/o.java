// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

/** The camera frame callbacks (the library's shrunk names): e is a frame listener, i a camera frame. */
public class o {

    public interface e<T> {
        void onFrame(T frame);
    }

    public static class i extends GPUImageRender.FrameData {
    }
}
