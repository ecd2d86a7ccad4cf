package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.DatabaseOpenHelper;

/**
 * The app's makeup database (built-in and downloaded content as one) and the scheduler that its
 * queries and the work around them run on.
 */
public final class AppContextHolder
{
	private static final String TAG = "AppContextHolder";

	/** Where database queries and the loading of items from them run, off the main thread. */
	public static final Scheduler BACKGROUND_SCHEDULER = Schedulers.io();

	/** Logs the failure of a background chain that has no one else to tell. */
	public static final Consumer<Throwable> ERROR_HANDLER = new Consumer<Throwable>()
	{
		@Override
		public void accept(Throwable throwable)
		{
			// This only logs; the failed chain has already ended and nothing is retried.
			Log.e(TAG, "background work failed", throwable);
		}
	};

	private AppContextHolder()
	{
	}

	public static SQLiteDatabase getReadableDatabase()
	{
		// Reads and writes both go through the one union helper, so they see the same database.
		return DatabaseOpenHelper.UnionHelper.INSTANCE.getReadableDatabase();
	}

	public static SQLiteDatabase getWritableDatabase()
	{
		return DatabaseOpenHelper.UnionHelper.INSTANCE.getWritableDatabase();
	}
}
