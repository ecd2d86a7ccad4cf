package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FileLogger;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdInitializer;

/**
 * The start screen: brings up what the app needs once per process, marks the app ready and opens
 * the launcher, or the screen it was asked to come back to.
 * <p>
 * A plain activity, not a BaseFragmentActivity: in consultation mode every BaseFragmentActivity
 * sends the user here, which must not happen to this screen itself.
 */
public class SplashActivity extends Activity
{
	private static final String TAG = "SplashActivity";
	/** Marks a start that opens the intent kept by setBackIntent once the app is up, instead of the launcher. */
	private static final String EXTRA_BACK_INTENT = "LEAVE_SPECIAL_MODE_BACK_INTENT";
	/** Set when a screen was left because consultation (special) mode is on. */
	private static final String EXTRA_LEAVE_SPECIAL_MODE = "LEAVE_SPECIAL_MODE";

	/** The splash screen has begun in this process. */
	private static volatile boolean sStarted;
	/** The app's one-time start work is done. */
	private static volatile boolean sAppReady;
	/** The splash screen has handed over to the next screen. */
	private static volatile boolean sSplashDone;
	/** The intent a screen of this process last asked the splash screen to come back to. */
	private static volatile Intent sBackIntent;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final SplashHelper splashHelper = new SplashHelper(this, handler);
	private Disposable leaving = Disposables.disposed();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before any work, so it stays true even when this start later ends in finish.
		sStarted = true;
		setContentView(R.layout.splash);
		// init runs the start work and refreshes the consultation flag, so the check below sees
		// the current mode.
		splashHelper.init(savedInstanceState);
		// Special mode is left only when the caller asked for it and the mode is still on after
		// the refresh.
		if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_LEAVE_SPECIAL_MODE, false) && SkuDownloader.isConsultationFlag())
		{
			leaveSpecialMode();
		} else
		{
			openNextScreen();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Starts as an already disposed handle, so this needs no null check. Config clearing
		// already running on io still finishes, but its callbacks are dropped.
		leaving.dispose();
		// Also cancels a progress that was posted but not shown yet.
		splashHelper.hideProgress();
		super.onDestroy();
	}

	/**
	 * Turns consultation and colour picker mode off (their content is removed, which takes a
	 * while), then goes on.
	 */
	private void leaveSpecialMode()
	{
		// Posted, so the dialog appears only after onCreate returns.
		splashHelper.showProgress();
		leaving = Completable.fromAction(new Action()
		{
			@Override
			public void run()
			{
				SkuDownloader.SkuListDownloader.clearConfig();
				SkuDownloader.ColorPickerSkuDownloader.clearConfig();
				// Read again after the content is removed, so the mode counts as off for the next
				// screen.
				SkuDownloader.updateConsultationFlag();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action()
		{
			@Override
			public void run()
			{
				splashHelper.hideProgress();
				openNextScreen();
			}
		}, new Consumer<Throwable>()
		{
			@Override
			public void accept(Throwable e)
			{
				// Going on would come back here (the screens send the user here while the mode is
				// on), so the start ends.
				Log.e(TAG, "could not leave special mode", e);
				splashHelper.hideProgress();
				finish();
			}
		});
	}

	private void openNextScreen()
	{
		Intent intent = getIntent();
		// A kept back intent is used only when this start carries the back extra.
		Intent back = intent != null && intent.hasExtra(EXTRA_BACK_INTENT) ? sBackIntent : null;
		// Cleared either way, so a kept intent is used at most once and a plain start never picks
		// up an old one.
		sBackIntent = null;
		Intent next;
		if (back != null)
		{
			// Back to the screen that sent the user here, now that the app is up (or has left
			// special mode).
			next = back;
		} else
		{
			// The launcher reads what this screen was started with (deep link brand, tab, flags).
			next = new Intent(this, LauncherActivity.class);
			if (intent != null && intent.getExtras() != null)
			{
				next.putExtras(intent.getExtras());
				// The splash screen's own markers are not passed on to the launcher.
				next.removeExtra(EXTRA_BACK_INTENT);
				next.removeExtra(EXTRA_LEAVE_SPECIAL_MODE);
			}
			if (intent != null && intent.getData() != null)
			{
				next.setData(intent.getData());
			}
		}
		// Set before the next screen starts, so its isSplashDone check passes.
		sSplashDone = true;
		Log.d(TAG, "open " + next.getComponent());
		startActivity(next);
		finish();
	}

	/**
	 * Runs the app's one-time start work, once per process.
	 */
	static synchronized void startApp(Activity activity)
	{
		// synchronized, so the work runs once even if several screens call at the same time. The
		// flag is set last, so if a step throws, the next call runs all the steps again.
		if (sAppReady)
		{
			return;
		}
		Globals.init();
		FileLogger.init(activity.getApplicationContext());
		AdInitializer.initialize();
		sAppReady = true;
	}

	/**
	 * Whether the splash screen has begun in this process.
	 */
	public static boolean hasStarted()
	{
		return sStarted;
	}

	/**
	 * Whether the app's start work is done. If it isn't (e.g. the process was restarted on this
	 * screen), the splash screen is opened to come back to this activity's intent, and the
	 * activity is finished.
	 */
	public static boolean isAppReady(Activity activity)
	{
		// When the app is not ready, this activity's intent becomes the back intent and the
		// activity is finished. A false result means the caller must stop.
		if (sAppReady)
		{
			return true;
		}
		restartFromSplash(activity);
		return false;
	}

	/**
	 * Whether the splash screen has handed over. If it hasn't (the activity was opened while the
	 * splash screen was still up), the activity is finished and the splash screen goes on.
	 */
	public static boolean isSplashDone(Activity activity)
	{
		// When this returns false, the activity is already finishing and the caller must stop.
		if (sSplashDone)
		{
			return true;
		}
		restartFromSplash(activity);
		return false;
	}

	/** Keeps the intent that the splash screen, started with its back extra, comes back to. */
	public static void setBackIntent(Intent intent)
	{
		// Only one intent is kept, and a later call replaces an earlier one.
		sBackIntent = intent;
	}

	private static void restartFromSplash(Activity activity)
	{
		Log.d(TAG, "not ready, restart from splash: " + activity);
		setBackIntent(activity.getIntent());
		activity.startActivity(new Intent(activity.getApplicationContext(), SplashActivity.class)
				.putExtra(EXTRA_BACK_INTENT, true));
		activity.finish();
	}

	/**
	 * The splash screen's work for a screen that stands in for it (entered from outside the app):
	 * brings the app up and shows the "updating" progress.
	 */
	public static class SplashHelper
	{
		private final Activity activity;
		private final Handler handler;
		private ProgressDialog progress;

		public SplashHelper(Activity activity, Handler handler)
		{
			this.activity = activity;
			this.handler = handler;
		}

		public void init(Bundle savedInstanceState)
		{
			startApp(activity);
			// Read again on every start: the special modes may have been turned on or off since.
			SkuDownloader.updateConsultationFlag();
		}

		private final Runnable showTask = new Runnable()
		{
			@Override
			public void run()
			{
				// Skipped when a dialog is already up or the activity is finishing, since a posted
				// show may run late.
				if (progress == null && !activity.isFinishing())
				{
					progress = new ProgressDialog(activity);
					progress.setMessage(activity.getString(R.string.splash_updating));
					// Not cancelable, so the user cannot dismiss it while the special content is
					// being removed.
					progress.setCancelable(false);
					progress.show();
				}
			}
		};

		/** Shows the progress once the screen's current work on the main thread is done. */
		public void showProgress()
		{
			handler.post(showTask);
		}

		/** Call on the main thread. */
		public void hideProgress()
		{
			// The pending show is removed first, so it cannot bring the dialog back after this
			// hide.
			handler.removeCallbacks(showTask);
			if (progress != null)
			{
				progress.dismiss();
				progress = null;
			}
		}
	}
}
