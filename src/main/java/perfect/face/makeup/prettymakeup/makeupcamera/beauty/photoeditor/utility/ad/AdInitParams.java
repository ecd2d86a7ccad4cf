package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad;

import com.pfAD.BaseAdParams;
import com.pfAD.PFADInitParam;

public class AdInitParams extends BaseAdParams
{
    /**
     * Each getter builds a fresh PFADInitParam, so callers can change theirs without touching
     * another's.
     */
    public static PFADInitParam getBannerParams()
    {
        return PFADInitParam.create();
    }

    public interface AdRequest2
    {
    }


    public static class AdSettings
    {
        /**
         * A single mutable instance shared by all callers of AdController.getConfig.
         */
        public static AdSettings DEFAULT = new AdSettings();

        public int width;
        public int height;
        public String iconUrl;
        public String title;
        public String body;
        public String callToAction;
        public String adUnitId;
        /** The kind of ad of the placement, as its configuration names it by number. */
        public int adType;
        /**
         * Defaults to 20 seconds for every settings object.
         */
        public int cacheSeconds = 20;
    }

    public static PFADInitParam getInterstitialParams()
    {
        return PFADInitParam.create();
    }

    public static PFADInitParam getNativeParams()
    {
        return PFADInitParam.create();
    }

    public static PFADInitParam getRewardParams()
    {
        return PFADInitParam.create();
    }

    public static PFADInitParam getInitParams()
    {
        return PFADInitParam.create();
    }
}
