package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonKeep;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper;

/**
 * The makeup collections of the asked guids, each with its payload (what the collection holds and
 * where to download it); read with Gson.
 */
@JsonKeep
public class MakeupCollectionResponse extends BaseResponse {
    /**
     * Gson leaves this null when the body has no "items".
     */
    private List<Item> items;

    public List<Item> getItems() {
        // Never null, so callers can iterate without a check.
        return items != null ? items : Collections.<Item>emptyList();
    }

    @JsonKeep
    public static class Item {
        public String guid;
        /**
         * Null when the item has no payload in the body.
         */
        public IAPWebStoreHelper.Payload payload;
    }
}
