package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonKeep;

/**
 * The number of photos ("count") the user keeps in the cloud album; read with Gson.
 */
@JsonKeep
public class AlbumCountResponse extends BaseResponse {
    /**
     * Filled by Gson; it stays 0 when the body has no "count".
     */
    private int count;

    public int getCount() {
        return count;
    }
}
