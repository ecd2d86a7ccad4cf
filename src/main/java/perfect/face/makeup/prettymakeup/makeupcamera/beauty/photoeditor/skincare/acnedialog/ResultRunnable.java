/*
 * Publishes a finished analysis on the UI thread: it fills the score panel from the report, shows
 * the rendered bitmap (null keeps the current picture) and then closes the session opened before
 * the image load.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.graphics.Bitmap;

import com.pf.makeupcam.camera.SkinCare;

class ResultRunnable implements Runnable {
    final SkinAnalysisTask task;
    final SkinCare.SkinAnalysisReport report;
    final Bitmap bitmap;

    ResultRunnable(SkinAnalysisTask task, SkinCare.SkinAnalysisReport report, Bitmap bitmap) {
        this.task = task;
        this.report = report;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        task.dialog.showReport(report, task.score);
        task.dialog.showImage(bitmap);
        task.session.close();
    }
}
