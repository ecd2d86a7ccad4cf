package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug;

import android.os.Debug;

import com.pf.common.utility.Log;

/**
 * Logs how much memory the app holds, e.g. around the large buffers of an export.
 */
public final class MemoryDumper
{
	private static final String TAG = "MemoryDumper";

	private MemoryDumper()
	{
	}

	public static void dump()
	{
		Runtime runtime = Runtime.getRuntime();
		// Used heap is the heap claimed so far minus its free part. maxMemory is the limit the
		// heap may grow to.
		long javaUsed = runtime.totalMemory() - runtime.freeMemory();
		Log.d(TAG, "java heap: " + kb(javaUsed) + " / max " + kb(runtime.maxMemory())
				+ ", native heap: " + kb(Debug.getNativeHeapAllocatedSize()) + " / " + kb(Debug.getNativeHeapSize()));
	}

	private static String kb(long bytes)
	{
		// Integer division, so 1536 bytes shows as 1 KB.
		return (bytes / 1024L) + " KB";
	}
}
