package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.DeepLinkActivity;

/**
 * Routes a screen that is left to the deep link it was given to open next (instead of home): the
 * link travels in the screen's intent, and is opened through the deep link screen.
 */
public final class DeepLinkRouter
{
	/** The extra of a screen's intent that holds the deep link (a Uri) to open when it is left. */
	public static final String EXTRA_PENDING_DEEP_LINK = "DeepLinkRouter.PENDING_DEEP_LINK";

	private DeepLinkRouter()
	{
	}

	/** Gives the screen's intent the deep link to open when the screen is left. */
	public static Intent withPendingDeepLink(Intent intent, Uri deepLink)
	{
		// putExtra returns the same intent, so the given intent is changed in place.
		return intent.putExtra(EXTRA_PENDING_DEEP_LINK, deepLink);
	}

	/** Whether the activity was given a deep link to open when it is left. */
	public static boolean hasPendingDeepLink(Activity activity)
	{
		return getPendingDeepLink(activity) != null;
	}

	/** The intent that opens the activity's pending deep link (see {@link #hasPendingDeepLink}). */
	public static Intent buildIntent(Activity activity)
	{
		// The data is null when the activity has no pending link; check hasPendingDeepLink first.
		return new Intent(activity.getApplicationContext(), DeepLinkActivity.class)
				.setAction(Intent.ACTION_VIEW)
				.setData(getPendingDeepLink(activity));
	}

	private static Uri getPendingDeepLink(Activity activity)
	{
		final Intent intent = activity == null ? null : activity.getIntent();
		// A null activity or intent gives null.
		return intent == null ? null : (Uri) intent.getParcelableExtra(EXTRA_PENDING_DEEP_LINK);
	}
}
