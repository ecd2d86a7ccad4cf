package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.functions.Function;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.DatabaseOpenHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;

/**
 * The application: holds the app context, the main-thread handler, the app's folders, the open
 * activities and the few values that screens hand to each other.
 */
public class Globals extends Application
{
	private static final String TAG = "Globals";
	/** How long after destroy an object must be gone. */
	private static final long LEAK_CHECK_DELAY_MS = 10000L;
	/**
	 * Volatile because it is written on the main thread and read from any thread.
	 */
	private static volatile Globals sInstance;
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	private static volatile boolean sInitialized;

	/** Open activities, oldest first (added by {@link #onActivityCreated}). */
	private static final List<WeakReference<Activity>> sActivities = new CopyOnWriteArrayList<>();
	/** Activities between onStop and onStart. */
	private static final Set<Activity> sStoppedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
	/** Tasks that finish an activity, run by {@link #finishAllActivity()}. */
	private static final List<Runnable> sFinishTasks = new CopyOnWriteArrayList<>();
	/**
	 * It is read once: a failed read stays null and is never retried.
	 */
	private static Integer sCpuMaxFreq;
	private static boolean sCpuMaxFreqRead;

	private WeakReference<Activity> launcherActivity = new WeakReference<>(null);
	private ThreadPoolExecutor threadPoolExecutor;
	private String pausedPage;
	private String outputUri;
	private String pendingAction;
	private long savedFileId = -1L;
	private long savedImageId = -1L;
	private volatile boolean premiumBadgeHidden;
	private volatile MakeupItemMetadata currentMakeupItemMetadata;
	private static String sIntentData;

	/**
	 * Bits of the features the server turned on for this device (bit 1 and bit 4 together: the rule
	 * notifications are kept up to date).
	 */
	public static volatile int featureFlags;

	/**
	 * The screens that code looks up by kind; each is the open activity whose class is named
	 * {@code <kind>Activity}.
	 */
	public enum ActivityType
	{
		EditView,
		Notice,
		BeautyTipCategory,
		BeautyTipFilm,
		BeautyTipOneFilm;

		boolean matches(Activity activity)
		{
			// Matches by simple class name only, so renaming an activity class or using a subclass
			// with another name breaks the lookup.
			return activity.getClass().getSimpleName().equals(name() + "Activity");
		}
	}

	public Globals()
	{
		// Set in the constructor as well, so getInstance is not null before onCreate runs.
		sInstance = this;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;
		// Runs before the tracker is registered, so the shared context exists before any activity
		// callback arrives.
		AppContext.init(this);
		registerActivityLifecycleCallbacks(new StopTracker());
	}

	public static Globals getInstance()
	{
		return sInstance;
	}

	public static Context getContext()
	{
		return sInstance.getApplicationContext();
	}

	/**
	 * Brings up what the app needs once per process: its folders. Safe to call any number of times.
	 */
	public static synchronized void init()
	{
		// The folder getters dereference sInstance, so init must wait for it. Once it succeeds,
		// later calls return at once.
		if (sInitialized || sInstance == null)
		{
			return;
		}
		for (String path : new String[]{getDataFolder(), getCacheFolder(), getThumbnailFolderPath(), getWorkFolderPath()})
		{
			// The result is ignored: a folder that already exists is fine.
			new File(path).mkdirs();
		}
		sInitialized = true;
	}

	// ---- main thread ----

	/** Runs the task now when called on the main thread, else posts it there. */
	public static void runOnUiThread(Runnable task)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			// On the main thread the task runs synchronously, before this method returns.
			task.run();
		} else
		{
			sMainHandler.post(task);
		}
	}

	/** Posts the task to the main thread, to run after what is queued there. */
	public static boolean post(Runnable task)
	{
		return sMainHandler.post(task);
	}

	public static boolean postDelayed(Runnable task, long delayMillis)
	{
		return sMainHandler.postDelayed(task, delayMillis);
	}

	public static void removeCallbacks(Runnable task)
	{
		sMainHandler.removeCallbacks(task);
	}

	// ---- folders ----

	public static String getDataFolder()
	{
		return sInstance.getFilesDir().getAbsolutePath();
	}

	public static String getExternalDataFolder()
	{
		File dir = sInstance.getExternalFilesDir(null);
		return dir != null ? dir.getAbsolutePath() : getDataFolder();
	}

	public static String getCacheFolder()
	{
		return sInstance.getCacheDir().getAbsolutePath();
	}

	public static String getExternalCacheFolder()
	{
		File dir = sInstance.getExternalCacheDir();
		return dir != null ? dir.getAbsolutePath() : getCacheFolder();
	}

	public static String getThumbnailFolderPath()
	{
		return getCacheFolder() + "/thumbnail";
	}

	public static String getWorkFolderPath()
	{
		return getDataFolder() + "/work";
	}

	public static boolean isExternalStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// ---- activities ----

	public static void onActivityCreated(Activity activity)
	{
		// Appended in creation order, so the list stays oldest first, as getActivity needs.
		sActivities.add(new WeakReference<>(activity));
	}

	public static void onActivityDestroyed(Activity activity)
	{
		// CopyOnWriteArrayList lets entries be removed while iterating. Cleared references are
		// pruned here as well.
		for (WeakReference<Activity> ref : sActivities)
		{
			Activity a = ref.get();
			if (a == null || a == activity)
			{
				sActivities.remove(ref);
			}
		}
		// A WeakHashMap set is not thread-safe, so every access holds its lock.
		synchronized (sStoppedActivities)
		{
			sStoppedActivities.remove(activity);
		}
	}

	public static boolean isActivityStopped(Activity activity)
	{
		synchronized (sStoppedActivities)
		{
			return sStoppedActivities.contains(activity);
		}
	}

	/** The newest open activity of the given kind, or null. */
	public Activity getActivity(ActivityType type)
	{
		// A snapshot copy; the loop then walks it newest first and skips finishing activities.
		List<WeakReference<Activity>> refs = new ArrayList<>(sActivities);
		for (int i = refs.size() - 1; i >= 0; i--)
		{
			Activity a = refs.get(i).get();
			if (a != null && !a.isFinishing() && type.matches(a))
			{
				return a;
			}
		}
		return null;
	}

	public void setLauncherActivity(Activity activity)
	{
		launcherActivity = new WeakReference<>(activity);
	}

	public static void addFinishTask(Runnable task)
	{
		sFinishTasks.add(task);
	}

	public static void removeFinishTask(Runnable task)
	{
		sFinishTasks.remove(task);
	}

	/** Finishes every activity that registered a finish task. */
	public static void finishAllActivity()
	{
		// The loop iterates a snapshot, so a task may remove itself while it runs.
		for (Runnable task : sFinishTasks)
		{
			task.run();
		}
	}

	/** Called before the process is killed: closes every open screen. */
	public static void onAppExit()
	{
		finishAllActivity();
		// This drops every pending main-thread task, pending leak checks included.
		sMainHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Watches an object that has just been destroyed (a screen, fragment or dialog): if it is still
	 * reachable a while after a garbage collection, something leaks it, and that is logged.
	 */
	public static void watchForLeak(Object destroyed)
	{
		// The object is held only weakly, so the check itself keeps nothing alive.
		final WeakReference<Object> ref = new WeakReference<>(destroyed);
		final String name = destroyed.getClass().getName();
		sMainHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (ref.get() != null)
				{
					// A gc runs only if the object is still there, and gc is only a request, so an
					// object that could be collected may still be reported.
					Runtime.getRuntime().gc();
					if (ref.get() != null)
					{
						Log.w(TAG, "possible leak: " + name + " is still reachable after destroy");
					}
				}
			}
		}, LEAK_CHECK_DELAY_MS);
	}

	/**
	 * What a feedback report is sent with: the log files that the app wrote (YMK_LOG_*.txt in
	 * external storage, see FileLogger). Null while the app has no context.
	 */
	public static NetworkFeedback.FeedbackConfig getFeedbackConfig()
	{
		if (sInstance == null)
		{
			return null;
		}
		NetworkFeedback.FeedbackConfig config = new NetworkFeedback.FeedbackConfig();
		config.attachmentPath = new ArrayList<>();
		// If the directory cannot be listed, the list of attachments stays empty.
		File[] logs = Environment.getExternalStorageDirectory().listFiles();
		if (logs != null)
		{
			for (File log : logs)
			{
				if (log.getName().startsWith("YMK_LOG_") && log.getName().endsWith(".txt"))
				{
					config.attachmentPath.add(log.getAbsolutePath());
				}
			}
		}
		return config;
	}

	// ---- device ----

	/** The highest clock of the first CPU in kHz, or null when the system doesn't tell it. */
	public static synchronized Integer getCpuMaxFreq()
	{
		if (!sCpuMaxFreqRead)
		{
			// Set before the read, so a failure is not retried on each call.
			sCpuMaxFreqRead = true;
			try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")))
			{
				// A missing line fails in trim(), and non-digits fail in valueOf; both end as
				// null. For example, "1804800" gives 1804800 kHz, which is 1.8 GHz.
				sCpuMaxFreq = Integer.valueOf(reader.readLine().trim());
			} catch (Exception e)
			{
				sCpuMaxFreq = null;
			}
		}
		return sCpuMaxFreq;
	}

	public static int getBaseConcurrency()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	/** The pool that loads pictures for the photo lists. */
	public synchronized ThreadPoolExecutor getThreadPoolExecutor()
	{
		if (threadPoolExecutor == null)
		{
			int n = getBaseConcurrency();
			// Core equals max with an unbounded queue, so there are never more than n threads. For
			// example, 8 processors give up to 8 threads, and extra work waits in the queue.
			threadPoolExecutor = new ThreadPoolExecutor(n, n, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			// Even core threads exit after 30 s idle, so an idle pool holds no threads.
			threadPoolExecutor.allowCoreThreadTimeOut(true);
		}
		return threadPoolExecutor;
	}

	// ---- values screens hand to each other ----

	/** Name of the screen that is paused, or null while it is shown. */
	public void setPausedPage(String page)
	{
		pausedPage = page;
	}

	/** Output uri that an outside app asked the picker to write to (null: none). */
	public void setOutputUri(String uri)
	{
		outputUri = uri;
	}

	/** Keeps the data of the intent that started the picker for an outside app. */
	public static void setIntentData(String data)
	{
		sIntentData = data;
	}

	/** Forgets the data of the intent that started the picker for an outside app. */
	public static void clearIntentData()
	{
		sIntentData = null;
	}

	/** What a camera screen was opened to do; cleared once the screen is shown. */
	public void setPendingAction(String action)
	{
		pendingAction = action;
	}

	public void setSavedFileId(long fileId)
	{
		savedFileId = fileId;
	}

	/** The file id of the last saved picture. */
	public long getCurrentFileId()
	{
		return savedFileId;
	}

	public void setSavedImageId(long imageId)
	{
		savedImageId = imageId;
	}

	/** Whether the premium badges of the look lists are hidden (e.g. while a look is being unlocked). */
	public boolean isPremiumBadgeHidden()
	{
		return premiumBadgeHidden;
	}

	public void setPremiumBadgeHidden(boolean hidden)
	{
		premiumBadgeHidden = hidden;
	}

	/** The makeup item (look collection) the user is looking at, or null. */
	public MakeupItemMetadata getCurrentMakeupItemMetadata()
	{
		return currentMakeupItemMetadata;
	}

	public void setCurrentMakeupItemMetadata(MakeupItemMetadata metadata)
	{
		currentMakeupItemMetadata = metadata;
	}

	/** The exporter that saves the app's pictures. */
	public Exporter getExporter()
	{
		return Exporter.getInstance();
	}

	/** The helper that writes pictures into temporary files. */
	public TempFileHelper getTempFileHelper()
	{
		return TempFileHelper.INSTANCE;
	}

	/** Writes pictures into temporary files of the app's cache, to hand on (e.g. to upload). */
	public static final class TempFileHelper
	{
		static final TempFileHelper INSTANCE = new TempFileHelper();

		/** Writes the picture into a new temporary JPEG file (full quality); the caller deletes it. */
		public final Function<Bitmap, File> bitmapToFile = new Function<Bitmap, File>()
		{
			@Override
			public File apply(Bitmap bitmap) throws Exception
			{
				return Exporter.getInstance().exportToFile.apply(Pair.create(bitmap, Exporter.ExportOptions.DEFAULT));
			}
		};

		private TempFileHelper()
		{
		}
	}

	// ---- errors ----

	/** How many unexpected states were reported in this run. */
	private static final AtomicInteger sReportedErrors = new AtomicInteger();

	/**
	 * Notes that the code met a state it does not expect (the caller logs the details); the place it
	 * was met is logged with the count of such reports.
	 */
	public static void reportError()
	{
		// The new Throwable carries the stack trace of the caller.
		Log.w(TAG, "error reported (#" + sReportedErrors.incrementAndGet() + ")", new Throwable());
	}

	/**
	 * Readies, ahead of use, what the first screens need: the app's folders and the template
	 * database; in the background when asked (the launcher runs it once it is shown).
	 */
	public static final class Warmup implements Runnable
	{
		private final boolean background;

		private Warmup(boolean background)
		{
			this.background = background;
		}

		public static Warmup of(boolean background)
		{
			return new Warmup(background);
		}

		@Override
		public void run()
		{
			// From the main thread it reposts itself as of(false) on the pool. The false stops it
			// from reposting again. Off the main thread it runs inline.
			if (background && Looper.myLooper() == Looper.getMainLooper())
			{
				getInstance().getThreadPoolExecutor().execute(of(false));
				return;
			}
			init();
			// Starts opening the template database without waiting for it.
			DatabaseOpenHelper.UnionHelper.INSTANCE.getDatabaseAsync();
		}
	}

	private static final class StopTracker implements ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityStarted(Activity activity)
		{
			synchronized (sStoppedActivities)
			{
				sStoppedActivities.remove(activity);
			}
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			synchronized (sStoppedActivities)
			{
				sStoppedActivities.add(activity);
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}
	}
}
