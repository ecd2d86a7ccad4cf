// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

public class GPUImageRenderer extends GPUImageRender {

    public interface RenderFrameRateListener extends GPUImageRender.RenderFrameRateListener {
        default void onRenderFrameRate(float frameRate) {
        }
    }
}
