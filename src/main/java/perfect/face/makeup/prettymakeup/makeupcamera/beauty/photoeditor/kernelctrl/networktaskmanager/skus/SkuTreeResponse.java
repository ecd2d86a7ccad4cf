package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonKeep;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;

@JsonKeep
public class SkuTreeResponse extends BaseResponse {
    /**
     * Defaults to an empty list so callers get no null when the response JSON has no "skus" field,
     * provided Gson keeps the initializer value.
     */
    private final List<SkuTreeEntry> skus = Collections.emptyList();
    private final String message;

    // Assigned in the constructor so the value is not inlined as a constant and Gson can overwrite it.
    SkuTreeResponse() {
        message = "";
    }

    public List<SkuTreeEntry> getSkus() {
        return skus;
    }

    @JsonKeep
    public static final class SkuTreeEntry {
        @SerializedName("skuGUID")
        private final String skuGuid;
        private final long lastModified;

        // Assigned in the constructor so the values are not inlined as constants and Gson can overwrite them.
        SkuTreeEntry() {
            skuGuid = "";
            // A value of -1 marks an entry whose JSON carried no lastModified field.
            lastModified = -1L;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public long getLastModified() {
            return lastModified;
        }
    };
}
