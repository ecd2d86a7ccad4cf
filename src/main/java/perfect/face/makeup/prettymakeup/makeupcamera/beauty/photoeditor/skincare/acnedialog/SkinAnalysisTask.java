/*
 * Background job that turns a loaded photo into the skin-analysis overlay for the detail dialog.
 * generateImage detects faces, copies the pixels, analyses the first face and renders the overlay,
 * then leaves the original bitmap and faces in the dialog's makeupResult. On success onResult
 * stores the bitmap, wires the score rows and posts a ResultRunnable. On failure onError posts an
 * ErrorRunnable. Either path closes the shared Session when the host activity is still present, so
 * the session stays open for the task's whole run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.FaceInfo;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PromisedTask.TaskError;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;

import com.pf.ymk.engine.FaceData;

class SkinAnalysisTask extends PromisedTask<Void, Void, Bitmap> {
    final Bitmap bitmap;
    final Session session;
    final SkinCare.SkinAnalysisParameters parameters;
    final SkinCare.SkinAnalysisReport report;
    /**
     * Decides which score row showReport highlights first.
     */
    final SkinCareDaily.Score score;
    final SkinCareDetailDialog dialog;

    SkinAnalysisTask(SkinCareDetailDialog dialog, Bitmap bitmap, SkinCare.SkinAnalysisParameters parameters, SkinCare.SkinAnalysisReport report, Session session, SkinCareDaily.Score score) {
        this.dialog = dialog;
        this.bitmap = bitmap;
        this.parameters = parameters;
        this.report = report;
        this.session = session;
        this.score = score;
    }

    @Override
    protected Bitmap run( Void input) throws TaskError {
        return generateImage(input);
    }

    @Override
    protected void onDone(Bitmap product) {
        onResult(product);
    }

    protected Bitmap generateImage(Void input) throws TaskError {
        // Fails with INVALID_INPUT, a different code from the -1000 no-face case below.
        if (null == bitmap) {
            throw new TaskError().setErrorCode(NetTask.ErrorCode.INVALID_INPUT.value());
        }

        EditDocument doc = new EditDocument(bitmap);
        List<FaceData> faceDatas = VenusHelper.getInstance().detectFaces(doc, UIImageOrientation.ImageRotate0);
        if (CollectionUtils.isEmpty(faceDatas)) {
            // -1000 is the value ErrorRunnable checks for to show the no-face alert instead of a
            // toast.
            throw new TaskError().setErrorCode(-1000);
        }
        int[] argb;
        int imgW = bitmap.getWidth();
        int imgH = bitmap.getHeight();
        // One ARGB int per pixel; for example, 720x960 gives 691,200 entries, and both the
        // analysis and the rendering work on this array.
        argb = new int[imgW * imgH];
        bitmap.getPixels(argb, 0, imgW, 0, 0, imgW, imgH);

        // Only the first detected face is analysed, even when several are found.
        FaceData faceData = faceDatas.get(0);
        FaceRect facePos = faceData.faceRect;
        final FaceInfo faceInfo = faceData.faceInfo;
        Rect faceRect = new Rect(facePos.getLeft(), facePos.getTop(), facePos.getRight(), facePos.getBottom());

        dialog.checkEngineReady();

        // A rejected analysis is reported with the same -1000 code as a missing face.
        if (!dialog.analyzeSkin(imgW, imgH, argb, faceRect, faceInfo)) {
            throw new TaskError().setErrorCode(-1000);
        }

        // renderImage draws into argb in place and copies the result to a new bitmap, so the
        // source bitmap stays unmodified for the long-press original view.
        Bitmap resultBmp = dialog.renderImage(imgW, imgH, parameters, argb);
        // Stores the original bitmap and faces so switchImage can re-render other layers without
        // detecting faces again.
        dialog.makeupResult = new LiveMakeupCtrl.MakeupResult(bitmap, null, null, faceDatas, report, true);
        return resultBmp;
    }

    protected synchronized void onResult(Bitmap product) {
        super.onDone(product);
        dialog.resultBitmap = product;
        // Score listeners are attached only when a rendered image exists.
        if (product != null) {
            // Bind click listener
            dialog.bindClickListeners(
                    dialog.skinHealthView,
                    dialog.scoreRows[SkinCareDaily.Score.ALL.ordinal()].getView(),
                    dialog.scoreRows[SkinCareDaily.Score.SPOT.ordinal()].getView(),
                    dialog.scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].getView(),
                    dialog.scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].getView(),
                    dialog.scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()
            );
        }
        // Posted even for a null product, so the report panel still fills and the session closes.
        postResult(product, dialog.makeupResult.report);
    }

    @Override
    protected void onError(final int result) {
        super.onError(result);
        Log.e("SkinCareDetailDialog", "Generate image fail : " + String.valueOf(result));
        Activity activity = dialog.getHostActivity();
        if (null != activity) {
            activity.runOnUiThread(new ErrorRunnable(this, result));
        }
    }

    /**
     * Used by onResult and ErrorRunnable; it moves the update to the UI thread, where the dialog's
     * views must be changed, and does nothing without a host activity.
     */
    void postResult(final Bitmap product, final SkinCare.SkinAnalysisReport report) {
        final Activity activity = dialog.getHostActivity();
        if (null != activity) {
            activity.runOnUiThread(new ResultRunnable(this, report, product));
        }
    }
}
