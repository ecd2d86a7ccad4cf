/*
 * Shows a default-styled toast with the cloud album storage-full text when constructed, but only
 * if backup is enabled and the service reports full storage; otherwise constructing it has no
 * effect.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.pf.common.AppContext;
import com.pf.common.utility.ToastUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class CloudAlbumFullNotifier {

    public CloudAlbumFullNotifier() {
        if (CloudAlbumService.isBackupEnabled() && CloudAlbumService.isStorageFull()) {
            new ToastUtils.ToastBuilder()
                    .withDefaults()
                    .setText(AppContext.get().getResources().getText(R.string.cloud_album_back_up_storage_full))
                    .show();
        }
    }
}
