/*
 * Opens the face switcher dialog for the image in the activity's PanZoomViewer. The dialog is
 * created and returned at once, but it is filled and shown later on the main thread, after the
 * viewer's ready future succeeds. When the given bitmap is unusable, the current image is read
 * from ViewEngine instead.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.graphics.Bitmap;

import com.pf.common.callback.CallbackAdapter;
import com.pf.common.callback.CallbackBinder;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.PanZoomViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.FaceSwitcherDialog;

public final class FaceSwitcherUtils
{
    public static FaceSwitcherDialog openSwitcher(final Activity activity, final Bitmap bitmap, final FaceSwitcherDialog.Listener listener)
    {

        final PanZoomViewer panZoomViewer = ((PanZoomViewer) activity.findViewById(R.id.panZoomViewer));
        // Returns null without creating a dialog when the layout has no viewer or the viewer has
        // no image yet, so callers must check for null.
        if (panZoomViewer == null || panZoomViewer.getCurrentImage() == null) {
            return null;
        }

        final FaceSwitcherDialog dialog = new FaceSwitcherDialog(activity);

        CallbackBinder.addCallback(panZoomViewer.getReadyFuture(), PermissionChecker.wrap(PermissionChecker.forActivity(activity), new CallbackAdapter<Boolean>()
        {
            @Override
            public void onSuccess(Boolean result)
            {
                // A null or recycled bitmap cannot be drawn, so the current image's document is
                // loaded from ViewEngine at scale 1.0.
                if (bitmap == null || bitmap.isRecycled()) {
                    long id = StatusManager.getCurrent().getImageId();
                    EditDocument doc = ViewEngine.getInstance().getDocument(id, 1.0, null);
                    // Here the failure is logged and a null-image event is dispatched; the dialog
                    // already returned to the caller is then never shown.
                    if (doc == null || doc.getImageBuffer() == null) {
                        Throwable e = new Throwable("get ViewEngine Buffer null");
                        Log.logException("FaceSwitcherUtils", "openSwitcher", e);
                        StatusManager.getCurrent().dispatchNullImagePath();
                        return;
                    }

                    dialog.setBitmap(doc.getBitmap());
                    doc.release();
                } else {
                    dialog.setBitmap(bitmap);
                }

                dialog.setListener(listener);
                dialog.show();
            }
        }), CallingThread.MAIN);

        return dialog;
    }
}
