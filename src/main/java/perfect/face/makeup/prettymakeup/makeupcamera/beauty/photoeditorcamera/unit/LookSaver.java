package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit;

import android.graphics.Bitmap;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.AppContext;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

/**
 * Saves the makeup of a capture as the user's own look: the photo becomes the look's thumbnail
 * (a file in the app's looks folder), the look is registered with the data center under a new
 * GUID and the makeup data is marked with that look.
 */
public final class LookSaver {

    private static final String FOLDER = "user_looks";

    private LookSaver() {
    }

    /**
     * Saves the look in the background; the future gives the new look's GUID.
     *
     * @param fromLiveCamera a look saved from the live camera is offered in the live camera only
     */
    public static ListenableFuture<String> save(final DataEditCenter task, final Bitmap thumbnail, final String name, final boolean fromLiveCamera) {
        // Runs on the background scheduler. A failure, such as a folder that cannot be made,
        // completes the future exceptionally.
        final ListenableFutureTask<String> future = ListenableFutureTask.create(() -> {
            // A random UUID names both the look and its thumbnail file, so two saves do not share
            // a file.
            final String guid = UUID.randomUUID().toString();
            final File folder = new File(AppContext.get().getFilesDir(), FOLDER);
            // The folder is created on first use. An existing folder is fine; a failed mkdirs
            // aborts the save.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IllegalStateException("cannot make " + folder);
            }
            final File file = new File(folder, guid + ".jpg");
            // try-with-resources closes the file even when compress throws; JPEG quality is 90 of
            // 100.
            try (OutputStream out = new FileOutputStream(file)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            final YMKPrimitiveData.Look look = new YMKPrimitiveData.Look(guid, name, YMKPrimitiveData.SourceType.CUSTOM, file.getPath());
            // Registered only after the thumbnail write, so the look's path refers to a file
            // already written.
            PanelDataCenter.registerLook(look, PanelDataCenter.LookType.USERMADE,
                    fromLiveCamera ? PanelDataCenter.SupportMode.LIVE : PanelDataCenter.SupportMode.ALL);
            // The makeup data is tagged last, only after registration returned.
            task.setLookGuid(guid);
            return guid;
        });
        // Only scheduled here: the future is returned at once and completes later.
        AppContextHolder.BACKGROUND_SCHEDULER.scheduleDirect(future);
        return future;
    }
}
