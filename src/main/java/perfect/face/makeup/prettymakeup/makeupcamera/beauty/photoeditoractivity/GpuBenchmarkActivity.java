package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.os.Bundle;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.utility.Log;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.camera.PreviewSize;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CloudBenchmarkUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2;
import ui.FrameSize;

/**
 * Measures what the device can do for the live camera before the camera opens the first time:
 * looks the device up in the cloud benchmark list (a device in no list is measured here instead), saves
 * the frame size, fps and scores, and returns RESULT_OK.
 */
public class GpuBenchmarkActivity extends BaseFragmentActivity {

    private static final String TAG = "GpuBenchmarkActivity";
    /** The intent extra with the ordinal of the {@link Source} that asked for the benchmark. */
    public static final String EXTRA_TRIGGER_SOURCE = "TRIGGER_SOURCE";

    /** Who asked for the benchmark. */
    public enum Source {
        CAMERA
    }

    /** The camera preview rate that the stand-in pipeline keeps (it does no work per frame). */
    private static final float STAND_IN_PREVIEW_FPS = 30F;

    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpu_benchmark);
        // With no extra the source is CAMERA.
        int source = getIntent().getIntExtra(EXTRA_TRIGGER_SOURCE, Source.CAMERA.ordinal());
        // The ordinal is clamped into range for the log only. With a single value, 5 or -2 both
        // log CAMERA.
        Log.d(TAG, "benchmark for " + Source.values()[Math.max(0, Math.min(source, Source.values().length - 1))]);
        // The callback runs on whatever thread completes the future, so each outcome is posted to
        // the UI thread.
        Futures.addCallback(CloudBenchmarkUnit.startBenchmark(), new FutureCallback<CloudBenchmarkUnit.BenchmarkResult>() {
            @Override
            public void onSuccess(CloudBenchmarkUnit.BenchmarkResult result) {
                runOnUiThread(() -> onBenchmarkDone(result));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "benchmark", t);
                // A failed lookup takes the same path as a device found in no list.
                runOnUiThread(() -> onBenchmarkDone(null));
            }
        }, MoreExecutors.directExecutor());
    }

    private void onBenchmarkDone(CloudBenchmarkUnit.BenchmarkResult cloudResult) {
        // This runs once. A second post, or one that arrives while the screen is finishing, saves
        // nothing.
        if (done || isFinishing()) {
            return;
        }
        done = true;
        // A result without a model means the device is in no list.
        CloudBenchmarkUnit.DeviceBenchmark device = cloudResult == null ? null : cloudResult.model;
        FrameSize frameSize;
        float cpuFps;
        float gpuFps;
        if (device != null) {
            frameSize = new FrameSize(device.res_width, device.res_height);
            cpuFps = device.cpu_fps;
            gpuFps = device.fps;
        } else {
            // In no cloud list: measured here on the stand-in engine, which renders nothing and passes each
            // camera frame on unchanged, so the live pipeline runs at the camera's preview rate (30 fps) at
            // the stand-in's default preview size.
            PreviewSize size = new LiveMakeupBenchmark.Result().previewSize;
            frameSize = new FrameSize(size.width, size.height);
            cpuFps = STAND_IN_PREVIEW_FPS;
            gpuFps = STAND_IN_PREVIEW_FPS;
        }
        // The pixel count is computed in float, e.g. 1280 × 720 = 921600.
        float pixels = frameSize.getWidth() * (float) frameSize.getHeight();
        // The first argument selects the CPU (1) or GPU (0) estimate.
        LiveMakeupBenchmark.Result cpu = CameraUtils.estimateBenchmark(1, cpuFps, pixels);
        LiveMakeupBenchmark.Result gpu = CameraUtils.estimateBenchmark(0, gpuFps, pixels);
        // Front and back levels are never set here, so they are saved as 0.
        save(new BenchmarkResult.Builder()
                .setFrameSize(frameSize)
                .setCpuFps(cpuFps)
                .setGpuFps(gpuFps)
                .setCpuScore(CameraUtils.toBenchmarkScore(cpu))
                .setGpuScore(CameraUtils.toBenchmarkScore(gpu))
                .build());
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setPreviewSize(frameSize);
        // The benchmark is marked done only after the sizes and scores are stored.
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.markBenchmarkDone();
        setResult(Activity.RESULT_OK);
        finish();
    }

    private static void save(BenchmarkResult result) {
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setBenchmark(result.frameSize, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setCpuScore(result.cpuScore);
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setGpuScore(result.gpuScore);
        // This runs last, after the new fps and scores are stored.
        DeviceCapability2.updateLowEndFlag();
    }

    /**
     * The screen closes only through onBenchmarkDone.
     */
    @Override
    public void performBackPressed() {
        // The benchmark is not left half done: back waits for it.
    }

    /**
     * What a benchmark found: the camera frame size, the fps of the CPU and GPU paths, their scores
     * (0..100) and the levels of the front and back camera.
     */
    public static final class BenchmarkResult {
        public final FrameSize frameSize;
        public final float cpuFps;
        public final float gpuFps;
        public final float cpuScore;
        public final float gpuScore;
        public final int frontLevel;
        public final int backLevel;

        /**
         * Values never set on the builder stay 0, or null for the frame size.
         */
        private BenchmarkResult(Builder builder) {
            frameSize = builder.frameSize;
            cpuFps = builder.cpuFps;
            gpuFps = builder.gpuFps;
            cpuScore = builder.cpuScore;
            gpuScore = builder.gpuScore;
            frontLevel = builder.frontLevel;
            backLevel = builder.backLevel;
        }

        public static final class Builder {
            private FrameSize frameSize;
            private float cpuFps;
            private float gpuFps;
            private float cpuScore;
            private float gpuScore;
            private int frontLevel;
            private int backLevel;

            public Builder setFrameSize(FrameSize frameSize) {
                this.frameSize = frameSize;
                return this;
            }

            public Builder setCpuFps(float cpuFps) {
                this.cpuFps = cpuFps;
                return this;
            }

            public Builder setGpuFps(float gpuFps) {
                this.gpuFps = gpuFps;
                return this;
            }

            public Builder setCpuScore(float cpuScore) {
                this.cpuScore = cpuScore;
                return this;
            }

            public Builder setGpuScore(float gpuScore) {
                this.gpuScore = gpuScore;
                return this;
            }

            public Builder setFrontLevel(int frontLevel) {
                this.frontLevel = frontLevel;
                return this;
            }

            public Builder setBackLevel(int backLevel) {
                this.backLevel = backLevel;
                return this;
            }

            public BenchmarkResult build() {
                return new BenchmarkResult(this);
            }
        }
    }
}
