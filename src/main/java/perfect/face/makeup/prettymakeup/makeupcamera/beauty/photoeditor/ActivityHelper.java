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
		Intent intent = new Intent(context, LauncherActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
		activity.startActivity(new Intent(activity.getApplicationContext(), SplashActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		activity.finish();
	}

	/** Opens the camera; the extras (may be null) tell it what to try on and where to go back. */
	public static void launchCamera(Context context, Intent extras)
	{
		Intent intent = new Intent(context, CameraActivity.class);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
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
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		activity.startActivity(intent);
	}

	/** Whether the activity was told which screen class to go back to. */
	public static boolean hasBackTarget(Activity activity)
	{
		Intent intent = activity.getIntent();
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
}
