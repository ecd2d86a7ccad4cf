// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

import android.view.View;

import java.util.ArrayDeque;
import java.util.Queue;

/** Holds the renderer of a view and the tasks to run before its next frame is drawn. */
public class GPUImage {

    public enum ScaleType {
        FIT_XY_CAMERA_YUV_BUFFER, CENTER_INSIDE_CAMERA_YUV_BUFFER, CENTER_CROP_CAMERA_YUV_BUFFER
    }

    private final View view;
    private final GPUImageRender renderer = new GPUImageRender();
    private final Queue<Runnable> drawQueue = new ArrayDeque<>();
    private ScaleType scaleType = ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER;

    public GPUImage(View view) {
        this.view = view;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public GPUImageRender getRenderer() {
        return renderer;
    }

    public GPUImageRender getRender() {
        return renderer;
    }

    /** Runs the task on the view's thread, before the next frame is drawn. */
    public void runOnDraw(Runnable runnable) {
        synchronized (drawQueue) {
            drawQueue.add(runnable);
        }
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    drainDrawQueue();
                }
            });
        }
    }

    /** Runs the queued tasks; the view calls this when it draws. */
    public void drainDrawQueue() {
        while (true) {
            Runnable runnable;
            synchronized (drawQueue) {
                runnable = drawQueue.poll();
            }
            if (runnable == null) {
                return;
            }
            runnable.run();
        }
    }
}
