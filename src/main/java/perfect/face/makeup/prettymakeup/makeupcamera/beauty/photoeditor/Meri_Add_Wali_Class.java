package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import android.app.Activity;
import android.content.Context;

import com.pf.common.AppContext;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdInitParams;

/**
 * Shows a full-screen ad when its screen asks for one: it loads the ad for the screen's activity
 * and hands the show to the ad controller, only while the app's ad gate is open (ads on, user not
 * ad-free).
 */
public class Meri_Add_Wali_Class
{
	/** {@link #ADD_Chalao_Counter()} shows an ad on every this many calls. */
	private static final int CALLS_PER_AD = 3;

	private final AdController controller;
	private int calls;

	public Meri_Add_Wali_Class(Context context)
	{
		Activity activity = context != null ? AppContext.getActivity(context) : null;
		// The ad gate is read once here; if it is closed now, this instance never shows an ad,
		// even if the gate opens later.
		controller = activity != null && isAdAllowed() ? AdController.getInstance(activity) : null;
		if (controller != null)
		{
			controller.requestAd(null, AdInitParams.getInterstitialParams(), activity);
		}
	}

	private static boolean isAdAllowed()
	{
		return AdController.isAdEnabled() && !AdController.isAdFree();
	}

	/** Shows the ad, if one may be shown. */
	public void ADD_Chalao()
	{
		// Checked again at show time, so a user who turns ad-free after loading sees no ad.
		if (controller != null && isAdAllowed())
		{
			controller.show();
		}
	}

	/** Counts the call and shows the ad on every {@link #CALLS_PER_AD}th one. */
	public void ADD_Chalao_Counter()
	{
		calls++;
		// Calls 3, 6, 9, and so on show an ad; the first two calls never do.
		if (calls % CALLS_PER_AD == 0)
		{
			ADD_Chalao();
		}
	}
}
