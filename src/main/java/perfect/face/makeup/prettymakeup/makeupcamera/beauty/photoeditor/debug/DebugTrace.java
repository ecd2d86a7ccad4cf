package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug;

import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Times the steps of a screen's start: {@link #begin} opens a span, its close records how long it
 * took, and {@link #dump()} logs the recorded spans and forgets them.
 */
public final class DebugTrace
{
	private static final String TAG = "DebugTrace";
	/** Spans kept between two dumps, at most; older ones are dropped. */
	private static final int MAX_SPANS = 512;
	/**
	 * Guarded by its own lock. Spans may close on any thread, which is why each record names its
	 * thread.
	 */
	private static final List<String> sRecords = new ArrayList<>();

	private DebugTrace()
	{
	}

	public static TraceSpan begin(String tag, String name)
	{
		return new TraceSpan(tag, name);
	}

	/** Logs the spans closed since the last dump. */
	public static void dump()
	{
		List<String> records;
		synchronized (sRecords)
		{
			// Copies and clears under the lock, then logs outside it, so threads closing spans do
			// not wait on logging.
			records = new ArrayList<>(sRecords);
			sRecords.clear();
		}
		for (String record : records)
		{
			Log.d(TAG, record);
		}
	}

	private static void record(String record)
	{
		synchronized (sRecords)
		{
			if (sRecords.size() >= MAX_SPANS)
			{
				// Drops the oldest entry, so the newest 512 spans survive between dumps.
				sRecords.remove(0);
			}
			sRecords.add(record);
		}
	}

	/**
	 * One timed step; closing it more than once records it once.
	 */
	public static final class TraceSpan implements AutoCloseable
	{
		private final String tag;
		private final String name;
		private final long startNanos = System.nanoTime();
		private boolean closed;

		TraceSpan(String tag, String name)
		{
			this.tag = tag;
			this.name = name;
		}

		@Override
		public void close()
		{
			if (closed)
			{
				return;
			}
			closed = true;
			// For example, 1,234,567 ns gives 1234 micros, which is logged as "1.234 ms".
			long micros = (System.nanoTime() - startNanos) / 1000L;
			record(tag + " " + name + ": " + micros / 1000L + "." + String.format("%03d", micros % 1000L) + " ms [" + Thread.currentThread().getName() + "]");
		}
	}
}
