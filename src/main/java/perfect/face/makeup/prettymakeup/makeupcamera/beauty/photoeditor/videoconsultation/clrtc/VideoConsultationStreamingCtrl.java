/*
 * Controls the video-consultation stream by putting a status state machine in front of a
 * VideoConsultationStreamingFilter, which does the actual frame handling. The same filter serves
 * as the frame consumer for the GPU renderer and supplies the encoder and native handle for the
 * RTC capturer. Status moves from UNKNOWN to PREPARING to START, then alternates between PAUSE and
 * RESUME, and reaches DISPOSE on release; each transition is forwarded to the filter and logged
 * through DoNetworkManager.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.clgpuimage.GPUImageRender;
import com.cyberlink.clrtc.PFRTCVideoCapturer;

import org.webrtc.MediaCodecPfVideoEncoder;

public final class VideoConsultationStreamingCtrl implements com.cyberlink.clrtc.EncoderSource {
    private Status status;
    /**
     * Created during field initialization, before the constructor body runs, so addCaptureFormat
     * can already read its native handle.
     */
    private final VideoConsultationStreamingFilter filter = new VideoConsultationStreamingFilter();

    public enum Status {
        START,
        PAUSE,
        RESUME,
        DISPOSE,
        UNKNOWN,
        PREPARING
    }

    public VideoConsultationStreamingCtrl() {
        resetStatus();
        addCaptureFormat();
    }

    // Registers the streaming capture format with the native capturer.
    private void addCaptureFormat() {
        PFRTCVideoCapturer.nativeAddSupportedCaptureFormat(getNativeHandle(), 640, 368, 30, 17);
    }

    /**
     * Changes only the status and does not touch the filter; after a dispose it lets startOrResume
     * begin again from prepare.
     */
    public void resetStatus() {
        status = Status.UNKNOWN;
    }

    private void startStreaming() {
        // Reached only from startOrResume while PREPARING, so the throw guards against calling the
        // steps out of order.
        if (this.status == Status.PREPARING) {
            DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "startStreaming");
            this.status = Status.START;
            this.filter.start();
            return;
        }
        throw new IllegalStateException("IllegalStateException:" + this.status);
    }

    private void prepareStreaming() {
        if (this.status == Status.UNKNOWN) {
            DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "prepareStreaming");
            this.status = Status.PREPARING;
            this.filter.prepare();
            return;
        }
        throw new IllegalStateException("IllegalStateException:" + this.status);
    }

    /**
     * Has no guard of its own; pause decides when it runs.
     */
    private void pauseStreaming() {
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "pauseStreaming");
        this.status = Status.PAUSE;
        this.filter.pause();
    }

    private void resumeStreaming() {
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "resumeStreaming");
        this.status = Status.RESUME;
        this.filter.resume();
    }

    /**
     * Runs from any status, and afterwards startOrResume does nothing until resetStatus is called.
     */
    private void disposeStreaming() {
        DoNetworkManager.getInstance().log("VideoConsultationStreamingCtrl", "disposeStreaming");
        this.status = Status.DISPOSE;
        this.filter.dispose();
    }

    public VideoConsultationStreamingFilter getFilter() {
        return this.filter;
    }

    public GPUImageRender.FrameConsumer<? super GPUImageRender.FrameData> getFrameConsumer() {
        return this.filter;
    }

    public void setOutputListener(VideoConsultationStreamingFilter.OutputListener listener) {
        this.filter.setOutputListener(listener);
    }

    public void setEventListener(VideoConsultationStreamingFilter.EventListener listener) {
        this.filter.setEventListener(listener);
    }

    // Advances the streaming state: prepare first, then start, or resume after a pause.
    public void startOrResume() {
        // Each call advances a single step: starting from UNKNOWN, the first call prepares and the
        // second call starts; from PAUSE, one call resumes.
        if (this.status == Status.UNKNOWN) {
            prepareStreaming();
        } else if (this.status == Status.PREPARING) {
            startStreaming();
        } else if (this.status == Status.PAUSE) {
            resumeStreaming();
        } else if (this.status != Status.START && this.status != Status.RESUME && this.status != Status.DISPOSE) {
            throw new IllegalStateException("status:" + this.status + " is illegal");
        }
    }

    /** Stops sending frames; startOrResume sends them again. */
    public void stop() {
        pause();
    }

    public void pause() {
        // A pause while UNKNOWN, PREPARING, PAUSE or DISPOSE is ignored, so pausing twice has no
        // further effect.
        if (this.status == Status.RESUME || this.status == Status.START) {
            pauseStreaming();
        }
    }

    @Override
    public MediaCodecPfVideoEncoder getEncoder() {
        return this.filter.getEncoder();
    }

    @Override
    public void onFormatChanged(int width, int height, int fps) {
    }

    @Override
    public long getNativeHandle() {
        return this.filter.getNativeHandle();
    }

    @Override
    public void release() {
        disposeStreaming();
    }

    public void setResolution(int width, int height) {
        this.filter.setResolution(width, height);
    }
}
