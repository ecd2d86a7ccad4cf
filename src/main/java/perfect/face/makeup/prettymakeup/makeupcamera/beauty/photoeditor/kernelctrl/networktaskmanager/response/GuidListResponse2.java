/*
 * Holds a message and a list of GUID strings, as a BaseResponse subtype; callers read the GUIDs as
 * a read-only list.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonKeep;

@JsonKeep
public class GuidListResponse2 extends BaseResponse {
    private final String message;
    private final List<String> guids;

    public GuidListResponse2() {
        message = "";
        guids = Collections.emptyList();
    }


    public List<String> getGuids() {
        // Guards against a null guids field by returning an empty list; otherwise it returns a
        // read-only view of the stored list.
        return guids != null ? Collections.unmodifiableList(guids) : Collections.emptyList();
    }
}
