/*
 * Model classes for an ads reply: a status and a result list in which each entry pairs an ad unit
 * id with its ad sources and each source's showInTimes and showMaxTimesPerDay values.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class GetAdsResponse extends BaseResponse2 {

    public static class Ads extends Model {

        public String status;
        public ArrayList<Result> result;

        public static class Result extends Model {

            public AdUnit adUnit;
            public ArrayList<AdUnitItem> adUnitItems;

            public static class AdUnit extends Model {
                public String adUnitID;
            }

            public static class AdUnitItem extends Model {
                public String adSourceId;
                public String adSource;
                public int showInTimes;
                public int showMaxTimesPerDay;
            }
        }
    }
}
