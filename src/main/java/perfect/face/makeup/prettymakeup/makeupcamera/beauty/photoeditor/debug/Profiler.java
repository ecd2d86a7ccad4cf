package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug;

import android.os.SystemClock;

import com.pf.common.utility.Log;

/**
 * Measures how long a step that runs again and again takes (e.g. per camera frame): each
 * {@link #start()} opens a section, its close adds the time, and every {@link #REPORT_EVERY}
 * sections the average is logged. A disabled profiler measures nothing.
 */
public final class Profiler
{
	private static final String TAG = "Profiler";
	/** How many sections are averaged in one log line. */
	static final int REPORT_EVERY = 30;

	private final boolean enabled;
	private final String name;
	private long totalNanos;
	private int count;

	private Profiler(boolean enabled, String name)
	{
		this.enabled = enabled;
		this.name = name;
	}

	/** A profiler of the named step; enabled false: it measures nothing. */
	public static Profiler create(boolean enabled, String name)
	{
		return new Profiler(enabled, name);
	}

	/** Opens a measured section; close it when the step ends. */
	public Section start()
	{
		// A disabled profiler skips the clock read. Its sections start at 0 and close without
		// adding anything.
		return new Section(this, enabled ? SystemClock.elapsedRealtimeNanos() : 0L);
	}

	/**
	 * Synchronized so sections closing on different threads do not lose counts or time.
	 */
	private synchronized void add(long nanos)
	{
		totalNanos += nanos;
		// For example, 30 sections totalling 15,000,000 ns log "500 us average of 30", and then
		// both sums restart from zero.
		if (++count >= REPORT_EVERY)
		{
			Log.d(TAG, name + ": " + (totalNanos / count / 1000L) + " us average of " + count);
			totalNanos = 0L;
			count = 0;
		}
	}

	/** One measured run of the step; closing it more than once counts it once. */
	public static final class Section implements AutoCloseable
	{
		private final Profiler profiler;
		private final long startNanos;
		private boolean closed;

		Section(Profiler profiler, long startNanos)
		{
			this.profiler = profiler;
			this.startNanos = startNanos;
		}

		@Override
		public void close()
		{
			// Marks the section closed in either case, so a second close does nothing.
			if (closed || !profiler.enabled)
			{
				closed = true;
				return;
			}
			closed = true;
			profiler.add(SystemClock.elapsedRealtimeNanos() - startNanos);
		}
	}
}
