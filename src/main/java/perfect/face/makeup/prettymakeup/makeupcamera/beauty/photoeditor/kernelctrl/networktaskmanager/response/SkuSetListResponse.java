package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonKeep;

@JsonKeep
public final class SkuSetListResponse extends BaseResponse {
    
    @JsonKeep
    public static final class SkuSet2 {
        /**
         * The JSON key is "guid", not the field name.
         */
        @SerializedName("guid")
        public final String skuSetId;
        public final String type;
        public final Long lastModified;

        /** Used by Gson */
        @SuppressWarnings("unused")
        SkuSet2() {
            skuSetId = "";
            type = "";
            lastModified = 0L;
        }
    }
    
    /**
     * Gson replaces this; if "result" is JSON null, getSkuSets will throw.
     */
    private final List<SkuSet2> result = Collections.emptyList();
    
    public List<SkuSet2> getSkuSets() {
        return Collections.unmodifiableList(result);
    }
}
