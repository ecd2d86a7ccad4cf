/*
 * Static queries answer whether ads, placements, test mode and ad-free status apply, and instances
 * carry the ad lifecycle calls: init, attach, load, show, hide, pause, resume and destroy. Every
 * flag query returns false, getConfig returns the shared default settings, and each instance
 * method has an empty body or returns null, so no ad loads or shows through this class.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pfAD.AdData;
import com.pfAD.PFADInitParam;

public class AdController
{
    public static AdController getInstance(Activity activity)
    {
        // Returns null, so a caller must not dereference the result; AdHelper builds its
        // controller with new instead.
        return null;
    }

    public static boolean isAdFree()
    {
        return false;
    }

    public static boolean isAdEnabled()
    {
        return false;
    }

    /** Whether the ad unit may show; false while ads are off. */
    public static boolean isAdEnabled(String adUnitId)
    {
        // Short-circuits: isPlacementEnabled is not consulted while isAdEnabled() is false.
        return isAdEnabled() && isPlacementEnabled(adUnitId);
    }

    /** Whether the home screen's banner ad may show. */
    public static boolean isBannerAdEnabled()
    {
        return isPlacementEnabled("ymk_android_launcher_banner_ad2");
    }

    public static boolean isPlacementEnabled(String placementName)
    {
        return false;
    }

    public enum AnimationType
    {
        SCALE,
        FADE_IN,
        NONE
    }

    public static AdInitParams.AdSettings getConfig(String placementName)
    {
        // Every placement name gets the same static DEFAULT object (cacheSeconds 20, other fields
        // zero or null), so writing to its fields changes them for all callers.
        return AdInitParams.AdSettings.DEFAULT;
    }

    public static boolean isTestMode()
    {
        return false;
    }

    /**
     * The runnable is neither run nor stored.
     */
    public static void postTask(Runnable r)
    {
    }

    public void preload(){}

    public void initAd(Activity activity, AdInitParams.AdRequest2 request, PFADInitParam params, boolean attach){}

    public void attachAd(ViewGroup adContainer, int lifePeriod){}

    public void attachAdToView(ViewGroup adContainer, View parentView, int lifePeriod){}

    public void playAnimation(AnimationType animationType){}

    public void requestAd(AdInitParams.AdRequest2 request, PFADInitParam params,
                                    Activity activity){}

    public void setAdListener(AdListener2 adListener){}

    public void setVisible(boolean visible){}

    public void show(){}

    public void destroy(Activity activity){}

    public void destroy(){}

    /** Loads an ad for the activity, telling the listener; attach: the ad goes into its view once loaded. */
    public void load(Activity activity, AdListener2 adListener, PFADInitParam params, boolean attach){}

    /** Lets go of the ad's hold on the activity. */
    public void release(Activity activity){}

    public void removeAdListener(AdListener2 adListener){}

    public void refresh(){}

    public AdData getAdView(){return null;}

    public void hide(){}

    public View getContentView(){return null;}

    public void pause(){}

    public void resume(){}
}
