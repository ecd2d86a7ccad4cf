package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad;

import com.pfAD.BaseAdParams;
import com.pfAD.PFADInitParam;

public class AdInitParams extends BaseAdParams
{
    private static final AdInitParams INSTANCE = new AdInitParams();

    /** The ad unit of the ad shown when the user leaves the app from the home screen. */
    public final String leaveAdUnitId = "ymk_android_leave_ad";

    /** The app's ad units. */
    public static AdInitParams getInstance()
    {
        return INSTANCE;
    }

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
        /** The number of launches before the ad first shows (0: the caller's default). */
        public int showAfterLaunchCount;
        /** The most times the ad shows (0: the caller's default). */
        public int maxShowCount;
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

    /** The parameters of the ad of the leave dialog. */
    public static PFADInitParam forLeaveDialog()
    {
        return PFADInitParam.create();
    }

    public static PFADInitParam getInitParams()
    {
        return PFADInitParam.create();
    }
}
