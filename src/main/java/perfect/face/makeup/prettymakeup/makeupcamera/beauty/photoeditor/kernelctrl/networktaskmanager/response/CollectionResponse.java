package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonKeep;

import java.util.Collections;
import java.util.List;

/**
 * The makeup collections the server offers (e.g. its top ones), by guid; read with Gson.
 */
@JsonKeep
public class CollectionResponse extends BaseResponse {
    /**
     * Filled by Gson; it is null when the body has no "items", which getItems hides.
     */
    private List<Item> items;

    /** The items; empty when the response holds none. */
    public List<Item> getItems() {
        return items != null ? items : Collections.<Item>emptyList();
    }

    @JsonKeep
    public static class Item {
        public String guid;
    }
}
