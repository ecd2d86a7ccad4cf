/*
 * Holds filter GUID lists and a list of hidden SKUs as a BaseResponse subtype, split across two
 * nested holders; the getters read straight from them.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonKeep;

@JsonKeep
public class StoreSettingResponse extends BaseResponse {
    /**
     * Both holders start with empty lists, so every getter returns an empty list rather than null
     * unless other values are placed there.
     */
    private final FilterSettings result = new FilterSettings();
    private final StoreSetting storeSetting = new StoreSetting();

    public List<String> getFilterGuids() {
        return result.filterGuids;
    }

    public List<String> getFilterHighResolutionGuids() {
        return result.filterHighResolutionGuids;
    }

    /**
     * Comes from storeSetting, not from result.
     */
    public List<HiddenSku> getHideSkus() {
        return storeSetting.hideSkus;
    }

    @JsonKeep
    private static final class FilterSettings {
        private final List<String> filterGuids = Collections.emptyList();
        private final List<String> filterHighResolutionGuids = Collections.emptyList();
    }

    @JsonKeep
    private static final class StoreSetting {
        private final List<HiddenSku> hideSkus = Collections.emptyList();
    }

    @JsonKeep
    public static final class HiddenSku {
        /**
         * A hidden SKU with no other values set has an empty GUID and no items.
         */
        private HiddenSku() {
            skuGUID = "";
            items = Collections.emptyList();
        }

        public final String skuGUID;
        public final List<String> items;
    }
}
