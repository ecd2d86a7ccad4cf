// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

/** The renderer: the frame size, the live makeup filter and the frame-rate listener. */
public class GPUImageRender {

    /** One rendered frame: RGBA pixels and size. */
    public static class FrameData {

        public byte[] data;
        public int width;
        public int height;
    }

    /** Hears the frame rate of the drawn frames (under either name). */
    public interface RenderFrameRateListener {
        default void onFrameRate(float frameRate) {
        }

        default void onFrameRateChanged(float frameRate) {
        }
    }

    public interface FrameRateListener extends RenderFrameRateListener {
    }

    /** Hears whether a frame was drawn or dropped. */
    public interface FrameListener<T> {
        void onFrameRendered(T frame);

        void onFrameDiscarded(T frame);
    }

    public interface FrameConsumer<T> extends FrameListener<T> {
    }

    private final CLMakeupLiveFilter liveFilter = new CLMakeupLiveFilter();
    private RenderFrameRateListener renderFrameRateListener;
    private int frameWidth;
    private int frameHeight;

    public void setRenderFrameRateListener(RenderFrameRateListener listener) {
        this.renderFrameRateListener = listener;
    }

    private long lastFrameNanos;

    /** A frame was drawn: tells the listener the rate since the last one. */
    public void onFrameDrawn() {
        long now = System.nanoTime();
        RenderFrameRateListener listener = renderFrameRateListener;
        if (lastFrameNanos != 0 && now > lastFrameNanos && listener != null) {
            float fps = 1e9F / (now - lastFrameNanos);
            listener.onFrameRate(fps);
            listener.onFrameRateChanged(fps);
            if (listener instanceof GPUImageRenderer.RenderFrameRateListener) {
                ((GPUImageRenderer.RenderFrameRateListener) listener).onRenderFrameRate(fps);
            }
        }
        lastFrameNanos = now;
    }

    public void setFrameSize(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getOutputWidth() {
        return frameWidth;
    }

    public int getOutputHeight() {
        return frameHeight;
    }

    public CLMakeupLiveFilter getLiveFilter() {
        return liveFilter;
    }

    public CLMakeupLiveFilter getMakeupFilter() {
        return liveFilter;
    }

    public CLMakeupLiveFilter getMakeupLiveFilter() {
        return liveFilter;
    }
}
