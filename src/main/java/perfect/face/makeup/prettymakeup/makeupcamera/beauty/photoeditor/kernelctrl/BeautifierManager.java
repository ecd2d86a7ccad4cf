/*
 * Runs makeup rendering for the photo editor as a singleton whose AsyncTasks are all queued on one
 * single-thread executor, so image-change housekeeping, edits, full-size exports and sample-image
 * exports execute strictly in submission order. An apply task copies a lazily loaded working
 * source buffer, lets the shared Venus engine draw makeup into the copy, then copies that result
 * and paints accessory layers and an optional watermark over it. An export task does the same on
 * the full-resolution source after scaling the setter's face geometry to it. The shared source and
 * result documents and the applying flag are guarded by the manager's monitor, and image changes
 * release the documents so the next task reloads them. Engine progress is polled every 100 ms on a
 * dedicated handler thread and published per task, and results reach the view engine, registered
 * listeners or a callback from onPostExecute on the main thread.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.BackgroundColor;
import com.cyberlink.youcammakeup.jniproxy.BackgroundPattern;
import com.cyberlink.youcammakeup.jniproxy.ChinFeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.EarFeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.EyeFeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.EyebrowFeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceLine;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FaceTransform;
import com.cyberlink.youcammakeup.jniproxy.ForeheadFeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.MakeupSetter;
import com.cyberlink.youcammakeup.jniproxy.MouthFeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.NativeImage;
import com.cyberlink.youcammakeup.jniproxy.NativeMakeupParams;
import com.cyberlink.youcammakeup.jniproxy.NoseFeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.Quad;
import com.cyberlink.youcammakeup.jniproxy.Trimap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ListenerRegistry;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core.VenusEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.MemoryDumper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.AccessorySetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.BeautifierSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DevelopSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DevelopSettingStore;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionStatus;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.face.FaceDataUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MediaUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.accessorypreviewview.AccessoryPainter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.WatermarkToolbar;

import ui.dialogs.AlertDialog;

/**
 * Owns the tasks that apply makeup effects; all tasks run one after another on a single executor thread.
 */
public final class BeautifierManager implements StatusManager.ImageChangeObserver {
    /**
     * One engine instance is fetched when the class is initialised and used by every task,
     * including the progress polling, which reads its makeup progress from the handler thread
     * while a render runs on the executor thread.
     */
    final private static VenusEngine venusCore = perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core.VenusModelLoader.getEngine();

    /**
     * Lets the shared helpers fillResultBuffer and updateViewEngineBuffer read a task's results
     * without knowing where they live: apply tasks expose the manager's dstVenusBuffer and
     * dstAccessoryBuffer, export tasks expose their own per-task stage documents.
     */
    interface BufferProvider {
        EditDocument getVenusBuffer();

        EditDocument getAccessoryBuffer();
    }

    /**
     * Callback while image is changed.
     */
    public void onImageChanged(long imageId) {
        // Both tasks go on the same single-thread executor, so they run after any edit already
        // queued and in this order: the cache task sees the previous id before the prepare task
        // overwrites it again.
        new LoadImageCacheTask().executeOnExecutor(executor, imageId);
        new PrepareImageTask().executeOnExecutor(executor, imageId);
        venusBusy.set(true);
    }

    /**
     * The previous status and status id are ignored; every image change is handled the same way by
     * the single-argument overload.
     */
    @Override
    public void onImageChanged(long imageId, Object previousStatus, UUID statusId) {
        onImageChanged(imageId);
    }

    /**
     * Despite its name this is the entry point for both kinds of edit: an info that is not an
     * export task gets a working-size apply task, one that is gets a full-resolution export task.
     * The returned progress stream replays the latest value, so a late subscriber still sees where
     * the task is.
     */
    public Observable<Integer> exportSampleImage(
            BeautifierSetting editSetter
            , BeautifierTaskInfo info) {
        AbstractBeautifierTask task;

        if (!info.isExportTask()) {
            task = new BeautifierApplyTask(info);
        } else {
            task = new BeautifierExportTask(info);
        }

        // The setter travels as the task parameter and is changed in place by the export path,
        // which writes scaled geometry back into it.
        task.executeOnExecutor(executor, editSetter);
        return task.observeProgress();
    }

    public void cancelPending() {
        venusBusy.set(true);
    }

    /**
     * Runs on the executor thread when the image changes; clears engine-side state only when
     * ViewEngine says either the outgoing or the incoming id needs a refresh, but always drops the
     * manager's documents so the next apply reloads its source for the new image.
     */
    private final class LoadImageCacheTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            // The old id is captured before the field is overwritten, so both sides of the switch
            // can be checked against needsRefresh.
            final long oldImageId = lastImageId;
            lastImageId = params[0];

            if (ViewEngine.ImageIds.needsRefresh(oldImageId) || ViewEngine.ImageIds.needsRefresh(lastImageId)) {
                VenusHelper.resetState();
                venusCore.resetCache();
            }

            // Unconditional, so a source buffer loaded for the previous image is never reused for
            // the new one.
            releaseBuffers();
            return null;
        }
    }

    /**
     * Queued right after LoadImageCacheTask with the same id; it stores the id again and resets
     * VenusHelper state when that id needs a refresh, without touching the engine cache.
     */
    private final class PrepareImageTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            BeautifierManager.this.lastImageId = params[0];

            if (ViewEngine.ImageIds.needsRefresh(BeautifierManager.this.lastImageId) || ViewEngine.ImageIds.needsRefresh(lastImageId)) {
                VenusHelper.resetState();
            }
            return null;
        }
    }

    /**
     * Only releases the manager's source and result documents; the image id passed in is not read.
     */
    private final class ClearImageCacheTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            releaseBuffers();
            return null;
        }
    }

    /**
     * Outcome of a sample export handed from doInBackground to onPostExecute; on success srcImage
     * holds the rendered destination document, otherwise it stays null and success stays false.
     */
    private static class ExportResult {
        boolean success;
        EditDocument srcImage;
    }

    /**
     * Renders at the full resolution of the image's source document instead of the working-size
     * srcBuffer. The face geometry in the setter was measured on srcBuffer, so it is scaled by the
     * ratio between the two sizes before the engine runs. Its intermediate documents are per-task
     * fields, exposed through its own buffer provider.
     */
    final private class BeautifierExportTask extends AbstractBeautifierTask {
        private final BeautifierTaskInfo taskInfo;
        private Throwable failure;
        private EditDocument venusStage;
        private EditDocument dstStage;
        private EditDocument accessoryStage;

        /**
         * Scales a face rectangle from srcBuffer size to venusStage size, truncating each edge to
         * int. Example: source 1000x750 and stage 4000x3000 give factors 4 and 4, so a left edge
         * of 120 becomes 480 and a bottom of 300 becomes 1200.
         */
        private void scaleRegion(FaceRect region) {
            long srcWidth = srcBuffer.getWidth();
            long srcHeight = srcBuffer.getHeight();
            long dstWidth = venusStage.getWidth();
            long dstHeight = venusStage.getHeight();

            float scaleWidth = (float) dstWidth / srcWidth;
            float scaleHeight = (float) dstHeight / srcHeight;
            region.setLeft((int) (region.getLeft() * scaleWidth));
            region.setTop((int) (region.getTop() * scaleHeight));

            region.setRight((int) (region.getRight() * scaleWidth));
            region.setBottom((int) (region.getBottom() * scaleHeight));
        }

        /**
         * Uses the same width and height factors as scaleRegion and writes each scaled part back
         * into the given align data. Which scalePoints overload handles a part is chosen by the
         * static type its getter returns, and the result is stored through setPart or
         * setRightPart.
         */
        private void scaleFaceData(FaceAlignData faceData) {
            long srcWidth = srcBuffer.getWidth();
            long srcHeight = srcBuffer.getHeight();
            long dstWidth = venusStage.getWidth();
            long dstHeight = venusStage.getHeight();

            float scaleWidth = (float) dstWidth / srcWidth;
            float scaleHeight = (float) dstHeight / srcHeight;

            faceData.setPart(scalePoints(faceData.getLeftEyebrow(), scaleWidth, scaleHeight));
            faceData.setRightPart(scalePoints(faceData.getRightEyebrow(), scaleWidth, scaleHeight));
            faceData.setPart(scalePoints(faceData.getNose(), scaleWidth, scaleHeight));
            faceData.setPart(scalePoints(faceData.getMouth(), scaleWidth, scaleHeight));

            faceData.setPart(scalePoints(faceData.getLeftCheek(), scaleWidth, scaleHeight));
            faceData.setRightPart(scalePoints(faceData.getRightCheek(), scaleWidth, scaleHeight));
            faceData.setPart(scalePoints(faceData.getChin(), scaleWidth, scaleHeight));
            faceData.setPart(scalePoints(faceData.getLeftEar(), scaleWidth, scaleHeight));
            faceData.setRightPart(scalePoints(faceData.getRightEar(), scaleWidth, scaleHeight));
            faceData.setPart(scalePoints(faceData.getLeftEye(), scaleWidth, scaleHeight));
            faceData.setRightPart(scalePoints(faceData.getRightEye(), scaleWidth, scaleHeight));
            faceData.setPart(scalePoints(faceData.getForehead(), scaleWidth, scaleHeight));
        }

        /**
         * Like most overloads here this multiplies each point's x by w and y by h in place and
         * returns the same object it was given.
         */
        private EyeFeaturePoints scalePoints(
                EyeFeaturePoints points,
                float w, float h) {
            points.getFifthPoint().setX(points.getFifthPoint().getX() * w);
            points.getFifthPoint().setY(points.getFifthPoint().getY() * h);
            points.getFirstPoint().setX(points.getFirstPoint().getX() * w);
            points.getFirstPoint().setY(points.getFirstPoint().getY() * h);
            points.getSecondPoint().setX(points.getSecondPoint().getX() * w);
            points.getSecondPoint().setY(points.getSecondPoint().getY() * h);
            points.getThirdPoint().setX(points.getThirdPoint().getX() * w);
            points.getThirdPoint().setY(points.getThirdPoint().getY() * h);
            points.getFourthPoint().setX(points.getFourthPoint().getX() * w);
            points.getFourthPoint().setY(points.getFourthPoint().getY() * h);
            return points;
        }

        private EyebrowFeaturePoints scalePoints(EyebrowFeaturePoints points, float w, float h) {
            points.getSecondPoint().setX(points.getSecondPoint().getX() * w);
            points.getSecondPoint().setY(points.getSecondPoint().getY() * h);
            points.getFourthPoint().setX(points.getFourthPoint().getX() * w);
            points.getFourthPoint().setY(points.getFourthPoint().getY() * h);
            points.getFirstPoint().setX(points.getFirstPoint().getX() * w);
            points.getFirstPoint().setY(points.getFirstPoint().getY() * h);
            points.getThirdPoint().setX(points.getThirdPoint().getX() * w);
            points.getThirdPoint().setY(points.getThirdPoint().getY() * h);
            points.getFifthPoint().setX(points.getFifthPoint().getX() * w);
            points.getFifthPoint().setY(points.getFifthPoint().getY() * h);
            return points;
        }

        private MouthFeaturePoints scalePoints(
                MouthFeaturePoints points,
                float w, float h) {
            points.getFirstPoint().setX(points.getFirstPoint().getX() * w);
            points.getFirstPoint().setY(points.getFirstPoint().getY() * h);
            points.getFourthPoint().setX(points.getFourthPoint().getX() * w);
            points.getFourthPoint().setY(points.getFourthPoint().getY() * h);

            points.getSecondPoint().setX(points.getSecondPoint().getX() * w);
            points.getSecondPoint().setY(points.getSecondPoint().getY() * h);
            points.getSeventhPoint().setX(points.getSeventhPoint().getX() * w);
            points.getSeventhPoint().setY(points.getSeventhPoint().getY() * h);
            points.getEighthPoint().setX(points.getEighthPoint().getX() * w);
            points.getEighthPoint().setY(points.getEighthPoint().getY() * h);
            points.getNinthPoint().setX(points.getNinthPoint().getX() * w);
            points.getNinthPoint().setY(points.getNinthPoint().getY() * h);
            points.getTenthPoint().setX(points.getTenthPoint().getX() * w);
            points.getTenthPoint().setY(points.getTenthPoint().getY() * h);

            points.getThirdPoint().setX(points.getThirdPoint().getX() * w);
            points.getThirdPoint().setY(points.getThirdPoint().getY() * h);
            points.getFifthPoint().setX(points.getFifthPoint().getX() * w);
            points.getFifthPoint().setY(points.getFifthPoint().getY() * h);
            points.getSixthPoint().setX(points.getSixthPoint().getX() * w);
            points.getSixthPoint().setY(points.getSixthPoint().getY() * h);
            points.getSixteenthPoint().setX(points.getSixteenthPoint().getX() * w);
            points.getSixteenthPoint().setY(points.getSixteenthPoint().getY() * h);
            points.getFifteenthPoint().setX(points.getFifteenthPoint().getX() * w);
            points.getFifteenthPoint().setY(points.getFifteenthPoint().getY() * h);
            points.getFourteenthPoint().setX(points.getFourteenthPoint().getX() * w);
            points.getFourteenthPoint().setY(points.getFourteenthPoint().getY() * h);
            points.getThirteenthPoint().setX(points.getThirteenthPoint().getX() * w);
            points.getThirteenthPoint().setY(points.getThirteenthPoint().getY() * h);
            points.getTwelfthPoint().setX(points.getTwelfthPoint().getX() * w);
            points.getTwelfthPoint().setY(points.getTwelfthPoint().getY() * h);
            points.getEleventhPoint().setX(points.getEleventhPoint().getX() * w);
            points.getEleventhPoint().setY(points.getEleventhPoint().getY() * h);
            return points;
        }

        private EarFeaturePoints scalePoints(
                EarFeaturePoints points,
                float w, float h) {
            points.getFirstPoint().setX(points.getFirstPoint().getX() * w);
            points.getFirstPoint().setY(points.getFirstPoint().getY() * h);
            points.getSecondPoint().setX(points.getSecondPoint().getX() * w);
            points.getSecondPoint().setY(points.getSecondPoint().getY() * h);
            return points;
        }

        private ChinFeaturePoints scalePoints(ChinFeaturePoints points, float w, float h) {
            points.getFirstPoint().setX(points.getFirstPoint().getX() * w);
            points.getFirstPoint().setY(points.getFirstPoint().getY() * h);
            return points;
        }

        /**
         * Unlike the other overloads this one builds a new ForeheadFeaturePoints for the scaled
         * values and leaves the passed points unchanged.
         */
        private ForeheadFeaturePoints scalePoints(ForeheadFeaturePoints points, float w, float h) {
            ForeheadFeaturePoints result = new ForeheadFeaturePoints();
            result.getFirstPoint().setX(points.getFirstPoint().getX() * w);
            result.getFirstPoint().setY(points.getFirstPoint().getY() * h);
            result.getSecondPoint().setX(points.getSecondPoint().getX() * w);
            result.getSecondPoint().setY(points.getSecondPoint().getY() * h);
            return result;
        }

        private Quad scalePoints(Quad points, float w, float h) {
            points.getFirstPoint().setX(points.getFirstPoint().getX() * w);
            points.getFirstPoint().setY(points.getFirstPoint().getY() * h);
            points.getThirdPoint().setX(points.getThirdPoint().getX() * w);
            points.getThirdPoint().setY(points.getThirdPoint().getY() * h);
            points.getSecondPoint().setX(points.getSecondPoint().getX() * w);
            points.getSecondPoint().setY(points.getSecondPoint().getY() * h);
            points.getFourthPoint().setX(points.getFourthPoint().getX() * w);
            points.getFourthPoint().setY(points.getFourthPoint().getY() * h);
            return points;
        }

        private NoseFeaturePoints scalePoints(NoseFeaturePoints points, float w, float h) {
            points.getSecondPoint().setX(points.getSecondPoint().getX() * w);
            points.getSecondPoint().setY(points.getSecondPoint().getY() * h);
            points.getFirstPoint().setX(points.getFirstPoint().getX() * w);
            points.getFirstPoint().setY(points.getFirstPoint().getY() * h);
            points.getThirdPoint().setX(points.getThirdPoint().getX() * w);
            points.getThirdPoint().setY(points.getThirdPoint().getY() * h);
            return points;
        }

        /**
         * The only overload that accepts null; a setter without a face line gets null back and
         * passes it on unchanged to setFaceInfo.
         */
        private FaceLine scalePoints(FaceLine points, float w, float h) {
            if (points == null) {
                return null;
            }

            points.getFirstPoint().setX(points.getFirstPoint().getX() * w);
            points.getFirstPoint().setY(points.getFirstPoint().getY() * h);
            points.getSecondPoint().setX(points.getSecondPoint().getX() * w);
            points.getSecondPoint().setY(points.getSecondPoint().getY() * h);
            points.getThirdPoint().setX(points.getThirdPoint().getX() * w);
            points.getThirdPoint().setY(points.getThirdPoint().getY() * h);
            points.getFourthPoint().setX(points.getFourthPoint().getX() * w);
            points.getFourthPoint().setY(points.getFourthPoint().getY() * h);
            points.getFifthPoint().setX(points.getFifthPoint().getX() * w);
            points.getFifthPoint().setY(points.getFifthPoint().getY() * h);
            points.getSixthPoint().setX(points.getSixthPoint().getX() * w);
            points.getSixthPoint().setY(points.getSixthPoint().getY() * h);
            return points;
        }

        BeautifierExportTask(BeautifierTaskInfo taskInfo) {
            super(taskInfo);
            this.taskInfo = taskInfo;
        }

        /**
         * Sequence: make sure srcBuffer exists, load the full-size source into venusStage, scale
         * all geometry in the setter, render venusStage into dstStage, copy dstStage into
         * accessoryStage and draw accessories there. Every exit path resets applying, and the
         * finally block always stops progress polling and completes the progress stream.
         */
        @Override
        boolean apply(BeautifierSetting setter) {
            boolean result = false;
            boolean exportResized = false;
            try {
                PreferenceHelper.markExportStart();

                // While applying is true, a finishing task's onPostExecute skips the view-engine
                // update, so it cannot push buffers that this apply is replacing.
                synchronized (BeautifierManager.this) {
                    applying = true;
                }

                // srcBuffer is kept between tasks and only reloaded after releaseBuffers; here it
                // is needed for its size, which defines the scale factors.
                if (srcBuffer == null) {
                    EditDocument wrapper = getSourceBuffer();
                    synchronized (BeautifierManager.this) {
                        if (wrapper != null) {
                            srcBuffer = wrapper;
                        }
                    }
                }

                if (srcBuffer == null) {
                    synchronized (BeautifierManager.this) {
                        applying = false;
                        return false;
                    }
                }

                // Prepare first stage image
                EditDocument src;
                if (venusStage != null) {
                    venusStage.release();
                    venusStage = null;
                }

                // The full-size document is copied into venusStage under the manager lock, and the
                // loaded original is destroyed right after, so only the copy stays alive.
                src = loadSourceDoc(StatusManager.getCurrent().getImageId());
                if (src == null) {
                    synchronized (BeautifierManager.this) {
                        applying = false;
                        return false;
                    }
                }
                synchronized (BeautifierManager.this) {
                    venusStage = new EditDocument();
                    venusStage.copyFrom(src);
                }
                src.destroy();

                NativeImage srcHandle = venusStage.getImage();
                long srcWidth = srcBuffer.getWidth();
                long srcHeight = srcBuffer.getHeight();
                long dstWidth = venusStage.getWidth();
                long dstHeight = venusStage.getHeight();

                // Horizontal and vertical factors from working size to full size. Example: working
                // 1080x1440 and full 3024x4032 give ratio 2.8 and ratioH 2.8; scalar sizes below
                // use only ratio.
                float ratio = (float) dstWidth / srcWidth;
                float ratioH = (float) dstHeight / srcHeight;

                // Map source feature points to target
                FaceAlignData originalFace = setter.venusSetter.getAlignData();
                // The align data is scaled on a new FaceAlignData built from the setter's, then
                // installed with setFaceInfo together with the scaled rect and lines, so from here
                // on the setter describes the full-size image.
                FaceAlignData faceData = new FaceAlignData(originalFace);
                scaleFaceData(faceData);

                // Map source face rect to target
                FaceRect originalRect = setter.venusSetter.getFaceRect();
                FaceRect rect = new FaceRect(originalRect);
                scaleRegion(rect);

                // Map source face lines to target
                FaceLine firstLine = scalePoints(setter.venusSetter.getFirstLine(), ratio, ratioH);
                FaceLine secondLine = scalePoints(setter.venusSetter.getSecondLine(), ratio, ratioH);

                setter.venusSetter.setFaceInfo(rect, faceData, firstLine, secondLine);

                // Map source background to target
                if (setter.venusSetter.hasBackground()) {
                    int backgroundType = setter.venusSetter.getBackgroundType();
                    float backgroundStrength = setter.venusSetter.getBackgroundStrength();
                    int backgroundSize = setter.venusSetter.getBackgroundSize();
                    BackgroundPattern pattern = setter.venusSetter.getBackgroundPattern();

                    BackgroundColor startColor = setter.venusSetter.getBackgroundStartColor();
                    BackgroundColor endColor = setter.venusSetter.getBackgroundEndColor();

                    // Only the background size is rescaled, by the horizontal factor; type,
                    // strength, pattern and colours pass through unchanged. Example: size 20 with
                    // ratio 2.8 becomes 56 after the int cast.
                    setter.venusSetter.setBackground(backgroundType, backgroundStrength, (int) (backgroundSize * ratio), pattern, startColor, endColor);
                }

                if (setter.venusSetter.hasShape()) {
                    NativeMakeupParams shape = new NativeMakeupParams();
                    // prepareShape runs before the shape parameters are read; their size is
                    // multiplied by the horizontal factor and written back.
                    setter.venusSetter.prepareShape();
                    setter.venusSetter.getShapeParams(shape);
                    shape.setSize(shape.getSize() * ratio);
                    setter.venusSetter.setShapeParams(shape);
                }

                // Map source quads to target
                if (setter.venusSetter.hasQuads()) {
                    Quad eyeQuad = new Quad();
                    Quad lipQuad = new Quad();
                    // The eye and lip quads are read into fresh Quad objects, scaled in place and
                    // set back as a pair.
                    setter.venusSetter.getQuads(eyeQuad, lipQuad);

                    Quad scaledEyeQuad = scalePoints(eyeQuad, ratio, ratioH);
                    Quad scaledLipQuad = scalePoints(lipQuad, ratio, ratioH);
                    setter.venusSetter.setQuads(scaledEyeQuad, scaledLipQuad);
                }

                // The engine cache is cleared on both sides of the full-size render, so it starts
                // without cached state and leaves none for the next working-size task.
                venusCore.resetCache();

                if (setter.venusSetter.isFirstApply()) {
                    // The engine is resized to the export dimensions only on the first apply.
                    // restoreFromExport is called in the finally block below, which keeps the two
                    // calls paired whether or not the export gets through.
                    VenusHelper.getInstance().resizeForExport((int) dstWidth, (int) dstHeight);
                    exportResized = true;
                }

                // Dropping the manager's working documents here frees their memory before another
                // full-size copy is allocated; the next apply task reloads srcBuffer through
                // getSourceBuffer.
                synchronized (BeautifierManager.this) {
                    BeautifierManager.this.releaseBuffers();
                    if (dstStage != null) {
                        dstStage.release();
                    }
                    MemoryDumper.dump();
                    dstStage = new EditDocument();
                    dstStage.copyFrom(venusStage);
                }
                // dstStage starts as a copy of the source image and the engine writes the makeup
                // result into its native image, while venusStage supplies the unmodified pixels.
                final NativeImage dstHandle = dstStage.getImage();

                // Progress polling runs only around the engine call; the accessory stage later
                // emits fixed values from 94 up to 100.
                resetMakeupProgress();
                result = venusCore.getMakeupImage(srcHandle, dstHandle, setter.venusSetter);

                stopProgressUpdates();

                venusCore.resetCache();

                dstHandle.release();

                // Prepare second stage image
                if (venusStage != null) {
                    venusStage.destroy();
                    venusStage = null;
                }
                synchronized (BeautifierManager.this) {
                    if (accessoryStage != null) {
                        accessoryStage.release();
                    }
                    accessoryStage = new EditDocument();
                    accessoryStage.copyFrom(dstStage);
                }
                if (dstStage != null) {
                    dstStage.destroy();
                    dstStage = null;
                }
                // Passing ratio makes accessory layers without keepSize grow with the image,
                // matching the scaled face geometry.
                runBeautifierPipeline(accessoryStage, setter, ratio);
            } catch (final OutOfMemoryError error) {
                failure = error;
                return false;
            } catch (Throwable error) {
                if (taskInfo.reportsFailure()) {
                    failure = error;
                    return false;
                }
            } finally {
                stopProgressUpdates();
                completeProgress();
                // exportResized is set only after resizeForExport has been called, so
                // restoreFromExport runs exactly when a resize happened; its outcome is subscribed
                // here with errors logged rather than thrown.
                if (exportResized) {
                    VenusHelper.getInstance().restoreFromExport().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer()
                            , com.pf.common.rx.RxErrors.LOG
                    );
                }
                synchronized (BeautifierManager.this) {
                    applying = false;
                }
            }

            MemoryDumper.dump();
            PreferenceHelper.markExportEnd();

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Any recorded failure, not only an out-of-memory one, leads to the low-memory dialog.
            Throwable failure = this.failure;
            if (failure != null) {
                Log.e("BeautifierManager", "BeautifierExportTask", failure);
                showMemoryLowDialog();
            }
            // Runs after super.onPostExecute, so the buffer provider still returns live stage
            // documents while the view engine is updated.
            super.onPostExecute(success);
            releaseTaskBuffers();
        }

        /**
         * The dialog appears only when the edit view activity is registered in Globals; otherwise
         * the failure is just logged.
         */
        private void showMemoryLowDialog() {
            Activity activity;
            if ((activity = Globals.getInstance().getActivity(Globals.ActivityType.EditView)) != null) {
                new AlertDialog.AlertDialogBuilder(activity)
                        .setNoTitle()
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .setMessage(R.string.memory_low_cannot_apply)
                        .show();
            }
        }

        @Override
        BufferProvider createBufferProvider() {
            return new BufferProvider() {
                @Override
                public EditDocument getVenusBuffer() {
                    return dstStage;
                }

                @Override
                public EditDocument getAccessoryBuffer() {
                    return accessoryStage;
                }
            };
        }

        /**
         * Prefers the project file named by the image's state when it exists as a regular file;
         * otherwise the image id -20L is read through getDocument, and any other id through
         * getSourceBuffer at scale 1.0 with no develop setting.
         */
        EditDocument loadSourceDoc(long imageId) {
            // Try to load the source from project.
            ImageStateInfo stateInfo = StatusManager.getCurrent().getStatus(imageId).getState();
            String projectPath = "";
            if (stateInfo != null) {
                projectPath = StatusManager.getProjectDir() + "/" + stateInfo.getProjectFileName();
            }

            File projectFile = new File(projectPath);
            if (projectFile.exists() && projectFile.isFile()) {
                return ProjectHelper.loadProject(projectPath, false);
            }
            if (imageId == -20L) {
                return ViewEngine.getInstance()
                        .getDocument(imageId);
            }
            return ViewEngine.getInstance()
                    .getSourceBuffer(imageId, 1.0, null);
        }

        private void releaseTaskBuffers() {
            // Any stage can be null by now, depending on how far apply got. Released, not
            // destroyed, so a stage that the view engine has retained stays alive for it.
            Iterable<EditDocument> bufferWrappers = Arrays.asList(venusStage, dstStage, accessoryStage);
            for (EditDocument wrapper : bufferWrappers) {
                if (wrapper != null) {
                    wrapper.release();
                }
            }
        }
    }

    /**
     * Works at working size on srcBuffer: the engine output goes to dstVenusBuffer and the
     * accessory-painted copy to dstAccessoryBuffer, both manager fields that replace the previous
     * task's results.
     */
    final private class BeautifierApplyTask extends AbstractBeautifierTask {
        BeautifierApplyTask(BeautifierTaskInfo info) {
            super(info);
        }

        @Override
        boolean apply(BeautifierSetting setter) {
            // Unlike the export path this method has no catch; exceptions reach doInBackground,
            // which logs them and returns false.
            DebugTrace.TraceSpan traceSpan = DebugTrace.begin("BeautifierManager", "BeautifierTask::apply(BeautifierSetting)");

            boolean result;
            synchronized (BeautifierManager.this) {
                applying = true;
            }

            DebugTrace.TraceSpan traceSpan_get_srcimagebufferwrapper = DebugTrace.begin("BeautifierManager", "get mSrcImageBufferWrapper");
            // When the source is missing it is taken from the current session's cached image if
            // the info asks for that, otherwise from getSourceBuffer.
            if (srcBuffer == null) {
                EditDocument wrapper;
                if (info.useSessionBuffer()) {
                    wrapper = getCurrentStatusBuffer();
                } else {
                    wrapper = getSourceBuffer();
                }

                synchronized (BeautifierManager.this) {
                    // With no source available the task ends here reporting true, leaving the
                    // result buffers as they were.
                    if (wrapper == null) {
                        applying = false;
                        traceSpan.close();
                        return true;
                    }
                    srcBuffer = wrapper;
                }
            }
            traceSpan_get_srcimagebufferwrapper.close();

            // The engine always writes into a fresh copy of srcBuffer, so the source stays
            // unmodified for the next apply task; the previous result document is released first.
            synchronized (BeautifierManager.this) {
                if (dstVenusBuffer != null) {
                    dstVenusBuffer.release();
                }
                dstVenusBuffer = new EditDocument();
                DebugTrace.TraceSpan traceSpan_createBufferFromImageBuffer = DebugTrace.begin("BeautifierManager", "mDstVenusImageBufferWrapper.createBufferFromImageBuffer(mSrcImageBufferWrapper)");
                dstVenusBuffer.copyFrom(srcBuffer);
                traceSpan_createBufferFromImageBuffer.close();
            }

            NativeImage src = srcBuffer.getImage();
            NativeImage dst = dstVenusBuffer.getImage();
            // Snapshots taken before the render: the align data and the 3D eyebrow points are
            // compared with their post-render values to decide whether the status manager must be
            // told about new face data.
            FaceAlignData originalFace = setter.venusSetter.getAlignData();
            FaceDataUnit.FeaturePointPair previous3DPair = VenusHelper.getInstance().getEyebrow3dPoints();

            DebugTrace.TraceSpan traceSpan_handleProjectAlignmentDataBack = DebugTrace.begin("BeautifierManager", "handleProjectAlignmentDataBack");
            // May rewrite the setter's align data with shaper output before the engine call.
            handleProjectAlignmentDataBack(src, setter.venusSetter);
            traceSpan_handleProjectAlignmentDataBack.close();

            // Read before the render and used afterwards to decide whether shape parameters and
            // trimap are copied into VenusHelper.
            boolean isMirror = setter.venusSetter.isMirrored();
            // The engine call and its progress polling run while holding VenusHelper's lock, so
            // other code synchronising on that lock does not run alongside the render.
            synchronized (VenusHelper.getInstance().lock) {
                resetMakeupProgress();

                DebugTrace.TraceSpan tsApply = DebugTrace.begin("BeautifierManager", "VENUS_PROXY.GetMakeupImage");
                result = venusCore.getMakeupImage(src, dst, setter.venusSetter);
                tsApply.close();

                stopProgressUpdates();
            }
            // Re-read after the render and published to FaceDataUnit as the result align data.
            final FaceAlignData face = setter.venusSetter.getAlignData();

            FaceDataUnit.setResultAlignData(face);

            // Face transform state is carried into VenusHelper only when the info keeps it and the
            // setter has shape data; mirrored images also hand over shape parameters and trimap,
            // and the wig cache mode triggers a wig update.
            if (info.keepsFaceTransform() && setter.venusSetter.hasShape() && setter.venusSetter.getShapeData() != null) {
                FaceTransform faceTransform = new FaceTransform();

                setter.venusSetter.getFaceTransform(faceTransform);
                VenusHelper.getInstance().setFaceTransform(faceTransform);

                if (isMirror) {
                    NativeMakeupParams shape = new NativeMakeupParams();
                    setter.venusSetter.getShapeParams(shape);
                    VenusHelper.getInstance().setShapeParams(shape);

                    Trimap trimap = new Trimap();
                    setter.venusSetter.getTrimap(trimap);
                    VenusHelper.getInstance().setTrimap(trimap);
                }

                if (setter.venusSetter.getMakeupCacheMode() == BeautyMode.WIG.getMakeupCacheMode()) {
                    VenusHelper.getInstance().updateWig();
                }
            }

            FaceDataUnit.FeaturePointPair current3DPair = VenusHelper.getInstance().getEyebrow3dPoints();
            FaceDataUnit.setEyebrow3dPoints(current3DPair);
            // The effect state reported by the setter after rendering is stored in the task info
            // that listeners receive.
            info.setEffectState(setter.venusSetter.getEffectState());

            dst.release();

            // Accessories are painted on a copy of the engine result, so dstVenusBuffer keeps the
            // makeup-only image for callers asking for the VENUS result type.
            synchronized (BeautifierManager.this) {
                if (dstAccessoryBuffer != null) {
                    dstAccessoryBuffer.release();
                }
                dstAccessoryBuffer = new EditDocument();
                DebugTrace.TraceSpan traceSpan_createBufferFromImageBuffer = DebugTrace.begin("BeautifierManager", "mDstAccessoryImageBufferWrapper.createBufferFromImageBuffer(mDstVenusImageBufferWrapper)");
                dstAccessoryBuffer.copyFrom(dstVenusBuffer);
                traceSpan_createBufferFromImageBuffer.close();
            }
            DebugTrace.TraceSpan traceSpan_renderAccessories = DebugTrace.begin("BeautifierManager", "renderAccessories");
            // Scale 1 because the setter's geometry already matches the working-size image.
            runBeautifierPipeline(dstAccessoryBuffer, setter, 1.0f);
            traceSpan_renderAccessories.close();

            // sameAs on the align data and equals on the eyebrow pairs; if either differs, the
            // status manager receives the new face data with this task's info.
            boolean faceDataChanged = !originalFace.sameAs(face);
            boolean eyebrow3dEditPointsChanged = !previous3DPair.equals(current3DPair);
            Log.d("BeautifierManager", "eyebrow3dEditPointsChanged: " + eyebrow3dEditPointsChanged);
            if (faceDataChanged || eyebrow3dEditPointsChanged) { // Notify project face data or 3D eyebrow edit points has changed.
                StatusManager.getCurrent().updateFaceData(face, current3DPair, info);
            }

            synchronized (BeautifierManager.this) {
                applying = false;
            }
            traceSpan.close();
            return result;
        }

        /**
         * When reshaping, the whole align data is replaced by the shaper's output and cached in
         * FaceDataUnit. Otherwise, only when lip or eyeball shaping is on, just the left and right
         * eye parts from the shaper are merged into a copy of the current data; face rect and
         * lines are kept as they are.
         */
        private void handleProjectAlignmentDataBack(NativeImage src, MakeupSetter params) {
            if (info.isReshaping()) {
                FaceAlignData faceData = getShaperAlignData(src, params);
                params.setFaceInfo(params.getFaceRect()
                        , faceData
                        , params.getFirstLine()
                        , params.getSecondLine());
                FaceDataUnit.setShaperAlignData(faceData);
            } else {
                /*
                 * Use landmark position from shaper if lip/eyeball temper applys.
                 * landmark position are used to render lipstick/eye accessories for better performance.
                 */
                if (isLandmarkShaping(params)) {
                    FaceAlignData originalFaceData = new FaceAlignData(params.getAlignData());
                    FaceAlignData faceData = getShaperAlignData(src, params);
                    originalFaceData.setPart(faceData.getLeftEye());
                    originalFaceData.setRightPart(faceData.getRightEye());
                    params.setFaceInfo(params.getFaceRect()
                            , originalFaceData
                            , params.getFirstLine()
                            , params.getSecondLine());
                }
            }
        }

        /**
         * Runs the shaper on a new MakeupSetter built from the given one, so the caller's setter
         * is changed only by the align data the caller installs; the UI feature point cache is
         * copied before being passed to the engine.
         */
        private FaceAlignData getShaperAlignData(NativeImage src
                , MakeupSetter params) {
            MakeupSetter tempSetter = new MakeupSetter(params);
            FaceDataUnit.UiPointPair uiPointPair = FaceDataUnit.FeaturePointCache.copyUiCache();
            venusCore.applyShaper(src, tempSetter, uiPointPair.getFirstPoints(), uiPointPair.getSecondPoints());
            return new FaceAlignData(tempSetter.getAlignData());
        }

        private boolean isLandmarkShaping(MakeupSetter params) {
            return params.isLipShaping() || params.isEyeballShaping();
        }

        @Override
        final BufferProvider createBufferProvider() {
            return new BufferProvider() {
                @Override
                public EditDocument getVenusBuffer() {
                    return dstVenusBuffer;
                }

                @Override
                public EditDocument getAccessoryBuffer() {
                    return dstAccessoryBuffer;
                }
            };
        }

        /**
         * Runs on the thread that queues the task, so applyingCount counts apply tasks from
         * queueing until onPostExecute, including ones still waiting on the executor; export tasks
         * do not touch it.
         */
        @Override
        protected void onPreExecute() {
            ++applyingCount;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            --applyingCount;
            super.onPostExecute(success);
        }
    }

    /**
     * Dispatches to every registered BeautifierListener; called from onPostExecute while the
     * manager monitor is held.
     */
    private void notifyListeners(final BeautifierTaskInfo taskInfo) {
        listeners.dispatch(BeautifierListener.class, new ListenerRegistry.Action<BeautifierListener>() {
            @Override
            public void invoke(BeautifierListener listener) {
                listener.onTaskFinished(taskInfo);
            }
        });
    }

    /**
     * Beautifier task for given effect setter and overridable {@link #onPreExecute} and {@link #onPostExecute}.
     */
    abstract private class AbstractBeautifierTask extends BaseBeautifierAsyncTask<Boolean> {
        /**
         * Stack captured at construction and logged again in onPostExecute, so each finished
         * task's log line shows where the task was created.
         */
        private final Throwable trace;

        @Override
        protected void onPostExecute(Boolean success) {
            Log.d("BeautifierManager_#141656", "AbstractBeautifierTask#onPostExecute=" + this + ", success=" + success, trace);

            synchronized (BeautifierManager.this) {
                // The view engine is updated only when no later task is inside apply and the info
                // requests it; success is passed as true, so updateViewEngineBuffer prefers the
                // accessory document whenever it has an image.
                if (!applying && info.shouldUpdateViewEngine()) {
                    updateViewEngineBuffer(true, createBufferProvider());
                }

                info.setSuccess(success.booleanValue());
                notifyListeners(info);
            }
        }

        AbstractBeautifierTask(BeautifierTaskInfo taskInfo) {
            super(taskInfo, queryProgressThread);
            String msg = "AbstractBeautifierTask<init>=" + this;
            trace = new NotAnError();
            Log.d("BeautifierManager_#141656", msg, trace);
        }

        /**
         * The progress stream is stopped and completed whatever apply does; the result buffer is
         * then filled even after a failure, from whatever documents the provider returns at that
         * point.
         */
        @Override
        protected final Boolean doInBackground(BeautifierSetting... params) {
            DebugTrace.TraceSpan traceSpan = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::doInBackground");
            DebugTrace.TraceSpan traceSpan_apply = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::apply");
            boolean result = false;
            try {
                result = apply(params[0]);
            } catch (Throwable err) {
                Log.w("BeautifierManager", "Venus failed to apply effect", err);
            } finally {
                stopProgressUpdates();
                completeProgress();
            }
            traceSpan_apply.close();

            DebugTrace.TraceSpan traceSpan_prepareTaskInfoResultBuffer = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::prepareTaskInfoResultBuffer");
            fillResultBuffer(info, createBufferProvider());
            traceSpan_prepareTaskInfoResultBuffer.close();
            traceSpan.close();
            return result;
        }

        abstract boolean apply(BeautifierSetting setter);

        abstract BufferProvider createBufferProvider();

        // Create a simple image buffer wrapper with given {@link StatusManager}.
        EditDocument getSourceBuffer() {
            // A project file in the session directory wins when the current status names one;
            // otherwise the ViewEngine document for the current image is built at scale 1 with its
            // develop setting.
            long imageId = StatusManager.getCurrent().getImageId();
            SessionStatus status = KernelFacade.statusManager.getCurrentStatus();
            EditDocument wrapper = null;
            if (status != null && status.getProjectInfo() != null && status.getProjectInfo().getFileName() != null) {
                wrapper = ProjectHelper.loadProject(StatusManager.getSessionDir() + "/" + status.getProjectInfo().getFileName(), false);
            }
            if (wrapper == null) {
                DevelopSetting setting = DevelopSettingStore.getInstance().getSetting(imageId, true);
                wrapper = ViewEngine.getInstance().getDocument(imageId, 1d, setting);
            }
            Object beautyMode = StatusManager.getCurrent().getBeautyMode();
            Log.d("BeautifierManager", "BeautifierManager BeautifierTask doInbackground imageID = " + imageId + ", BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + ", buffer wrapper is null = " + (wrapper == null));
            return wrapper;
        }

        EditDocument getCurrentStatusBuffer() {
            // Returns the current session status's cached image, or null when it has none.
            return KernelFacade.statusManager.getCurrentStatus().getCachedImage() != null
                    ? KernelFacade.statusManager.getCurrentStatus().getCachedImage() : null;
        }
    }

    /**
     * Base Beautifier Task for updating progress and apply accessories.
     */
    abstract private static class BaseBeautifierAsyncTask<Result> extends AsyncTask<BeautifierSetting, Void, Result> {
        /**
         * Replays only the last value to new subscribers; serialized because values are pushed
         * both from the progress handler thread and from the executor thread.
         */
        private final Subject<Integer> progressSubject = ReplaySubject.<Integer>createWithSize(1).toSerialized();
        private final Runnable progressRunnable;
        final BeautifierTaskInfo info;
        private final Handler handler;

        BaseBeautifierAsyncTask(BeautifierTaskInfo info, HandlerThread queryProgressThread) {
            // Each task owns its handler and runnable, so removeCallbacks in stopProgressUpdates
            // cancels only this task's polling.
            this.progressRunnable = new Runnable() {
                @Override
                public void run() {
                    runProgressUpdate();
                }
            };
            this.info = info;

            // Subscribers see 0 before the task starts; the handler needs the manager's progress
            // thread to be started already, which the manager constructor does.
            this.progressSubject.onNext(0);
            this.handler = new Handler(queryProgressThread.getLooper());
        }

        /**
         * Polls the engine and emits the scaled value, then reschedules itself 100 ms later until
         * the stream is completed or the callbacks are removed.
         */
        private void runProgressUpdate() {
            setProgress(venusCore.getMakeupProgress());

            if (progressSubject.hasComplete()) {
                return;
            }

            scheduleProgressUpdate();
        }

        final Observable<Integer> observeProgress() {
            return this.progressSubject.distinctUntilChanged();
        }

        /**
         * Must be paired with stopProgressUpdates after the engine call; a failed reset is only
         * logged and polling still starts.
         */
        final void resetMakeupProgress() {
            if (!venusCore.resetMakeupProgress()) {
                Log.e("BeautifierManager", "ResetGetMakeupImageProgress failed.");
            }
            scheduleProgressUpdate();
        }

        private void scheduleProgressUpdate() {
            handler.postDelayed(progressRunnable, 100);
        }

        final void stopProgressUpdates() {
            //stop progress
            handler.removeCallbacks(progressRunnable);
        }

        private void setProgress(int progress) {
            // The progress when doing Venus get make-up image is 0% to 100%.
            // So here scale down the progress by multiplying a factor, 94.0f / 100.
            this.progressSubject.onNext((int) (progress * 94.0f / 100));
        }

        /**
         * Called several times per task, from apply, runBeautifierPipeline and doInBackground;
         * later values pushed to a completed subject are not delivered.
         */
        final void completeProgress() {
            this.progressSubject.onComplete();
        }

        final void runBeautifierPipeline(
                EditDocument doc
                , BeautifierSetting setter
                , float scale) {
            // Completes the stream even if accessory rendering throws, so observers always get a
            // terminal event.
            try {
                renderAccessories(doc, setter, scale);

                progressSubject.onNext(100);
            } finally {
                completeProgress();
            }
        }

        /**
         * First configures each accessory in VenusHelper from its layer, or clears it when the
         * layer is absent or disabled, emitting 94 to 99 along the way. Then the layer bitmaps
         * VenusHelper now holds are drawn over a bitmap copy of the document, which is loaded back
         * into it. With no renderers the document is left untouched.
         */
        private void renderAccessories(
                EditDocument doc
                , BeautifierSetting setter
                , float scale) {
            progressSubject.onNext(94);

            AccessorySetting.Layer eyeShadowLayer = setter.accessorySetting.getEyeShadow();
            if (eyeShadowLayer == null || !eyeShadowLayer.enabled) {
                VenusHelper.getInstance().clearEyeShadow();
            } else {
                // The face rect and align data come from the setter, so on export they are the
                // geometry already scaled to full size.
                FaceRect rect = setter.venusSetter.getFaceRect();
                FaceAlignData face_t = setter.venusSetter.getAlignData();
                VenusHelper.getInstance().setEyeShadow(eyeShadowLayer, rect, face_t);

                setter.accessorySetting.setEyeShadow(eyeShadowLayer);
            }

            progressSubject.onNext(95);

            AccessorySetting.Layer eyeLinerLayer = setter.accessorySetting.getEyeLiner();
            if (eyeLinerLayer == null || !eyeLinerLayer.enabled) {
                VenusHelper.getInstance().clearEyeLiner();
            } else {
                FaceRect rect = setter.venusSetter.getFaceRect();
                FaceAlignData face_t = setter.venusSetter.getAlignData();
                VenusHelper.getInstance().setEyeLiner(eyeLinerLayer, rect, face_t);

                setter.accessorySetting.setEyeLiner(eyeLinerLayer);
            }

            progressSubject.onNext(96);

            AccessorySetting.Layer blushLayer = setter.accessorySetting.getBlush();
            if (blushLayer == null || !blushLayer.enabled) {
                VenusHelper.getInstance().clearBlush();
            } else {
                FaceRect rect = setter.venusSetter.getFaceRect();
                FaceAlignData face_t = setter.venusSetter.getAlignData();
                VenusHelper.getInstance().setBlush(blushLayer, rect, face_t);

                setter.accessorySetting.setBlush(blushLayer);
            }

            progressSubject.onNext(97);

            AccessorySetting.Layer eyeLashLayer = setter.accessorySetting.getEyeLash();
            AccessorySetting.Layer eyeBrowLayer = setter.accessorySetting.getEyeBrow();
            // Lash and brow are set or cleared together: both are cleared if either layer is
            // missing or both are disabled, otherwise one call sets both even when only one is
            // enabled.
            if (eyeLashLayer == null || eyeBrowLayer == null || (!eyeLashLayer.enabled && !eyeBrowLayer.enabled)) {
                VenusHelper.getInstance().clearEyeLash();
                VenusHelper.getInstance().clearEyeBrow();
            } else {
                FaceRect rect = setter.venusSetter.getFaceRect();
                FaceAlignData face_t = setter.venusSetter.getAlignData();
                VenusHelper.getInstance().setEyeLashAndBrow(eyeLashLayer, eyeBrowLayer, rect, face_t);

                setter.accessorySetting.setEyeLash(eyeLashLayer);
                setter.accessorySetting.setEyeBrow(eyeBrowLayer);
            }

            progressSubject.onNext(98);

            AccessorySetting.Layer lipstickLayer = setter.accessorySetting.getLipstick();
            if (lipstickLayer == null || !lipstickLayer.enabled) {
                VenusHelper.getInstance().clearLipstick();
            } else {
                FaceRect rect = setter.venusSetter.getFaceRect();
                FaceAlignData face_t = setter.venusSetter.getAlignData();
                VenusHelper.getInstance().setLipstick(lipstickLayer, rect, face_t);

                setter.accessorySetting.setLipstick(lipstickLayer);
            }

            progressSubject.onNext(99);

            // Renderers are built after the set calls above, so the bitmaps they take from
            // VenusHelper reflect this setter's layers.
            final List<BitmapRenderer> renderers = createRenderers(setter, scale);
            if(renderers.isEmpty()) {
                return;
            }
            // ARGB_8888 at the document's own size, so the copy and the reload map pixels one to
            // one.
            final Bitmap accessoryBitmap = Bitmaps.createBitmap((int) doc.getWidth(), (int)doc.getHeight(), Bitmap.Config.ARGB_8888);
            doc.copyTo(accessoryBitmap);

            for(BitmapRenderer renderer : renderers)
            {
                renderer.render(accessoryBitmap);
            }

            // The lock is the task object itself, not the manager; the document's contents are
            // released and replaced by the painted bitmap, which is then recycled.
            synchronized (this) {
                doc.release();
                doc.loadBitmap(accessoryBitmap);
            }
            accessoryBitmap.recycle();

        }

        private interface BitmapRenderer
        {
            void render(final Bitmap renderTarget);
        }

        final static private class WatermarkRenderer implements BitmapRenderer
        {
            @Override
            public void render(Bitmap accessoryBitmap)
            {
                // Draws the watermark over the full bitmap rectangle.
                WatermarkToolbar.WatermarkToolbarState.draw(new Canvas(accessoryBitmap), new RectF(0, 0, accessoryBitmap.getWidth(), accessoryBitmap.getHeight()));
            }
        }


        /**
         * Draw order is blush, eye shadow, eyeliner, lash and brow, then lipstick, with the
         * watermark added last so it lies on top. Accessory renderers are considered only when the
         * setting has accessories; null entries for invisible layers are skipped.
         */
        final List<BitmapRenderer> createRenderers(
                BeautifierSetting setter
                , float scale) {
            List<BitmapRenderer> renderers = new ArrayList<>();
            if (setter.accessorySetting.hasAccessories()) {
                AccessorySetting.Layer eyeShadowLayer = setter.accessorySetting.getEyeShadow();
                AccessorySetting.Layer eyeLinerLayer = setter.accessorySetting.getEyeLiner();
                AccessorySetting.Layer blushLayer = setter.accessorySetting.getBlush();
                AccessorySetting.Layer eyeLashLayer = setter.accessorySetting.getEyeLash();
                AccessorySetting.Layer eyeBrowLayer = setter.accessorySetting.getEyeBrow();
                AccessorySetting.Layer lipstickLayer = setter.accessorySetting.getLipstick();

                SingleLayerRenderer eyeshadowRenderer = AccessorySetting.isVisible(eyeShadowLayer) ?
                        new SingleLayerRenderer(eyeShadowLayer
                                , scale
                                , VenusHelper.getInstance().getEyeShadowBitmap())
                        : null;
                SingleLayerRenderer eyelinerRenderer = AccessorySetting.isVisible(eyeLinerLayer) ?
                        new SingleLayerRenderer(eyeLinerLayer
                                , scale
                                , VenusHelper.getInstance().getEyeLinerBitmap())
                        : null;

                for (BaseLayerRenderer renderer : Arrays.asList(
                        AccessorySetting.isVisible(blushLayer) ?
                        new SingleLayerRenderer(blushLayer
                                , scale
                                , VenusHelper.getInstance().getBlushBitmap()) : null
                        , eyeshadowRenderer
                        , eyelinerRenderer
                        , AccessorySetting.isVisible(eyeLashLayer) || AccessorySetting.isVisible(eyeBrowLayer) ?
                        new DualLayerRenderer(setter.accessorySetting
                                , scale
                                , VenusHelper.getInstance().getEyeLashBitmap()
                                , VenusHelper.getInstance().getEyeBrowBitmap()) : null
                        , AccessorySetting.isVisible(lipstickLayer) ?
                        new SingleLayerRenderer(lipstickLayer
                                , scale
                                , VenusHelper.getInstance().getLipstickBitmap()) : null
                )
                        ) {
                    if (renderer != null) {
                        renderers.add(renderer);
                    }
                }

            }

            if (shouldDrawWatermark(info))
            {
                renderers.add(new WatermarkRenderer());
            }

            return renderers;
        }

        /**
         * All five conditions must hold: watermark not disabled, requested by the task info, task
         * is saving, video not selected, and the watermark preference enabled.
         */
        private static boolean shouldDrawWatermark(final BeautifierTaskInfo info) {
            return !WatermarkToolbar.WatermarkToolbarState.isDisabled()
                    && info.isWatermarkRequested()
                    && info.isSaving() && !WatermarkToolbar.WatermarkToolbarState.isVideoSelected() && PreferenceHelper.isWatermarkEnabled();
        }

        private abstract static class BaseLayerRenderer implements BitmapRenderer
        {
            final AccessorySetting.Layer layer;
            final float layerScale;

            BaseLayerRenderer(final AccessorySetting.Layer layer, final float layerScale) {
                this.layer = layer;
                this.layerScale = layerScale;
            }

            /**
             * Skips invisible layers and layers without size info. Without keepSize the layer's
             * stored size is multiplied in place, so the layer keeps the scaled size afterwards;
             * example: size 40 with scale 2.8 becomes 112.
             */
            final protected static void drawLayer(
                    Bitmap accessoryBitmap
                    , AccessorySetting.Layer layer
                    , float scale
                    , Bitmap layerBitmap) {
                if (!AccessorySetting.isVisible(layer)) {
                    return;
                }

                if (layer.sizeInfo == null) {
                    return;
                }

                if (!layer.keepSize){
                    layer.sizeInfo.setSize(layer.sizeInfo.getSize()*scale);
                }

                AccessoryPainter.draw(accessoryBitmap, layerBitmap, layer);
            }
        }

        private final static class SingleLayerRenderer extends BaseLayerRenderer
        {
            private final Bitmap bitmap;

            SingleLayerRenderer(final AccessorySetting.Layer layer, final float layerScale, final Bitmap bitmap) {
                super(layer, layerScale);
                this.bitmap = bitmap;
            }

            @Override
            public void render(Bitmap accessoryBitmap) {
                drawLayer(accessoryBitmap
                        , layer
                        , layerScale
                        , bitmap);
            }
        }

        private final static class DualLayerRenderer extends BaseLayerRenderer
        {
            /**
             * The base class gets the eyelash layer, but render draws from these two fields: lash
             * first, then brow on top, each skipped on its own when invisible.
             */
            private final AccessorySetting.Layer primaryLayer;
            private final AccessorySetting.Layer secondaryLayer;

            private final Bitmap primaryBitmap;
            private final Bitmap secondaryBitmap;

            DualLayerRenderer(final AccessorySetting setting, final float layerScale, final Bitmap primaryBitmap, final Bitmap secondaryBitmap) {
                super(setting.getEyeLash(), layerScale);
                this.primaryLayer = setting.getEyeLash();
                this.secondaryLayer = setting.getEyeBrow();
                this.primaryBitmap = primaryBitmap;
                this.secondaryBitmap = secondaryBitmap;
            }

            @Override
            public void render(Bitmap outBitmap) {
                drawLayer(outBitmap
                        , primaryLayer
                        , layerScale
                        , primaryBitmap);
                drawLayer(outBitmap
                        , secondaryLayer
                        , layerScale
                        , secondaryBitmap
                );
            }
        }
    }

    /**
     * Lazily created single instance.
     */
    private static class InstanceHolder {
        /**
         * Built on first access to getInstance through class initialisation of this holder.
         */
        private static final BeautifierManager instance = new BeautifierManager();
    }

    /**
     * The one thread every task in this class runs on, which gives the strict ordering all tasks
     * rely on.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(com.pf.common.concurrent.ThreadFactories.named("BeautifierManager"));
    private final ListenerRegistry listeners = new ListenerRegistry();
    /**
     * Shared by every task's progress handler and started in the manager constructor.
     */
    private final HandlerThread queryProgressThread = new HandlerThread("QueryVenusProgressThread");

    /**
     * Written under the manager monitor while a task is inside apply; read in onPostExecute under
     * the same monitor and without a lock by isApplying.
     */
    private boolean applying;
    /**
     * Changed only in apply tasks' onPreExecute and onPostExecute.
     */
    private int applyingCount;

    private final AtomicBoolean venusBusy = new AtomicBoolean(false);
    private EditDocument dstVenusBuffer; // Result buffer of the task.
    private EditDocument dstAccessoryBuffer; // Result buffer of the task.
    /**
     * Loaded lazily by apply and export tasks, reused across tasks, and cleared by releaseBuffers.
     */
    private EditDocument srcBuffer; // Source buffer of the task.
    /**
     * Starts at -1 until the first image change; written on the executor thread and used by
     * updateViewEngineBuffer as the id whose source buffer is replaced.
     */
    private long lastImageId = -1;

    /**
     * Get the only instance of this.
     *
     * @return the only instance of this.
     */
    public static BeautifierManager getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Listener notified when a beautifier task finishes.
     */
    public interface BeautifierListener extends ListenerRegistry.Listener {
        void onTaskFinished(BeautifierTaskInfo info);
    }

    public void addListener(BeautifierListener listener) {
        listeners.add(BeautifierListener.class, listener);
    }

    public void removeListener(BeautifierListener listener) {
        listeners.remove(BeautifierListener.class, listener);
    }

    /**
     * The constructor.
     */
    public BeautifierManager() {
        // Each instance registers itself for image changes and starts its own progress thread, so
        // it needs StatusManager ready at construction time.
        DebugTrace.TraceSpan traceSpan = DebugTrace.begin("BeautifierManager", " - construct BeautifierManager");

        DebugTrace.TraceSpan traceSpan_register = DebugTrace.begin("BeautifierManager", " - BeautifierManager - StatusManager.getCurrent().registerImageIDObserver");
        StatusManager.getCurrent().addImageChangeObserver(this);
        traceSpan_register.close();
        queryProgressThread.start();

        traceSpan.close();
    }

    public boolean isApplying() {
        return applying;
    }

    public boolean hasPendingTasks() {
        // Counts apply tasks that are queued or running, but not export or sample export tasks.
        return applyingCount > 0;
    }

    // --------------------------------------------- Helper Methods (Start) --------------------------------------------- //

    private void releaseBuffers()  {
        // Releases and clears the three shared documents under the manager monitor; the next task
        // reloads srcBuffer and allocates fresh result documents.
        synchronized (this) {
            if (srcBuffer != null) {
                srcBuffer.release();
                srcBuffer = null;
            }

            if (dstVenusBuffer != null) {
                dstVenusBuffer.release();
                dstVenusBuffer = null;
            }

            if (dstAccessoryBuffer != null) {
                dstAccessoryBuffer.release();
                dstAccessoryBuffer = null;
            }
        }
    }

    public void startQueryProgress() {
        // Queues a task that only releases the manager's documents, behind any work already on the
        // executor.
        new ClearImageCacheTask().executeOnExecutor(executor, lastImageId);
    }

    private static void fillResultBuffer(BeautifierTaskInfo taskInfo, BufferProvider bufferProvider) {
        // Only infos that asked for a result buffer get one. The chosen document is copied into a
        // new EditDocument, so the result survives later release of the task's buffers; if the
        // provider's document is null the info still gets a new, uncopied EditDocument.
        if (null == taskInfo || !taskInfo.needsResultBuffer()) {
            return;
        }

        EditDocument wrapper = new EditDocument();

        if (taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.VENUS) {
            if (bufferProvider.getVenusBuffer() != null) {
                wrapper.copyFrom(bufferProvider.getVenusBuffer());
            }
        } else if (taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.ACCESSORY) {
            if (bufferProvider.getAccessoryBuffer() != null) {
                wrapper.copyFrom(bufferProvider.getAccessoryBuffer());
            }
        }
        taskInfo.setResultBuffer(wrapper);
    }

    private void updateViewEngineBuffer(boolean success, BufferProvider bufferProvider) {
        try {
            // Uses the accessory document when it has an image, otherwise the venus document,
            // which may be null for an export task; an IllegalArgumentException from the view
            // engine is logged and not rethrown.
            if (success && bufferProvider.getAccessoryBuffer() != null && bufferProvider.getAccessoryBuffer().getImage() != null) {
                ViewEngine.getInstance().setSourceBuffer(lastImageId, bufferProvider.getAccessoryBuffer());
            } else {
                ViewEngine.getInstance().setSourceBuffer(lastImageId, bufferProvider.getVenusBuffer());
            }
        } catch (IllegalArgumentException exception) {
            Log.e("BeautifierManager", "setViewEngineSourceBuffer IllegalArgumentException !!!");
        }
    }
    // --------------------------------------------- Helper Methods (End) --------------------------------------------- //

    /**
     * Apply the given effect in current {@link StatusManager} and callback {@link BeautifierListener}.
     *
     * @param str_setter A Venus setter for applying effects.
     * @return a future completed with the finished task info.
     */
    public ListenableFuture<BeautifierTaskInfo> applyAsync(final BeautifierSetting str_setter) {
        // The info asks for a result buffer, a view-engine update and a watermark. The listener is
        // registered before the task is queued, matches its own info by reference, then removes
        // itself and completes the future.
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        final BeautifierTaskInfo info = BeautifierTaskInfo.builder().withResultBuffer().withViewEngineUpdate().withWatermark().build();
        addListener(new BeautifierListener() {
            @Override
            public void onTaskFinished(BeautifierTaskInfo callbackInfo) {
                if (callbackInfo != info) {
                    return;
                }
                BeautifierManager.this.removeListener(this);
                future.set(callbackInfo);
            }
        });
        // The task receives a new BeautifierSetting built from the argument, so in-place changes
        // made during the task land on that object.
        exportSampleImage(new BeautifierSetting(str_setter), info);
        return future;
    }

    /**
     * Renders makeup onto an image read from imagePath using face data loaded for that file,
     * independently of the manager's shared documents. The outcome goes only to the callback given
     * at construction, not to registered listeners or the view engine.
     */
    public final class SampleImageExportTask extends BaseBeautifierAsyncTask<ExportResult> {
        private EditDocument hairDyeMask;
        private final String imagePath;
        private final BeautifierListener callback;

        @Override
        protected ExportResult doInBackground(BeautifierSetting... params) {
            return exportSample(params);
        }

        @Override
        protected void onPostExecute(ExportResult runResult) {
            deliver(runResult);
        }

        SampleImageExportTask(BeautifierTaskInfo info, String imagePath,
                              BeautifierListener callback) {
            super(info, queryProgressThread);
            this.imagePath = imagePath;
            this.callback = callback;
        }

        protected ExportResult exportSample(BeautifierSetting... params) {
            // A hair dye mask is prepared before rendering and finished and released in the
            // finally block.
            resetHairDyeMask();

            BeautifierSetting editSetter = params[0];

            ExportResult taskResult = new ExportResult();
            taskResult.success = false;

            EditDocument srcBuffer = null;
            EditDocument dstBuffer = null;
            try {
                srcBuffer = MediaUtils.loadImageBuffer(imagePath);
                if (srcBuffer == null) {
                    Log.d("SampleImageExportTask", "Export sample image failed since get sample image buffer failed.");
                    return taskResult;
                }
                dstBuffer = new EditDocument();

                // Face data is loaded at scale 1.0, matching the full-size sample buffer, so no
                // geometry scaling is needed here.
                FaceData srcFace = MediaUtils.loadFaceData(imagePath, 1.0f, true);
                if (srcFace == null) {
                    Log.d("SampleImageExportTask", "Export sample image failed since get feature point from file failed.");
                    srcBuffer.destroy();
                    dstBuffer.destroy();
                    return taskResult;
                }

                FaceAlignData faceFeaturePoint = srcFace.getAlignData();
                editSetter.venusSetter.setFaceInfo(srcFace.getFaceRect(), faceFeaturePoint, srcFace.getFirstLine(), srcFace.getSecondLine());
                //set landmark
                editSetter.venusSetter.setEyeLandmarks(faceFeaturePoint.getLeftEye(), faceFeaturePoint.getRightEye());

                // Any shape from the edited photo is replaced by fresh parameters and switched
                // off, so reshaping is not carried onto the sample image.
                if (editSetter.venusSetter.hasShape()) {
                    NativeMakeupParams cacheData = new NativeMakeupParams();
                    editSetter.venusSetter.setShapeParams(cacheData);
                    editSetter.venusSetter.setHasShape(false);
                }

                // Every accessory layer gets keepSize, so drawLayer leaves its stored size alone
                // for this render.
                AccessorySetting accessorySetting = editSetter.accessorySetting;
                accessorySetting.setEyeShadow(preserve(accessorySetting.getEyeShadow()));
                accessorySetting.setEyeLiner(preserve(accessorySetting.getEyeLiner()));
                accessorySetting.setBlush(preserve(accessorySetting.getBlush()));
                accessorySetting.setEyeLash(preserve(accessorySetting.getEyeLash()));
                accessorySetting.setEyeBrow(preserve(accessorySetting.getEyeBrow()));
                accessorySetting.setLipstick(preserve(accessorySetting.getLipstick()));

                dstBuffer.copyFrom(srcBuffer);

                if (editSetter.venusSetter.isFirstApply()) {
                    VenusHelper.getInstance().prepareImage(dstBuffer, false);
                }

                NativeImage srcHandle = srcBuffer.getImage();
                NativeImage dstHandle = dstBuffer.getImage();

                resetMakeupProgress();
                //first is set detected handle into venus, then set other informations needed
                boolean detected = perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core.VenusModelLoader.getEngine().setDetectedImage(srcHandle,
                        srcFace.getFaceRect(), faceFeaturePoint, srcFace.getFirstLine(), srcFace.getSecondLine());
                boolean result = venusCore.getMakeupImage(srcHandle, dstHandle, editSetter.venusSetter) & detected;
                stopProgressUpdates();

                // Only the native image handle is released here; dstBuffer itself is kept for the
                // accessory pipeline and the result.
                dstHandle.release();

                if (!result) {
                    srcBuffer.destroy();
                    dstBuffer.destroy();
                    return taskResult;
                }

                // Nulled after destroy so the out-of-memory branch below cannot destroy the same
                // document again.
                srcBuffer.destroy();
                srcBuffer = null;

                runBeautifierPipeline(dstBuffer, editSetter, 1.0f);

                taskResult.success = true;
                // Ownership of dstBuffer passes to the result and then to the callback through
                // deliver.
                taskResult.srcImage = dstBuffer;
            } catch (OutOfMemoryError error) {
                if (srcBuffer != null) {
                    srcBuffer.destroy();
                }
                if (dstBuffer != null) {
                    dstBuffer.destroy();
                }
            } finally {
                stopProgressUpdates();
                completeProgress();
                releaseHairDyeMask();
            }

            return taskResult;
        }

        protected void deliver(ExportResult runResult) {
            // The callback gets a new info built from the task's, carrying the success flag and
            // the rendered document, which is null on failure.
            BeautifierTaskInfo callbackInfo = new BeautifierTaskInfo(info);
            callbackInfo.setSuccess(runResult.success);
            callbackInfo.setResultBuffer(runResult.srcImage);
            BeautifierListener callback = this.callback;
            if (callback != null) {
                callback.onTaskFinished(callbackInfo);
            }
        }

        /**
         * Marks an existing layer to keep its size and returns the same object; null passes
         * through.
         */
        AccessorySetting.Layer preserve(AccessorySetting.Layer layer) {
            if (layer == null) {
                return null;
            }

            layer.keepSize = true;
            return layer;
        }

        private void resetHairDyeMask() {
            // A mask is built only when HairDyeCache has a redo path. Its size comes from
            // ViewEngine's hair dye mask for the current image and its pixels are loaded from that
            // path; any error fetching the mask is logged and leaves no mask.
            String srcPath = HairDyeCache.peekRedo();
            if (!TextUtils.isEmpty(srcPath)) {
                if (hairDyeMask != null) {
                    hairDyeMask.release();
                    hairDyeMask = null;
                }
                final long imageId = StatusManager.getCurrent().getImageId();

                ViewEngine.MaskPair maskPair = null;
                try {
                    maskPair = ViewEngine.getInstance().getHairDyeMask(imageId);
                } catch (Throwable e) {
                    Log.e("SampleImageExportTask", "getHairDyeMask", e);
                }

                if (maskPair != null && maskPair.size != null && maskPair.data != null) {
                    hairDyeMask = new EditDocument();
                    hairDyeMask.allocate(maskPair.size.width, maskPair.size.height, 4L);
                    hairDyeMask.getImage().loadFromFile(srcPath);
                }
            }
        }

        private void releaseHairDyeMask() {
            if (hairDyeMask != null) {
                // The engine is told to finish hair dye with the mask before the document is
                // released.
                venusCore.finishHairDye(hairDyeMask.getImage());
                hairDyeMask.release();
                hairDyeMask = null;
            }
        }
    }

    public SampleImageExportTask startSampleImageExport(
            BeautifierSetting editSetter
            , String imagePath
            , BeautifierListener callback
            ) {

        // The info asks only for a result buffer, so no view-engine update and no watermark.
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withResultBuffer().build();

        SampleImageExportTask task = new SampleImageExportTask(taskInfo, imagePath, callback);

        // Queued on the shared executor, so it waits for every apply or export task queued before
        // it.
        task.executeOnExecutor(executor, editSetter);

        return task;
    }

}
