// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRender;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The live makeup camera session: a view that shows frames, the live makeup controller, and effect requests that
 * run on a worker thread. No engine here: an effect request is applied to the settings only, frames are shown
 * as they are.
 */
public class MakeupCamKernel extends ApplyEffectCtrl {

    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService workExecutor = EXECUTOR;
    public static final ExecutorService executor = EXECUTOR;
    public static final ExecutorService CAPTURE_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService CAMERA_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService cameraExecutor = CAMERA_EXECUTOR;
    public static final Executor INSTANCE = EXECUTOR;
    public static final Executor instance = EXECUTOR;

    private final GPUImageCameraView cameraView;
    private final LiveMakeupCtrl liveMakeupCtrl;

    public MakeupCamKernel(GPUImageCameraView cameraView, Object config, GPUImage.ScaleType scaleType) {
        super(cameraView != null ? cameraView.getGPUImage().getRenderer() : new GPUImageRender());
        this.cameraView = cameraView;
        this.liveMakeupCtrl = new LiveMakeupCtrl(cameraView, getRenderer().getLiveFilter());
        if (cameraView != null) {
            cameraView.getGPUImage().setScaleType(scaleType);
        }
    }

    public GPUImageCameraView getCameraView() {
        return cameraView;
    }

    /** The live makeup controller, which holds the live filter and its on/off switch. */
    public LiveMakeupCtrl getFilterManager() {
        return getLiveMakeupCtrl();
    }

    public LiveMakeupCtrl getFilterController() {
        return getLiveMakeupCtrl();
    }

    public ApplyEffectCtrl getEffectManager() {
        return this;
    }

    public ApplyEffectCtrl.EffectRequestBuilder newEffectRequestBuilder() {
        return newRequestBuilder();
    }

    public LiveMakeupCtrl getLiveMakeupCtrl() {
        return liveMakeupCtrl;
    }

    public LiveMakeupCtrl getController() {
        return liveMakeupCtrl;
    }

    /** The task that applies a request; subclasses may wrap it. */
    public Callable<ApplyEffectCtrl.EffectRequest> createApplyTask(final ApplyEffectCtrl.EffectRequest request) {
        return new Callable<ApplyEffectCtrl.EffectRequest>() {
            @Override
            public ApplyEffectCtrl.EffectRequest call() throws Exception {
                request.apply();
                return request;
            }
        };
    }

    public Callable<ApplyEffectCtrl.EffectRequest> createEffectTask(ApplyEffectCtrl.EffectRequest request) {
        return createApplyTask(request);
    }

    private ApplyEffectCtrl.EffectConfig effectConfig = new ApplyEffectCtrl.EffectConfig.Builder().build();

    public ApplyEffectCtrl.EffectConfig getEffectConfig() {
        return effectConfig;
    }

    public void setEffectConfig(ApplyEffectCtrl.EffectConfig effectConfig) {
        this.effectConfig = effectConfig;
    }

    public ApplyEffectCtrl.EffectConfig getEffectSetting() {
        return effectConfig;
    }

    public void setEffectSetting(ApplyEffectCtrl.EffectConfig effectConfig) {
        this.effectConfig = effectConfig;
    }

    /** The engine's own thread, where requests are applied in order. */
    private static final ExecutorService ENGINE_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Runs the request's task on the engine's thread; the future gives the request back. The panels make
     * their requests on EXECUTOR and wait there for them to be applied, so the engine does not use it.
     */
    public ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEffect(Class<?> tag, ApplyEffectCtrl.EffectRequest request) {
        ListenableFutureTask<ApplyEffectCtrl.EffectRequest> task = ListenableFutureTask.create(createEffectTask(request));
        ENGINE_EXECUTOR.execute(task);
        return task;
    }

    @Override
    public ListenableFuture<ApplyEffectCtrl.EffectRequest> apply(ApplyEffectCtrl.EffectRequest request) {
        return applyEffect(MakeupCamKernel.class, request);
    }

    public void queueEffect(ApplyEffectCtrl.EffectRequest request) {
        apply(request);
    }

    /** Applies the request as the camera's current configuration; the same as applyEffect. */
    public ListenableFuture<ApplyEffectCtrl.EffectRequest> applyConfiguration(ApplyEffectCtrl.EffectRequest request) {
        return applyEffect(request);
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return this;
    }

    public void queueEvent(Runnable runnable) {
        runOnGLThread(runnable);
    }

    /** Runs on the view's drawing thread, or at once without a view. */
    public void runOnGLThread(Runnable runnable) {
        if (cameraView != null) {
            cameraView.getGPUImage().runOnDraw(runnable);
        } else {
            runnable.run();
        }
    }

    public void runOnPreview(Runnable runnable) {
        runOnGLThread(runnable);
    }

    public void applyOnPreview(Runnable runnable) {
        runOnGLThread(runnable);
    }
}
