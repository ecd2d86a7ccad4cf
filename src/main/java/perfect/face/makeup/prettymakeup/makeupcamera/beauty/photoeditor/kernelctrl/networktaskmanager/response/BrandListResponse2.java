/*
 * Holds a list of brands, each with an ID, a name, a list of strings, a description and two flags,
 * as a BaseResponse subtype. Callers get the brands through a read-only view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonKeep;

@JsonKeep
public final class BrandListResponse2 extends BaseResponse {
    private final List<Brand> result = Collections.emptyList();

    public List<Brand> getBrands() {
        // The view blocks callers from adding or removing brands, but changes made to the list
        // behind it still show through.
        return Collections.unmodifiableList(result);
    }

    @JsonKeep
    public static class Brand {
        /**
         * A brand with no other values set has empty strings, an empty list and both flags false.
         */
        public Brand() {
            brandId = "";
            brandName = "";
            seevice = Collections.emptyList();
            description = "";
            testbed = false;
            production = false;
        }

        public final String brandId;
        public final String brandName;
        public final List<String> seevice;
        public final String description;
        public final boolean testbed;
        public final boolean production;
    }
}
