/*
 * Holds a list of ad units, each carrying an ID string and an on flag, as a BaseResponse subtype;
 * getAdUnits hands out that list itself rather than a copy or a view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonKeep;

@JsonKeep
public class AdUnitResponse extends BaseResponse {
    /**
     * Starts as an empty list, so before any other value is placed here getAdUnits returns an
     * empty list, not null.
     */
    private final List<AdUnit> result = Collections.emptyList();

    public List<AdUnit> getAdUnits() {
        return result;
    }


    @JsonKeep
    public static final class AdUnit {
        private final String adUnitID;
        private final boolean on;

        /**
         * An ad unit with no other values set has an empty ID and is off.
         */
        public AdUnit() {
            adUnitID = "";
            on = false;
        }

        public boolean isOn() {
            return on;
        }
    }

}
