package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.MakeupSetter;
import com.pf.common.rx.RxErrors;

import io.reactivex.internal.functions.Functions;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;

/**
 * The engine settings of the image being edited: the face they are fitted to, the makeup parameters and
 * the layers, and whether they changed since they were saved.
 */
public final class BeautifierEditCenter {

    /**
     * There is one instance per process. All state below is guarded by this instance's monitor.
     */
    private static final BeautifierEditCenter INSTANCE = new BeautifierEditCenter();

    private BeautifierSetting current = empty();
    private int imageWidth;
    private int imageHeight;
    private boolean modified;

    public static BeautifierEditCenter getInstance() {
        return INSTANCE;
    }

    private static BeautifierSetting empty() {
        return new BeautifierSetting(new MakeupSetter(), new AccessorySetting());
    }

    /** A copy of the current settings, to hand to a render that must not see later changes. */
    public synchronized BeautifierSetting getCurrentSettings() {
        return new BeautifierSetting(current);
    }

    /** Takes the given settings (fresh ones for null), and renders them when asked. */
    public void applySettings(BeautifierSetting setting, boolean apply) {
        synchronized (this) {
            // The caller's setting is copied, so its later edits do not reach the current
            // settings. Null starts over with no face and no makeup.
            current = setting == null ? empty() : new BeautifierSetting(setting);
        }
        if (apply) {
            // The render starts outside the lock with a fresh copy, which may already include a
            // change another thread made in between.
            BeautifierManager.getInstance().applyAsync(getCurrentSettings());
        }
    }

    /**
     * Fits the settings to a face of an image of the given size; a changed face marks them modified. When
     * asked, the settings are rendered at once with the given task.
     */
    public void setFaceInfo(FaceRect rect, FaceAlignData alignData, int width, int height, boolean apply,
            BeautifierTaskInfo info) {
        synchronized (this) {
            MakeupSetter setter = current.venusSetter;
            // The face objects are compared by identity. Passing the same rect and align data
            // again counts as unchanged, but equal new objects count as a change.
            boolean changed = setter.getFaceRect() != rect || setter.getAlignData() != alignData
                    || imageWidth != width || imageHeight != height;
            // The setter is changed in place. Copies handed out earlier hold their own setters and
            // keep the old face. The first and second lines are kept as they are.
            setter.setFaceInfo(rect, alignData, setter.getFirstLine(), setter.getSecondLine());
            imageWidth = width;
            imageHeight = height;
            // This only ever raises the flag. A call with no change leaves an earlier modification
            // in place.
            modified |= changed;
        }
        if (apply) {
            // The sample image itself is ignored. Errors are logged instead of being left to
            // RxJava's default error handler.
            BeautifierManager.getInstance().exportSampleImage(getCurrentSettings(), info)
                    .subscribe(Functions.emptyConsumer(), RxErrors.LOG);
        }
    }

    public synchronized int getImageWidth() {
        return imageWidth;
    }

    public synchronized int getImageHeight() {
        return imageHeight;
    }

    public synchronized boolean isModified() {
        return modified;
    }

    public synchronized void setModified(boolean modified) {
        this.modified = modified;
    }

    /** Takes the edit state: its engine settings become the current ones, on the face set here before. */
    public void setState(DataEditCenter center) {
        // The conversion runs before the lock is taken, so building the setting does not hold this
        // center.
        BeautifierSetting setting = Stylist.getInstance().toSetting(center);
        synchronized (this) {
            MakeupSetter old = current.venusSetter;
            // With no align data in the stylist, the new setter takes over the previous face rect,
            // align data and lines, so the face fitted by setFaceInfo survives.
            if (Stylist.getInstance().getAlignData() == null) {
                setting.venusSetter.setFaceInfo(old.getFaceRect(), old.getAlignData(), old.getFirstLine(),
                        old.getSecondLine());
            }
            current = setting;
            // Any state taken counts as a change, even one equal to the current settings.
            modified = true;
        }
    }

    /** Renders the current settings with the given task; the beautifier tells its listeners when done. */
    public void submitTask(BeautifierTaskInfo info) {
        // The result is handled as in setFaceInfo: the image is dropped and errors are logged.
        BeautifierManager.getInstance().exportSampleImage(getCurrentSettings(), info)
                .subscribe(Functions.emptyConsumer(), RxErrors.LOG);
    }

    /** Back to no face and no makeup. */
    public synchronized void reset() {
        // The modified flag is cleared too, so a reset center reports no changes.
        current = empty();
        imageWidth = 0;
        imageHeight = 0;
        modified = false;
    }
}
