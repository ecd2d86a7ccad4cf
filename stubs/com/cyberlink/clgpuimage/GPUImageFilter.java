// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

/** A render filter; here it passes the frame through unchanged. */
public class GPUImageFilter extends m {

    public void onOutputSizeChanged(int width, int height) {
    }
}
