/*
 * Routes every Android lifecycle callback of the screen into a Support object that holds the
 * per-screen state. That state is a counted busy-indicator dialog, a queue of tasks deferred while
 * the screen is paused, a stack of back-press tasks, and Rx subscriptions disposed on destroy.
 * Support also exposes a stream that emits the activity once it has been both resumed and focused.
 * It runs app-wide checks on create and resume: external storage availability, consultation-mode
 * expiry with a blocking dialog that kills the process, a one-time location analytics event, and
 * the stored locale. The activity's public methods mostly delegate straight to Support, whose
 * WakeLockSupport subclass keeps the screen on between resume and pause. BillingActivityHelper
 * handles billing results and account-hold dialogs, and its billing listener is removed on every
 * pause.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.utility.BcActivityTracker;
import com.cyberlink.uma.UMA;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.AppContext;
import com.pf.common.base.StringNormalizer;
import com.pf.common.concurrent.QueueRunner;
import com.pf.common.debug.DebugTimer;
import com.pf.common.utility.BackPressHandler;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ScreenOnHelper;
import com.pf.common.utility.StatusBarUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.heartbeat.location.LocationHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.abtest.ABTestController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.AnalyticsEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CLFlurryAgentHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LocationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.StorageMonitor;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.BillingStateMonitor;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct.IapPurchase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapPurchaseHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SessionFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExpiredWebViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LibraryPickerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationStatusMonitor;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.WebPageDownloader;

import ui.dialogs.AlertDialog;
import ui.dialogs.BackPressListener;
import ui.dialogs.BusyIndicatorDialog;
import ui.utility.WindowUtils;

/**
 * Base activity that forwards its lifecycle callbacks to a {@link Support}.
 */
public class BaseFragmentActivity extends RateActivity implements PhotoEditorHost
{

	/**
	 * Built during field initialization, so Support's constructor and its Globals.init call run
	 * before onCreate; every lifecycle method below forwards here.
	 */
	protected final Support support = new WakeLockSupport(this);

	/**
	 * Routes the billing helper's busy sessions into the same counted busy dialog that Support
	 * manages, so billing spinners and screen spinners share one dialog and one count.
	 */
	protected final BillingActivityHelper billingHelper = new BillingActivityHelper(this)
	{
		@Override
		public Session openEmptySession()
		{
			return BaseFragmentActivity.this.support.openEmptySession();
		}

		@Override
		public Session openSession(long showDelayMs, int minVisibleMs)
		{
			return BaseFragmentActivity.this.support.openSession(showDelayMs, minVisibleMs);
		}
	};

	/**
	 * A press goes through only when the screen's click throttle does not report it inside its 400
	 * ms window; a throttled press is dropped without running any back handling.
	 */
	@Override
	public final void onBackPressed()
	{
		if (!getCallbackSet().isThrottled(400L, TimeUnit.MILLISECONDS, (View) null))
		{
			performBackPressed();
		}
	}

	/**
	 * Back handling runs in a fixed order. First comes the newest registered back-press task,
	 * which consumes the press. Then comes the screen's onBackPress. Only when both decline does
	 * the platform default run, and that finishes the activity.
	 */
	public void performBackPressed()
	{
		if (!support.consumeBackPressInternal() && !onBackPress())
		{
			super.onBackPressed();
		}
	}

	/**
	 * The screen's own back handling, after the registered back-press tasks; true when it handled
	 * the press. The base goes to the back target the intent names.
	 */
	public boolean onBackPress()
	{
		return navigateBackTarget();
	}

	/**
	 * Lazily created and reused by the uncounted spinner API below; it is a separate object from
	 * Support's counted busyDialog.
	 */
	private perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.BusyIndicator busyIndicator;

	/**
	 * Shows the screen's busy spinner, not cancelable and with no back press listener until the
	 * caller sets them; closing the returned session dismisses it.
	 */
	@Override
	public perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.BusyIndicator showBusyIndicator()
	{
		if (busyIndicator == null)
		{
			busyIndicator = new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.BusyIndicator(this);
		}
		// Cancelable and listener are reset on every call so settings left by a previous caller do
		// not carry over to this one.
		busyIndicator.setCancelable(false);
		busyIndicator.setOnBackPressListener(null);
		// Calling show again while already showing is skipped, and nothing is shown on a finishing
		// activity; the same instance is still returned either way.
		if (!busyIndicator.isShowing() && !isFinishing())
		{
			busyIndicator.show();
		}
		return busyIndicator;
	}

	@Override
	public void hideBusyIndicator()
	{
		// Closes only the lazily created spinner; when it was never shown the field is null and
		// only the superclass step runs.
		super.hideBusyIndicator();
		if (busyIndicator != null)
		{
			busyIndicator.close();
		}
	}

	/** Goes to the screen the intent asks to come back to, finishing this one; false when it names none. */
	public boolean navigateBackTarget()
	{
		return ActivityHelper.handleBackTarget(this);
	}

	/** Leaves this screen: goes to the back target the intent names, else just finishes. */
	public void exit()
	{
		if (!navigateBackTarget())
		{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so the window and intent exist; Support may start the splash
		// screen and finish this activity from here.
		support.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Starts the analytics session, which is ended again by onStopLog in onStop.
		support.getSupportState();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		support.onNewIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		support.onResume();
	}

	@Override
	protected void onPause()
	{
		// Support releases the storage listener and marks itself stopped, and the billing listener
		// is removed, all before the platform pause runs.
		support.onPauseCleanup();
		billingHelper.unregisterBillingListener();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Adds the current image id to the bundle after the platform has written its own state.
		support.saveInstanceState(outState);
	}

	@Override
	protected void onStop()
	{
		// Ends the analytics session opened in onStart, before the platform stop.
		support.onStopLog();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Disposes subscriptions, completes the activity stream and dismisses any busy dialog
		// while the activity is still valid, before the platform destroy.
		support.onDestroyCleanup();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When the share callback manager consumes the result, the platform handler is skipped
		// entirely.
		if (support.onActivityResult(requestCode, resultCode, data))
		{
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		// Styling and the debug button go onto the decor view, so they are applied only after the
		// content is set; all three overloads do the same.
		support.onSetContentView(layoutResID);
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		support.onSetContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		support.onSetContentView(view, params);
	}

	/**
	 * Runs the newest registered back-press task and returns true, or returns false when none is
	 * registered.
	 */
	public final boolean consumeBackPress()
	{
		return support.consumeBackPressInternal();
	}

	/**
	 * Returns the index the back-press handler assigned to the task; pass it to
	 * runAfterBusyDismiss to remove that task again.
	 */
	public final int registerTask(Runnable task)
	{
		return support.registerTask(task);
	}

	/**
	 * Removes the back-press task with the given index from the handler and returns the handler's
	 * result.
	 */
	public final boolean runAfterBusyDismiss(int taskIndex)
	{
		return support.runAfterBusyDismiss(taskIndex);
	}

	/**
	 * Reads the stopped state Globals tracks for this activity, unlike isStoppedFlag, which reads
	 * Support's own pause/resume flag.
	 */
	public boolean isStoppedState()
	{
		return support.isStoppedState();
	}

	@Deprecated
	public boolean isStoppedFlag()
	{
		return support.isStoppedFlag();
	}

	/**
	 * Runs the task now on the calling thread when resumed; otherwise it is queued and runs at the
	 * next onResume.
	 */
	@Override
	public final boolean postTask(Runnable r)
	{
		return support.postTask(r);
	}

	/**
	 * Emits this activity each time both a resume and a window-focus gain have happened since the
	 * last emission; it completes on destroy.
	 */
	@Override
	public Observable<Activity> observeActivity()
	{
		return support.observeActivity();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		support.setWindowFocus(hasFocus);
	}

	/**
	 * Opens a counted busy session whose dialog appears only after a 1500 ms delay.
	 */
	@Override
	public Session openEmptySession()
	{
		return support.openEmptySession();
	}

	/**
	 * Closes one session opened by {@link #openEmptySession()} whose handle the caller did not
	 * keep (the busy indicator goes once no session is left open).
	 */
	public void closeEmptySession()
	{
		hideBusyIndicatorCounted();
	}

	/**
	 * Support passes showDelayMs as the dialog's show delay; see its three-argument overload for
	 * how the count works.
	 */
	@Override
	public Session openSession(long showDelayMs, int minVisibleMs)
	{
		return support.openSession(showDelayMs, minVisibleMs);
	}

	/**
	 * Decrements the busy count; the dialog is dismissed when the count reaches zero.
	 */
	@Deprecated
	public void hideBusyIndicatorCounted()
	{
		support.hideBusyIndicatorCounted();
	}

	/**
	 * Returns Support's throttle, which onBackPressed also uses, so back presses and clicks share
	 * one throttle.
	 */
	@Override
	public ClickThrottle getCallbackSet()
	{
		return support.getCallbackSet();
	}

	@Override
	public void onUserInteraction()
	{
		support.onUserInteraction();
	}

	public Support getSupport()
	{
		return support;
	}

	/**
	 * Posts the toast to the UI thread, so callers may be on any thread.
	 */
	public void showToastAsync(String msg)
	{
		support.showToastAsync(msg);
	}

	/**
	 * Disposables added here are disposed together in onDestroy; one added after that point is
	 * disposed at once, as CompositeDisposable does once it is disposed.
	 */
	@Override
	public void addDisposable(Disposable d)
	{
		support.addDisposable(d);
	}

	@Override
	public void removeDisposable(Disposable d)
	{
		support.removeDisposable(d);
	}

	/**
	 * Reapplies the stored app locale after any configuration change, so a system locale change
	 * does not override it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		support.onConfigChanged(newConfig);
	}

	/**
	 * Keeps the screen on from resume until pause, and refreshes the screen-on helper on each user
	 * interaction.
	 */
	private static class WakeLockSupport extends Support
	{
		private WakeLockSupport(Activity activity)
		{
			super(activity);
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// Turns keep-screen-on on, then off again when disabled, so it stays on only while
			// Support is enabled.
			ScreenOnHelper.setKeepScreenOn(activity, true);
			if (!isEnabled())
			{
				ScreenOnHelper.setKeepScreenOn(activity, false);
			}
			// Treats resume as an interaction, so the refresh also runs when the screen comes to
			// the front.
			onUserInteraction();
		}

		@Override
		public void onPauseCleanup()
		{
			super.onPauseCleanup();
			ScreenOnHelper.setKeepScreenOn(activity, false);
		}

		/**
		 * Replaces the base no-op; every touch or key interaction forwarded by the activity
		 * refreshes the screen-on state.
		 */
		@Override
		public void onUserInteraction()
		{
			ScreenOnHelper.refresh(activity);
		}
	}

	/**
	 * Holds the state and logic of one activity instance; the activity owns it and must call its
	 * lifecycle methods in order. It also receives storage eject events while the activity is
	 * resumed.
	 */
	public static class Support implements PhotoEditorHost, StorageMonitor.EjectListener
	{

		protected final Activity activity;

		/** Whether the screen is kept on while the activity is in front (see WakeLockSupport); on by default. */
		private boolean enabled = true;

		/**
		 * Disabling clears keep-screen-on immediately; enabling takes effect only at the next
		 * onResume.
		 */
		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
			if (!enabled)
			{
				ScreenOnHelper.setKeepScreenOn(activity, false);
			}
		}

		public boolean isEnabled()
		{
			return enabled;
		}


		/**
		 * Process-wide flags shared by all activities; each is only ever set to true here, so the
		 * expiry page, the expiry dialog and the location event each happen at most once per
		 * process.
		 */
		private static boolean sExpiredShown = false;
		private static boolean sDialogShown = false;
		private static boolean sAppInitialized = false;
		/**
		 * True between onPauseCleanup and onResume. It starts false, so tasks posted before the
		 * first resume run immediately rather than being queued.
		 */
		private boolean stopped;
		/**
		 * Set when instance state is saved and cleared again at the next resume.
		 */
		private boolean savedState;
		/**
		 * When true, busy dialogs created afterwards get a dimmed window; a dialog that already
		 * exists is not changed.
		 */
		private boolean dimBackground;
		/** @see #hideBusyIndicatorCounted() */
		private BusyIndicatorDialog busyDialog;
		/** @see #openSession(long, int, long) */
		private int busyCount;
		/** Consultation status subscription made in onResume. */
		private Disposable statusDisposable;

		/**
		 * @see #postTask(Runnable)
		 */
		private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
		/**
		 * @see #addDisposable(Disposable)
		 * @see #removeDisposable(Disposable)
		 */
		private final CompositeDisposable disposables = new CompositeDisposable();


		/**
		 * Click throttle of this screen.
		 *
		 * @see ClickThrottle
		 */
		protected final ClickThrottle callbacks = new ClickThrottle();

		/**
		 * Stack of back-press tasks from registerTask; while it is non-empty, each press is given
		 * to it instead of the screen.
		 */
		private final BackPressHandler backPressHandler = new BackPressHandler();
		/**
		 * Holds the finish task registered with Globals in onCreate, so onDestroyCleanup can
		 * unregister that same instance.
		 */
		@Deprecated
		private Runnable pendingTimeoutTask;

		/**
		 * Posted from onResume when focus was gained first; onPauseCleanup removes it so the
		 * emission cannot arrive after a pause.
		 */
		private final Runnable resumeTask = new Runnable()
		{
			@Override
			public void run()
			{
				activitySubject.onNext(activity);
			}
		};

		/**
		 * The two conditions that must both hold before the activity stream emits; the set is
		 * cleared after each emission.
		 */
		private enum OnShowState
		{
			RESUME,
			WINDOW_FOCUS_GAIN,
		}

		/**
		 * Example: resume then focus gives {RESUME}, then {RESUME, FOCUS}, which triggers an
		 * emission and clears the set; losing focus removes FOCUS again.
		 */
		private final Set<OnShowState> showStates = EnumSet.noneOf(OnShowState.class);

		private final PublishSubject<Activity> activitySubject = PublishSubject.create();
		/**
		 * Exposed through hide() so subscribers cannot push items into the subject or complete it.
		 */
		private final Observable<Activity> activityObservable = activitySubject.hide();

		public Support(Activity activity)
		{
			this.activity = StringNormalizer.checkNotNull(activity);
			Log.info("ActivityLifecycle", "Support.<init> " + activity);
			// Runs for every Support, which means for every activity instance created.
			Globals.init();
		}

		public boolean isStoppedState()
		{
			return Globals.isActivityStopped(activity);
		}

		/**
		 * Order matters: Globals registration and IAP setup come first, and the splash redirect,
		 * which may finish the activity, runs last.
		 */
		public void onCreate(Bundle savedState)
		{
			Globals.onActivityCreated(activity);

			IAPUtils.initializeAsync(false);
			DebugTimer.checkpoint("iapUtilsInitialize");

			// createFinishTask never returns null. The task finishes this activity unless it is
			// already finishing; Globals decides when to run it, and onDestroyCleanup removes it.
			Runnable finishOp = createFinishTask();
			if (null != finishOp)
			{
				Globals.addFinishTask(finishOp);
			}
			AnalyticsEvent.handleIntent(activity.getIntent());

			// Only the first activity created in the process records the location event, and only
			// when the A/B switch allows it. The flag is set as soon as the request is started,
			// not when a result arrives.
			if (!isAppInitialized() && ABTestController.isLocationEventEnabled())
			{
				recordLocationEvent();
				enableAppInitializedFlag();
			}

			LocaleHelper.applyLocale(activity, QuickLaunchPreferenceHelper.QuickLaunchDefaults.getLocale(), true);

			// Kept last because it may start the splash screen and finish this activity.
			launchSplashIfSpecialMode();
		}

		private void launchSplashIfSpecialMode()
		{
			// While the consultation flag is set, every activity except the library picker and the
			// editor restarts through the splash screen and finishes itself.
			if (SkuDownloader.isConsultationFlag())
			{
				// restart to splash page to refresh
				if (!(activity instanceof LibraryPickerActivity) && !(activity instanceof EditViewActivity))
				{
					// Stores this activity's intent so the splash screen can return to it after
					// leaving the special mode.
					SplashActivity.setBackIntent(activity.getIntent());
					Intent newIntent = new Intent(activity.getApplicationContext(), SplashActivity.class)
							.putExtra("LEAVE_SPECIAL_MODE_BACK_INTENT", true)
							.putExtra("LEAVE_SPECIAL_MODE", true);
					activity.startActivity(newIntent);
					activity.finish();
					return;
				}
			}
		}

		public static boolean isSpecialMode()
		{
			return SkuDownloader.isConsultationFlag();
		}

		public void getSupportState()
		{
			CLFlurryAgentHelper.onStartSession(activity);
		}

		public void onNewIntent(Intent intent)
		{
			Log.info("ActivityLifecycle", "Support.onNewIntent " + activity);
		}

		/**
		 * Runs its steps in order: clear the stopped state, drain queued tasks, check storage and
		 * expiry, then complete the resume half of the show handshake and resubscribe to
		 * consultation status.
		 */
		public void onResume()
		{
			savedState = false;
			StorageMonitor.getInstance().setListener(this);
			// Cleared before draining the queue, so a queued task that calls postTask again runs
			// immediately instead of being queued for the next resume.
			setStopped(false);

			// Run the tasks that were queued while stopped
			QueueRunner.runAll(pendingRunnables);

			// Check sd-card availability.
			String specError = getSdcardWarning();
			// An empty warning means external storage is available; any other text is shown in a
			// dialog that ends the process.
			if (!specError.isEmpty())
			{
				showFatalErrorDialog(specError);
			}


			checkConsultationExpiry(activity);

			// The tracker is reset for every screen that is not a BaseActivity.
			if (!(activity instanceof BaseActivity))
			{
				BcActivityTracker.reset();
			}

			// If focus arrived before the resume, emission is posted to the main thread instead of
			// happening inline, unlike the focus path, which emits at once.
			showStates.add(OnShowState.RESUME);
			if (showStates.contains(OnShowState.WINDOW_FOCUS_GAIN))
			{
				showStates.clear();
				AppContext.post(resumeTask);
			}

			// The consultation selection is reset here when ConsultationModeUnit reports that it
			// should be.
			if (ConsultationModeUnit.shouldResetSelection())
				ConsultationModeUnit.resetSelection(activity);

			// Subscribed on every resume and added to the disposables that are disposed on
			// destroy; the previous resume's subscription is removed first.
			if (statusDisposable != null)
			{
				removeDisposable(statusDisposable);
			}
			// Status values are observed on the main thread; a false value shows the reselect
			// prompt on this activity.
			statusDisposable = ConsultationStatusMonitor.statusSubject
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(b -> onStatusChecked(b));
			addDisposable(statusDisposable);
		}

		/**
		 * Only a false status triggers the reselect prompt; a true status does nothing.
		 */
		private void onStatusChecked(Boolean aBoolean) throws Exception
		{
			if (!aBoolean)
				ConsultationStatusMonitor.showReselectPrompt(activity);
		}

		/**
		 * Acts only when consultation mode is stored, the test config does not bypass the limit,
		 * the device is offline or in consultation mode, and an expiration time is set. It then
		 * compares the current time with that expiration.
		 */
		public static void checkConsultationExpiry(Activity activity)
		{
			if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() &&
					!TestConfigHelper.getInstance().isPassConsultationLimitation() &&
					(!YMKNetworkAPI.isNetworkAvailable() || ConsultationModeUnit.isConsultationMode()) &&
					QuickLaunchPreferenceHelper.QuickLaunchDefaults.getExpirationTime() != 0)
			{
				if (System.currentTimeMillis() > QuickLaunchPreferenceHelper.QuickLaunchDefaults.getExpirationTime())
				{
					// Once the expired brand page has been launched anywhere in the process, later
					// checks do nothing.
					if (isDialogShown())
					{
						return;
					}
					LocaleHelper.applyLocale(activity, QuickLaunchPreferenceHelper.QuickLaunchDefaults.getLocale(), false);

					// Open expired brand page OR show expired dialog
					if (ConsultationModeUnit.isConsultationMode() && !TextUtils.isEmpty(WebPageDownloader.getExpiredBrandPageUrl()))
					{
						// Marked before launching, so other activities resuming during the switch
						// do not open the page again; this activity finishes behind the page.
						enableDialogShown();
						Intent intent = new Intent(activity, ExpiredWebViewActivity.class);
						intent.putExtra("RedirectUrl", WebPageDownloader.getExpiredBrandPageUrl());
						intent.putExtra("PULL_TO_REFRESH", false);
						intent.putExtra("HideTopBar", true);
						activity.startActivity(intent);
						activity.finish();
					} else
					{
						// The expiry dialog is shown at most once per process; the flag is set by
						// the show listener when the dialog appears.
						if (isExpiredShown())
						{
							return;
						}
						// The expiration time in milliseconds is formatted as year/month/day in
						// the app's locale and inserted into the message.
						String date = new SimpleDateFormat("yyyy/MM/dd", LocaleHelper.getLocale())
								.format(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getExpirationTime());
						// The message depends on whether the network is reachable; both strings
						// take the formatted date as their argument.
						String msg = String.format(activity.getString((YMKNetworkAPI.isNetworkAvailable()) ? R.string.consultation_expired : R.string
								.consultation_expired_no_network), date);
						AlertDialog finishDialog =
								new AlertDialog.Builder(activity)
										.setMessageText(msg)
										.setPositiveButton(R.string.dialog_Ok, (d, w) -> finishAndKill(activity, d, w))
										.create();
						// Not cancelable: the only way out is OK, which ends the whole process.
						finishDialog.setCancelable(false);
						finishDialog.setOnShowListener(d -> onExpiredDialogShown(d));
						finishDialog.show();
					}
				}
			}
		}

		/**
		 * Runs app exit handling, finishes the activity and then kills this process, so nothing
		 * after the kill runs.
		 */
		private static void finishAndKill(Activity activity, DialogInterface dialog, int which)
		{
			Globals.onAppExit();
			activity.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		private static void onExpiredDialogShown(DialogInterface dialog)
		{
			enableExpiredShown();
		}

		static void enableExpiredShown()
		{
			sExpiredShown = true;
		}

		public static boolean isExpiredShown()
		{
			return sExpiredShown;
		}

		static void enableDialogShown()
		{
			sDialogShown = true;
		}

		public static boolean isDialogShown()
		{
			return sDialogShown;
		}

		static void enableAppInitializedFlag()
		{
			sAppInitialized = true;
		}

		static boolean isAppInitialized()
		{
			return sAppInitialized;
		}

		/**
		 * Stops listening for storage ejects, marks the screen stopped, cancels a pending emission
		 * and drops RESUME, so a focus gain while paused cannot emit.
		 */
		public void onPauseCleanup()
		{
			StorageMonitor.getInstance().resetListener(this);
			setStopped(true);

			AppContext.removeCallbacks(resumeTask);
			showStates.remove(OnShowState.RESUME);
		}

		public void saveInstanceState(Bundle outState)
		{
			// Stores the current image id so a recreated activity can find it in the bundle.
			outState.putLong("StatusManager:image.id", StatusManager.getCurrent().getImageId());
			savedState = true;
		}


		public void onStopLog()
		{
			CLFlurryAgentHelper.onEndSession(activity);
		}

		/**
		 * The finish task is unregistered so Globals cannot finish an already destroyed activity.
		 */
		public void onDestroyCleanup()
		{
			Globals.onActivityDestroyed(activity);

			Runnable task = pendingTimeoutTask;
			if (null != task)
			{
				Globals.removeFinishTask(task);
				pendingTimeoutTask = null;
			}

			// Completes the stream, so observers receive onComplete and get no further emissions.
			activitySubject.onComplete();

			Log.verbose("BaseFragmentActivity", "disposables size:" + disposables.size());
			// Also disposes the consultation-status and location subscriptions, plus any waiting
			// busy-dialog re-show.
			disposables.dispose();

			// Dismisses the dialog whatever the open session count is, and zeroes the count.
			// Dismiss errors are logged, since the window may already be gone.
			if (hasBusyDialog())
			{
				busyCount = 0;
				try
				{
					busyDialog.dismiss();
				} catch (Throwable e)
				{
					Log.e("BaseFragmentActivity", "onDestroy", e);
				}
				busyDialog = null;
			}
		}

		@SuppressWarnings("WeakerAccess")
		public boolean onActivityResult(int requestCode, int resultCode, Intent data)
		{
			Log.info("ActivityLifecycle", "Support.onActivityResult " + this);
			// Every result is offered to the share callback manager, and its return value decides
			// whether the activity skips the platform handler.
			return ShareActionProvider.callbackManager.onActivityResult(requestCode, resultCode, data);
		}


		/**
		 * All three content-view variants apply the same decor additions and status bar colour.
		 */
		public void onSetContentView(int layoutResID)
		{
			applyStatusBar();
			StatusBarUtils.setColor(activity.getWindow(), R.color.pfcommon_status_bar);
		}

		public void onSetContentView(View view)
		{
			applyStatusBar();
			StatusBarUtils.setColor(activity.getWindow(), R.color.pfcommon_status_bar);
		}

		public void onSetContentView(View view, ViewGroup.LayoutParams params)
		{
			applyStatusBar();
			StatusBarUtils.setColor(activity.getWindow(), R.color.pfcommon_status_bar);
		}

		/**
		 * Adds the debug garbage-collection button to the decor view when the test config enables
		 * it.
		 */
		public void applyStatusBar()
		{
			addGcButton((ViewGroup) activity.getWindow().getDecorView());
		}


		private void addGcButton(ViewGroup decor)
		{
			if (TestConfigHelper.getInstance().isEnableGcButton())
			{
				// Inflated with the decor as parent only for layout params, then attached
				// explicitly with addView.
				TextView gc = (TextView) LayoutInflater.from(activity).inflate(R.layout.unit_gc_button, decor, false);
				gc.setOnClickListener((v) -> runGarbageCollection(v));
				decor.addView(gc);
			}
		}

		/**
		 * Requests a garbage collection and then runs pending finalizers.
		 */
		private static void runGarbageCollection(View v)
		{
			Runtime.getRuntime().gc();
			Runtime.getRuntime().runFinalization();
		}

		/**
		 * Stores the lambda in pendingTimeoutTask and returns that same instance, so the one
		 * registered with Globals can be removed later.
		 */
		@Deprecated
		private Runnable createFinishTask()
		{
			return pendingTimeoutTask = () -> finishIfNotFinishing();
		}

		private void finishIfNotFinishing()
		{
			if (!activity.isFinishing())
			{
				activity.finish();
			}
		}

		@Deprecated
		public boolean isStoppedFlag()
		{
			return stopped;
		}

		private void setStopped(boolean isStopped)
		{
			stopped = isStopped;
		}

		/**
		 * Do the specified task when this activity is resumed; or embed the task in the {@link #onResume()}.
		 *
		 * @return Whether executed immediately.
		 */
		@Override
		public boolean postTask(Runnable r)
		{
			// The queue is concurrent, so callers on other threads can enqueue while stopped; when
			// resumed, the task runs on the caller's thread.
			if (isStoppedFlag())
			{
				pendingRunnables.add(r);
				return false;
			} else
			{
				r.run();
				return true;
			}
		}

		@Override
		public void addDisposable(Disposable d)
		{
			disposables.add(d);
		}

		@Override
		public void removeDisposable(Disposable d)
		{
			disposables.remove(d);
		}

		@Override
		public Observable<Activity> observeActivity()
		{
			return activityObservable;
		}

		/**
		 * The focus half of the handshake. When RESUME is already present, the activity is emitted
		 * synchronously here.
		 */
		public void setWindowFocus(boolean hasFocus)
		{
			if (hasFocus)
			{
				showStates.add(OnShowState.WINDOW_FOCUS_GAIN);
				if (showStates.contains(OnShowState.RESUME))
				{
					showStates.clear();
					activitySubject.onNext(activity);
				}
			} else
			{
				// Losing focus clears FOCUS, so a later resume alone does not emit.
				showStates.remove(OnShowState.WINDOW_FOCUS_GAIN);
			}
		}

		@Override
		public void onEject(Uri uri)
		{
			// Null URIs and null paths are ignored.
			if (uri == null)
			{
				return;
			}

			String ejectPath = uri.getPath();
			if (ejectPath == null)
			{
				return;
			}

			// Shows the fatal dialog when the external storage directory is missing or its path
			// matches the ejected path, ignoring case.
			File sdCard = Environment.getExternalStorageDirectory();
			if (sdCard == null || ejectPath.equalsIgnoreCase(sdCard.getAbsolutePath()))
			{
				Log.d("BaseFragmentActivity", "ExternalStorage: " + ejectPath + " unavailable!");
				showFatalErrorDialog(activity.getString(R.string.common_error_no_external_storage));
			}
		}

		@Override
		public Session openEmptySession()
		{
			// A 1500 ms show delay, with zero for the other two timings.
			return openSession(1500, 0);
		}

		@Override
		public Session openSession(long showDelayMs, int minVisibleMs)
		{
			return openSession(showDelayMs, minVisibleMs, 0);
		}

		/**
		 * Example: two opens give busyCount 2 with a single dialog; the first close brings it to
		 * 1, and the second dismisses the dialog. showDelayMs is the show delay and dismissDelayMs
		 * is the minimum visible time.
		 */
		public Session openSession(long showDelayMs, int minVisibleMs, long dismissDelayMs)
		{
			logStep("showBusyIndicator");

			// Without the required permissions, no dialog is created and busyCount is not
			// incremented; the caller gets OverlayController.NONE2 instead of a counting handle.
			if (!PermissionChecker.of(activity).pass())
			{
				return OverlayController.NONE2;
			}

			// Only the first open creates the dialog and resets the click throttle; later opens
			// only add to the count.
			if (!hasBusyDialog())
			{
				callbacks.reset();
				//@formatter:off
				busyDialog = new BusyIndicatorDialog.Builder(this.activity)
						.setShowDelay(showDelayMs)
						.setMinVisible(dismissDelayMs)
						.build();
				//@formatter:on
				try
				{
					if (dimBackground)
					{
						WindowUtils.applyDim(busyDialog.getWindow());
					}

					busyDialog.show();
				} catch (WindowManager.BadTokenException ignored)
				{
					// The window could not take the dialog. It is kept and counted, and it is
					// shown when the activity is next resumed and focused.
					hideBusyIndicatorInternal();
				} catch (Throwable e)
				{
					Log.warn("BaseFragmentActivity", "showBusyIndicator error.", e);
				}
			}

			// Counted even when showing failed, so every open still needs exactly one close.
			busyCount++;

			return new BusyIndicatorHandle();
		}


		/**
		 * Each call adds one subscription that lives until destroy; stream errors are ignored
		 * through an empty consumer.
		 */
		private void hideBusyIndicatorInternal()
		{
			addDisposable(observeActivity().subscribe(activity -> showBusyIfHidden(activity), io.reactivex.internal.functions.Functions.emptyConsumer()));
		}

		/**
		 * Shows the dialog only if it still exists, meaning the count has not reached zero in the
		 * meantime, and is not already visible.
		 */
		private void showBusyIfHidden(Activity activity) throws Exception
		{
			if (hasBusyDialog())
			{
				if (!busyDialog.isShowing())
				{
					busyDialog.show();
				}
			}
		}


		/**
		 * One handle per counted open. The closed flag makes close take effect once, so a double
		 * close does not decrement the count twice.
		 */
		private class BusyIndicatorHandle implements OverlayController
		{
			boolean closed;

			@Override
			public void close()
			{
				// After the first close, the view setters below do nothing; setDialog and
				// setWindowCallback still reach the dialog while it exists.
				if (!closed)
				{
					hideBusyIndicatorCounted();
					closed = true;
				}
			}

			@Override
			public void attachView(View custom)
			{
				if (!closed && busyDialog != null)
				{
					busyDialog.setCustomView(custom);
				}
			}

			@Override
			public void setLevel(int level)
			{
				if (!closed && busyDialog != null)
				{
					busyDialog.setContentLayout(level);
				}
			}

			@Override
			public void setViews(Iterable<View> views)
			{
				if (!closed && busyDialog != null)
				{
					busyDialog.setPassthroughViews(views);
				}
			}

			@Override
			public void setVisible(boolean visible)
			{
				// Passes the visible flag to the dialog as its cancelable state.
				if (!closed && busyDialog != null)
				{
					busyDialog.setCancelable(visible);
				}
			}

			@Override
			public void setDialog(BackPressListener l)
			{
				if (busyDialog != null)
					busyDialog.setBackPressListener(l);
			}

			@Override
			public void setWindowCallback(Window.Callback cb)
			{
				if (busyDialog != null)
					busyDialog.setTouchEventTarget(cb);
			}
		}

		/**
		 * Closes one opened busy indicator session; the dialog is dismissed when no session is left open.
		 */
		@Deprecated
		public void hideBusyIndicatorCounted()
		{
			logStep("hideBusyIndicator");

			// Does nothing when there is no dialog, for example after destroy or before any open,
			// and leaves the count unchanged.
			if (hasBusyDialog())
			{
				busyCount--;
				// The dialog is dismissed only when the count lands exactly on zero; dismiss
				// errors are logged and the reference is cleared anyway.
				if (0 == busyCount)
				{
					try
					{
						busyDialog.dismiss();
					} catch (Throwable e)
					{
						Log.e("BaseFragmentActivity", "hideBusyIndicator", e);
					}
					busyDialog = null;
				}
			}
		}

		private boolean hasBusyDialog()
		{
			return (null != busyDialog);
		}

		/**
		 * Tasks pushed here take each back press before the screen's own handling does.
		 */
		public final int registerTask(Runnable task)
		{
			return backPressHandler.push(task);
		}

		public final boolean runAfterBusyDismiss(int taskIndex)
		{
			return backPressHandler.remove(taskIndex);
		}

		/**
		 * Runs the handler and reports the press consumed whenever at least one task is
		 * registered.
		 */
		public final boolean consumeBackPressInternal()
		{
			if (backPressHandler.isEmpty())
			{
				return false;
			}
			backPressHandler.handle();
			return true;
		}

		@Override
		public ClickThrottle getCallbackSet()
		{
			return callbacks;
		}

		/**
		 * No-op in the base class; WakeLockSupport overrides it.
		 */
		public void onUserInteraction()
		{
		}




		/**
		 * Always runs on the UI thread. If even building the dialog throws, the process is killed
		 * directly.
		 */
		private void showFatalErrorDialog(final String specError)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The dialog has no title and only an OK button, and pressing it kills the
						// app.
						showDialog();
					} catch (Throwable e)
					{
						Log.e("BaseFragmentActivity", "showDlgAndKillProcessDueToFatalError", e);
						killApp();
					}
				}

				private void showDialog()
				{
					new AlertDialog.AlertDialogBuilder(activity)
							.noTitle()
							.setMessageText(specError)
							.setPositiveButton(R.string.dialog_Ok, (dialog, w) -> onDialogOk(dialog, w))
							.show();
				}

				private void onDialogOk(DialogInterface dialog, int which)
				{
					killApp();
				}

				// App exit handling, finishing the activity and an error report with the message
				// all happen before the process kills itself.
				private void killApp()
				{
					Globals.onAppExit();
					activity.finish();
					UMA.reportError("fatal:" + specError);
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}

		/**
		 * Returns the no-storage message when Globals reports external storage unavailable,
		 * otherwise an empty string.
		 */
		private String getSdcardWarning()
		{
			if (!Globals.isExternalStorageAvailable())
			{
				return activity.getString(R.string.common_error_no_external_storage);
			} else
			{
				return "";
			}
		}

		/**
		 * Requests one location fix off the main thread and sends a single location event with the
		 * result.
		 */
		private void recordLocationEvent()
		{
			Log.info("BaseFragmentActivity", "recordLocationEvent");
			// Added to the disposables, so an unfinished request is cancelled when the activity is
			// destroyed.
			addDisposable(Single.wrap(new LocationHelper(activity.getApplicationContext()).requestLocation())
					.subscribeOn(Schedulers.io())
					.subscribe(new Consumer<Location>()
					{
						@Override
						public void accept(Location location) throws Exception
						{
							onLocation(location);
						}

						public void onLocation(Location location) throws Exception
						{
							Log.info("BaseFragmentActivity", "onNext(): location: " + location);
							// A null location still sends an event: every field is an empty string
							// and available is false.
							boolean locationAvailable = location != null;

							LocationEvent.Builder b = new LocationEvent.Builder();
							// Latitude and longitude are rounded by LocationHelper before being
							// sent; accuracy is sent as given.
							b.setAccuracy(locationAvailable ? String.valueOf(location.getAccuracy()) : "")
									.setLatitude(locationAvailable ? String.valueOf(LocationHelper.roundCoordinate(location.getLatitude())) : "")
									.setLongitude(locationAvailable ? String.valueOf(LocationHelper.roundCoordinate(location.getLongitude())) : "")
									.setAvailable(locationAvailable)
									.send();
						}
					}, e -> logLocationError(e)));
		}

		private static void logLocationError(Throwable throwable) throws Exception
		{
			Log.info("BaseFragmentActivity", "onError(): ", throwable);
		}

		public void showToastAsync(String msg)
		{
			activity.runOnUiThread(() -> showToastNow(msg));
		}

		private static void showToastNow(String msg)
		{
			ToastUtils.show(msg);
		}

		/**
		 * Has an empty body, so the step names passed by the busy-indicator methods are not
		 * recorded anywhere.
		 */
		public final void logStep(String step)
		{
		}

		/**
		 * Called on every configuration change to reapply the stored locale.
		 */
		public void onConfigChanged(Configuration newConfig)
		{
			LocaleHelper.applyLocale(activity, QuickLaunchPreferenceHelper.QuickLaunchDefaults.getLocale(), true);
		}

		/**
		 * Read only when a new busy dialog is created.
		 */
		public void setDimBackground(boolean dimBackground)
		{
			this.dimBackground = dimBackground;
		}
	}

	/**
	 * Subclasses supply busy sessions through SessionFactory. The helper decides between handling
	 * a billing result and checking the account-hold state.
	 */
	public static abstract class BillingActivityHelper implements SessionFactory
	{
		/**
		 * Set to true only by resumeMarker, after the user opens the store page from the
		 * account-hold dialog.
		 */
		private boolean resumed;
		private boolean enabled = true;
		private final Activity activity;
		private Runnable pendingAction = Runnables.doNothing();

		/**
		 * Passed as the account-hold dialog's callback, so billing results are handled after the
		 * user has gone to update payment.
		 */
		private Runnable resumeMarker = new Runnable()
		{
			@Override
			public void run()
			{
				resumed = true;
			}
		};


		public BillingActivityHelper(Activity activity)
		{
			this.activity = activity;
		}

		/**
		 * Added to the billing state monitor when the account is not on hold; the activity removes
		 * it on each pause.
		 */
		private BillingStateMonitor.Listener billingListener = new BillingStateMonitor.Listener()
		{

		};

		/**
		 * Handles the billing callback once marked as resumed; otherwise checks the account hold state.
		 */
		public void onBillingResult(com.perfectcorp.billing.Billing.Callback result)
		{
			if (resumed)
			{
				handleBillingResult(result);
			} else
			{
				checkAccountHold();
			}
		}

		/**
		 * Shows the account hold dialog when the account is on hold, else listens for billing state changes.
		 */
		public void checkAccountHold()
		{
			if (IapPurchaseHelper.isAccountOnHold())
			{
				showAccountHoldDialog(activity, resumeMarker, false);
			} else
			{
				BillingStateMonitor.INSTANCE.addListener(billingListener);
			}
		}

		public void unregisterBillingListener()
		{
			BillingStateMonitor.INSTANCE.removeListener(billingListener);
		}

		/**
		 * Shown when payment has not been marked as succeeded, or when forced. Payment is marked
		 * as not succeeded and the time is recorded before the dialog is posted to the UI thread.
		 */
		public static void showAccountHoldDialog(Activity activity, Runnable callback, boolean forceToShow)
		{
			if (!IapPurchaseHelper.hasPaymentSucceeded() || forceToShow)
			{
				// Clearing the succeeded flag means a later call shows the dialog again, while
				// showPaymentSuccessDialog is suppressed.
				IapPurchaseHelper.setPaymentSucceeded(false);
				IapPurchaseHelper.setAccountHoldShownTime(System.currentTimeMillis());
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new AlertDialog.AlertDialogBuilder(activity)
								.setTitle(R.string.account_hold_dialog_title)
								.setTitleColor(Color.RED)
								.setNegativeButton(R.string.dialog_Later, null)
								.setPositiveButton(R.string.update_payment_details, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										try
										{
											// Opens the store's subscription management page in
											// whatever app handles the view intent.
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play" +
													".google" +
													".com/store/account/subscriptions"));
											activity.startActivity(intent);
											// The callback runs only after the page was started.
											// If starting it throws, for example when no app
											// handles the intent, the callback is skipped.
											if (null != callback)
											{
												callback.run();
											}
										} catch (Exception ex)
										{
											ex.printStackTrace();
										}
									}
								})
								.setMessage(R.string.account_hold_dialog_description)
								.show();
					}
				});
			}
		}

		/**
		 * A failed (on hold) subscription payment: asks the user to update the payment details,
		 * as the account hold dialog does; callback runs after the store page is opened.
		 */
		public static void showPaymentFailedDialog(Activity activity, Runnable callback, boolean forceToShow)
		{
			showAccountHoldDialog(activity, callback, forceToShow);
		}

		/**
		 * Mirrors the hold dialog's condition: shown when payment is marked as succeeded or when
		 * forced; the flag is left unchanged.
		 */
		public static void showPaymentSuccessDialog(Activity activity, boolean forceToShow)
		{
			if (IapPurchaseHelper.hasPaymentSucceeded() || forceToShow)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new AlertDialog.AlertDialogBuilder(activity)
								.setTitle(R.string.payment_success_title)
								.setTitleColor(Color.RED)
								.setPositiveButton(R.string.dialog_Ok, null)
								.setMessage(R.string.payment_success_description)
								.show();
					}
				});
			}
		}

		public void setPendingAction(Runnable pendingAction)
		{
			this.pendingAction = pendingAction;
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		/**
		 * Does nothing without a stored purchase. Otherwise it sets up billing for that purchase's
		 * product id.
		 */
		public void handleBillingResult(com.perfectcorp.billing.Billing.Callback result)
		{
			ArrayList<String> expiredSkuList = new ArrayList<>();

			IapPurchase purchase = IapPurchaseHelper.getPurchase();
			if (purchase != null)
			{
				expiredSkuList.add(purchase.pid);
				IAPUtils iapUtils = new IAPUtils();
				// Opens a busy session that appears only if setup takes longer than 500 ms.
				Session s = openSession(500L, 0);
				iapUtils.setupBilling(false, expiredSkuList, new com.perfectcorp.billing.Billing.Callback()
				{
				});
			}
		}
	}
}
