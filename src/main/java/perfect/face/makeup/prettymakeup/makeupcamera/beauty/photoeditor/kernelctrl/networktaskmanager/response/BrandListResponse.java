/*
 * Gson model for a brand list reply: each Brand has a name, a luxury flag and an enabled flag, and
 * getBrands exposes the list read-only.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonKeep;

@JsonKeep
public class BrandListResponse extends BaseResponse {

    @JsonKeep
    public static final class Brand {

        private final String brand;
        private final boolean luxury;
        private final boolean enabled;

        /**
         *  Used by Gson
         */
        Brand() {
            this.brand = "";
            this.luxury = false;
            // A brand whose entry omits the enabled field stays enabled, because Gson keeps this
            // constructor's value for absent keys.
            this.enabled = true;
        }

        public String getBrand() {
            return brand;
        }

        public boolean isLuxury() {
            return this.luxury;
        }

        /** The vendor's name (its brand). */
        public String getName() {
            return getBrand();
        }

        /** False only when the server marks the vendor as switched off. */
        public boolean isEnabled() {
            return enabled;
        }
    }

    // List of all vendors
    private final List<Brand> vendors = Collections.emptyList();

    public List<Brand> getBrands() {
        // Gson sets the list to null when the reply holds a JSON null, so that case falls back to
        // an empty list.
        return vendors != null ? Collections.unmodifiableList(vendors) : Collections.<Brand>emptyList();
    }
}
