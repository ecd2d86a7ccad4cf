// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageFilter;
import com.cyberlink.clgpuimage.GPUImageRender;

/** The camera preview surface: it draws the last frame it was given, scaled to fit. */
public class GPUImageCameraView extends SurfaceView {

    private final GPUImage gpuImage = new GPUImage(this);
    private GPUImageFilter filter;
    private volatile Bitmap frame;
    private final Rect dst = new Rect();

    public GPUImageCameraView(Context context) {
        super(context);
        redrawWhenShown();
    }

    public GPUImageCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        redrawWhenShown();
    }

    /** Draws the last frame again when the surface (re)appears. */
    private void redrawWhenShown() {
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                drawFrame();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                drawFrame();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        if (filter != null && frame != null) {
            filter.onOutputSizeChanged(frame.getWidth(), frame.getHeight());
        }
    }

    public void setRenderFrameRateListener(GPUImageRender.RenderFrameRateListener listener) {
        gpuImage.getRenderer().setRenderFrameRateListener(listener);
    }

    /** Shows this frame (null shows black) once the surface exists; the filter is told a new output size. */
    public void setFrame(Bitmap frame) {
        Bitmap last = this.frame;
        this.frame = frame;
        if (frame != null) {
            gpuImage.getRenderer().setFrameSize(frame.getWidth(), frame.getHeight());
            if (filter != null && (last == null || last.getWidth() != frame.getWidth() || last.getHeight() != frame.getHeight())) {
                filter.onOutputSizeChanged(frame.getWidth(), frame.getHeight());
            }
        }
        drawFrame();
    }

    private synchronized void drawFrame() {
        gpuImage.drainDrawQueue();
        SurfaceHolder holder = getHolder();
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            Bitmap bitmap = frame;
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                float scale = Math.min((float) canvas.getWidth() / bitmap.getWidth(), (float) canvas.getHeight() / bitmap.getHeight());
                int w = Math.round(bitmap.getWidth() * scale);
                int h = Math.round(bitmap.getHeight() * scale);
                int left = (canvas.getWidth() - w) / 2;
                int top = (canvas.getHeight() - h) / 2;
                dst.set(left, top, left + w, top + h);
                canvas.drawBitmap(bitmap, null, dst, null);
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
        gpuImage.getRenderer().onFrameDrawn();
    }
}
