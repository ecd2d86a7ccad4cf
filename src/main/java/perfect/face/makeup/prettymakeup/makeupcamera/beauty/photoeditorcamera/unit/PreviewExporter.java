package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit;

import android.graphics.Bitmap;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;

/**
 * Saves the photo of the camera's preview page: the photo with the makeup, or the original one
 * when the makeup is off or missing.
 */
public final class PreviewExporter {
    private PreviewExporter() {
    }

    public static ListenableFuture<Exporter.ExportResult> export(DataEditCenter dataEditCenter, Bitmap originalBitmap, Bitmap effectBitmap) {
        // The makeup photo is used only when it exists and makeup mode is on. Without a
        // DataEditCenter, the effect photo wins whenever there is one.
        final boolean withMakeup = effectBitmap != null && (dataEditCenter == null || dataEditCenter.isMakeupModeEnabled());
        final Bitmap picture = withMakeup ? effectBitmap : originalBitmap;
        if (picture == null) {
            // With neither photo, the future fails instead of the method throwing.
            return Futures.immediateFailedFuture(new IllegalStateException("no photo to export"));
        }
        return Exporter.export(picture, Exporter.ExportOptions.DEFAULT);
    }
}
