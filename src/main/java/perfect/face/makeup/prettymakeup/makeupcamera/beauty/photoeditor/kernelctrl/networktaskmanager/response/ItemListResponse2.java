/*
 * Holds a list of AdUnitBundle objects as a BaseResponse subtype; getResult and getBundles return
 * the same list, which starts out empty.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonKeep;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads.AdUnitBundle;

@JsonKeep
public class ItemListResponse2 extends BaseResponse {
    private final List<AdUnitBundle> result = Collections.emptyList();

    public List<AdUnitBundle> getResult() {
        return result;
    }

    /** The ad unit bundles of the response; {@link #getResult()}. */
    public List<AdUnitBundle> getBundles() {
        return getResult();
    }
}
