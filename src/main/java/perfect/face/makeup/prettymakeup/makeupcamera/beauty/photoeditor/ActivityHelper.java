package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.SkinCareActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.SkinCareDailyActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.IAPWebViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LibraryPickerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.WebViewerExActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.VideoConsultationUserActivity;

/**
 * Opens the app's screens: home (the launcher), the camera, the screen a caller asked to come
 * back to, and outside pages.
 */
public final class ActivityHelper
{
	private static final String TAG = "ActivityHelper";

	private ActivityHelper()
	{
	}

	/** The intent of the home screen, on top of a cleared stack. */
	public static Intent createHomeIntent(Context context)
	{
		// CLEAR_TOP with SINGLE_TOP reuses a launcher already in the task and closes the screens
		// above it, instead of stacking a second home screen.
		Intent intent = new Intent(context, LauncherActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Starting an activity from a context that is not an activity needs NEW_TASK, or the
		// platform throws.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/** Goes to the home screen. */
	public static void openLauncher(Context context)
	{
		context.startActivity(createHomeIntent(context));
	}

	/**
	 * Starts the app again from the splash screen on a new task, so that its start work reads the
	 * changed settings.
	 */
	public static void relaunch(Activity activity)
	{
		// The application context with NEW_TASK and CLEAR_TASK empties the current task, so no old
		// screen survives; finish() then ends the caller as well.
		activity.startActivity(new Intent(activity.getApplicationContext(), SplashActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		activity.finish();
	}

	/** Whether the activity was opened inside a consultation (the consultation mode is on). */
	public static boolean isFromConsultation(Activity activity)
	{
		// A null activity counts as not from a consultation.
		return activity != null && perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl.isFromConsultation(activity.getIntent());
	}

	/**
	 * Calls the beauty advisor: opens the call screen for a meeting of the customer with the
	 * advisor; the call screen goes back to the back-target intent (may be null) when it ends.
	 *
	 * @param fee the call's fee; empty or "0" makes a free call
	 * @param previousPage the page the call was started from (logged with the call)
	 */
	public static void startCall(Activity activity, String baId, String baName, String customerId, String avatarUrl,
			String online, String fee, String previousPage, Intent backTarget)
	{
		// Only null, "" and exactly "0" make the call free; "0.0" or "00" counts as paid. A
		// customer id that does not parse becomes 0.
		final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo meeting =
				new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo.Builder()
						.setPeerId(baId)
						.setDisplayName(baName)
						.setUserId(parseId(customerId))
						.setFree(TextUtils.isEmpty(fee) || "0".equals(fee))
						.setHost(false)
						.build();
		Log.d("ActivityHelper", "startCall ba=" + baId + " online=" + online + " avatar=" + avatarUrl + " from=" + previousPage);
		perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility.prepare();
		final Intent intent = new Intent(activity,
				perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.VideoConsultationActivity.class)
				.putExtra("MEETING_INFO", meeting);
		if (backTarget != null)
		{
			// The key comes from a string resource and must match the one handleBackTarget reads.
			intent.putExtra(activity.getString(R.string.BACK_TARGET_INTENT), backTarget);
		}
		activity.startActivity(intent);
	}

	/**
	 * Null, empty, non-numeric or out-of-range text gives 0, since Long.parseLong throws
	 * NumberFormatException for all of these.
	 */
	private static long parseId(String id)
	{
		try
		{
			return Long.parseLong(id);
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
	}

	/** Opens the camera; the extras (may be null) tell it what to try on and where to go back. */
	public static void launchCamera(Context context, Intent extras)
	{
		Intent intent = new Intent(context, CameraActivity.class);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		// The same NEW_TASK rule as in createHomeIntent.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The camera was just opened from the screen of the context: it comes up at once, without the
	 * screen's transition animation.
	 */
	public static void onCameraLaunched(Context context)
	{
		// Only an activity can override its transition; for other contexts this does nothing. It
		// must run right after startActivity to affect that start.
		if (context instanceof Activity)
		{
			((Activity) context).overridePendingTransition(0, 0);
		}
	}

	/** Opens the skin care camera. */
	public static void startSkinCare(Activity activity)
	{
		activity.startActivity(new Intent(activity, SkinCareActivity.class));
	}

	/**
	 * Opens the skin diary.
	 *
	 * @param backTarget     the screen that the diary goes back to
	 * @param createNew      false: an open diary is brought back (and given the new extras) instead
	 * @param score          the score shown first
	 * @param backCamera     whether the camera that the diary goes back to faces back
	 * @param brandCenterKey the brand whose products the diary shows (may be empty)
	 * @param initAcne       whether the diary starts on acne
	 */
	public static void openSkinCareDiary(Activity activity, Class<?> backTarget, boolean createNew, SkinCareDaily.Score score,
			boolean backCamera, String brandCenterKey, boolean initAcne)
	{
		// The caller's intent may be null; the back-to-makeup-camera flag is copied from it and
		// defaults to false.
		Intent caller = activity.getIntent();
		Intent intent = new Intent(activity, SkinCareDailyActivity.class)
				.putExtra(activity.getString(R.string.BACK_TARGET_CLASS), backTarget)
				.putExtra("SELECTED_SCORE", score.ordinal())
				.putExtra("CAMERA_FACING_BACK", backCamera)
				.putExtra("BRAND_CENTER_KEY", brandCenterKey)
				.putExtra("DIARY_INIT_ACNE", initAcne)
				.putExtra("SKINCAM_BACK_TO_MAKEUPCAM", caller != null && caller.getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false));
		if (!createNew)
		{
			// An open diary in the task comes to the top, with the screens above it closed, and
			// gets the new extras through onNewIntent.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		activity.startActivity(intent);
	}

	/** Whether the activity was told which screen class to go back to. */
	public static boolean hasBackTarget(Activity activity)
	{
		Intent intent = activity.getIntent();
		// This checks the class extra; handleBackTarget reads the intent extra, which is a
		// different key.
		return intent != null && intent.hasExtra(activity.getString(R.string.BACK_TARGET_CLASS));
	}

	/**
	 * Goes back to the intent the activity was given to come back to, and finishes it.
	 *
	 * @return false when it was given none (nothing is done then)
	 */
	public static boolean handleBackTarget(Activity activity)
	{
		Intent intent = activity.getIntent();
		Intent back = intent != null ? (Intent) intent.getParcelableExtra(activity.getString(R.string.BACK_TARGET_INTENT)) : null;
		// Either a missing intent or a missing extra means there is nothing to go back to.
		if (back == null)
		{
			return false;
		}
		activity.startActivity(back);
		activity.finish();
		return true;
	}

	/** Opens a web page in the browser. */
	public static void openUrl(Context context, String url)
	{
		// A null or empty url does nothing.
		if (TextUtils.isEmpty(url))
		{
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
		} catch (ActivityNotFoundException e)
		{
			Log.e(TAG, "no browser for " + url, e);
		}
	}

	/** Opens a web page in the browser; finishActivity: the calling activity is finished then. */
	public static void openUrl(Context context, String url, boolean finishActivity)
	{
		openUrl(context, url);
		// The activity is finished even when no browser opened, because openUrl swallows that
		// failure.
		if (finishActivity && context instanceof Activity)
		{
			((Activity) context).finish();
		}
	}

	/**
	 * The intent of the photo picker; the extras (may be null) go with it, the state tells the
	 * editor opened from it what it works in.
	 */
	public static Intent createLibraryPickerIntent(Context context, Intent extras, LibraryPickerActivity.State state)
	{
		Intent intent = new Intent(context, LibraryPickerActivity.class);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		// Put after the extras, so it overrides any state the extras carry.
		intent.putExtra(LibraryPickerActivity.EXTRA_STATE, state);
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/**
	 * The intent of the web store showing the page (the store page of the source when empty);
	 * the source (may be null) tells the store where the user came from.
	 */
	public static Intent createWebStoreIntent(Context context, String url, String source)
	{
		// Both extras are put even when null.
		Intent intent = new Intent(context, IAPWebViewActivity.class)
				.putExtra("RedirectUrl", url)
				.putExtra(IAPWebViewActivity.EXTRA_SOURCE, source);
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/** The intent of the web store showing the page. */
	public static Intent createWebStoreIntent(Context context, String url)
	{
		return createWebStoreIntent(context, url, null);
	}

	/** Opens the web store at the page, telling it the source the user came from (may be null). */
	public static void openWebStore(Context context, String url, String source)
	{
		context.startActivity(createWebStoreIntent(context, url, source));
	}

	/** Opens the web store at the page. */
	public static void openWebStore(Context context, String url)
	{
		openWebStore(context, url, null);
	}

	/** Opens the app's page in the store. */
	public static void openStore(Context context)
	{
		openUrl(context, "market://details?id=" + context.getPackageName());
	}

	/**
	 * Opens the page in the app's web viewer. title: the top bar's title; source: where the user
	 * came from (may be empty); hideTopBar: the page shows without the top bar; pageId: the id of
	 * the page (may be empty); extras: more extras for the viewer (may be null); pullToRefresh:
	 * the page reloads when pulled down; cmsId: the id of the page's content (0 when none).
	 */
	public static void openWebView(Activity activity, String url, String title, String source, boolean hideTopBar,
			String pageId, Intent extras, boolean pullToRefresh, long cmsId)
	{
		// A null activity or empty url does nothing.
		if (activity == null || TextUtils.isEmpty(url))
		{
			return;
		}
		Intent intent = new Intent(activity, WebViewerExActivity.class);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		// These are put after the extras, so they override the same keys. Source, page id and cms
		// id are only put when set, so otherwise the values from the extras stay.
		intent.putExtra("RedirectUrl", url)
				.putExtra("Title", title)
				.putExtra("HideTopBar", hideTopBar)
				.putExtra("PULL_TO_REFRESH", pullToRefresh);
		if (!TextUtils.isEmpty(source))
		{
			intent.putExtra(IAPWebViewActivity.EXTRA_SOURCE, source);
		}
		if (!TextUtils.isEmpty(pageId))
		{
			intent.putExtra("PageId", pageId);
		}
		if (cmsId != 0L)
		{
			intent.putExtra("CmsId", cmsId);
		}
		activity.startActivity(intent);
	}

	/**
	 * Opens the list of the brands whose advisers take calls; finishActivity: the calling activity
	 * is finished then.
	 */
	public static void openBrandList(Activity activity, boolean finishActivity)
	{
		if (activity == null)
		{
			return;
		}
		// A brand list already in the task comes to the top, and the screens above it are closed.
		activity.startActivity(new Intent(activity, VideoConsultationUserActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (finishActivity)
		{
			activity.finish();
		}
	}
}
