package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc;

import com.cyberlink.clgpuimage.GPUImageFilter;
import com.cyberlink.clgpuimage.GPUImageRender;

import org.webrtc.MediaCodecPfVideoEncoder;

/**
 * The last filter of the camera preview during a call: while streaming it passes each rendered
 * frame (with the makeup on it) to the call's video output. The call engine that encodes and
 * sends the frames is a service not rebuilt here, so there is no native capturer (handle 0) and
 * the frames go only to the output listener.
 */
public class VideoConsultationStreamingFilter extends GPUImageFilter
        implements GPUImageRender.FrameConsumer<GPUImageRender.FrameData> {

    /** Where the streamed frames go. */
    public interface OutputListener {
        void onFrameOutput(GPUImageRender.FrameData frame);
    }

    /** Told of the streaming steps. */
    public interface EventListener {
        void onStreamingEvent(Event event);
    }

    public enum Event {
        PREPARED,
        STARTED,
        PAUSED,
        RESUMED,
        DISPOSED
    }

    private volatile OutputListener outputListener;
    private volatile EventListener eventListener;
    private volatile boolean streaming;
    private volatile boolean disposed;
    private MediaCodecPfVideoEncoder encoder;
    /**
     * The default stream size, until setResolution is called.
     */
    private int width = 640;
    private int height = 368;

    public void setOutputListener(OutputListener listener) {
        outputListener = listener;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /** The stream's frame size. */
    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Makes the encoder the call engine drives. */
    public synchronized void prepare() {
        // Clears the disposed flag, so resume() can stream again after a dispose.
        disposed = false;
        encoder = new MediaCodecPfVideoEncoder();
        notifyEvent(Event.PREPARED);
    }

    public void start() {
        streaming = true;
        notifyEvent(Event.STARTED);
    }

    public void pause() {
        streaming = false;
        notifyEvent(Event.PAUSED);
    }

    public void resume() {
        // After dispose, resume leaves streaming off, but the RESUMED event is still sent.
        streaming = !disposed;
        notifyEvent(Event.RESUMED);
    }

    /** Stops streaming for good and drops the encoder. */
    public synchronized void dispose() {
        streaming = false;
        disposed = true;
        encoder = null;
        notifyEvent(Event.DISPOSED);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public synchronized MediaCodecPfVideoEncoder getEncoder() {
        return encoder;
    }

    /** The native capturer of the call engine; none here. */
    public long getNativeHandle() {
        // Always 0: no native capturer is made here.
        return 0L;
    }

    @Override
    public void onFrameRendered(GPUImageRender.FrameData frame) {
        // The volatile field is read once, so a concurrent setOutputListener(null) between the
        // check and the call cannot cause a null dereference on the render thread.
        final OutputListener listener = outputListener;
        if (streaming && listener != null) {
            listener.onFrameOutput(frame);
        }
    }

    @Override
    public void onFrameDiscarded(GPUImageRender.FrameData frame) {
    }

    private void notifyEvent(Event event) {
        // Listeners run on the caller's thread, inside the lock when called from prepare or
        // dispose.
        final EventListener listener = eventListener;
        if (listener != null) {
            listener.onStreamingEvent(event);
        }
    }
}
