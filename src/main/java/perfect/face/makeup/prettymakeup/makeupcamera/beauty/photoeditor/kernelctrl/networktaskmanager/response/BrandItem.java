package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonKeep;

/**
 * The server's skincare configuration of one brand, cached per brand id as its JSON text.
 */
@JsonKeep
public class BrandItem extends BaseResponse {
}
