package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

/**
 * The size that edited photos are saved in (a setting): HIGH saves the size the engine works in;
 * SMART_HD also brings a photo that the engine had to shrink a little (to within 1.3 times) back
 * to its original size.
 */
public enum PhotoQuality
{
	HIGH,
	SMART_HD;

	/** How far SMART_HD enlarges the engine's picture on saving, at most. */
	private static final float SMART_HD_UPSCALE = 1.3f;

	public static List<PhotoQuality> getQualities()
	{
		// Arrays.asList gives a fixed-size list; adding to it or removing from it throws.
		return Arrays.asList(values());
	}

	public String getLabel()
	{
		return name();
	}

	/** Whether photos are saved in HD (the setting is SMART_HD). */
	public static boolean isHd()
	{
		return PreferenceHelper.getPhotoQuality() == SMART_HD;
	}

	/** The longest side, in pixels, that a photo is saved with at this quality on this device. */
	public static int getOutputSize(PhotoQuality quality)
	{
		int engineSize = MemoryCriteria.getCurrent().limit(getMaxTextureLength());
		// Example: an engine size of 4096 gives (int) (4096 × 1.3) = 5324 for SMART_HD, because
		// the cast drops the fraction.
		return quality == SMART_HD ? (int) (engineSize * SMART_HD_UPSCALE) : engineSize;
	}

	/** The longest side that the GPU takes in one texture (measured at the first launch). */
	public static int getMaxTextureLength()
	{
		// This is 0 until the length has been measured, and getOutputSize then gives 0 as well.
		return PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0);
	}

	/** How much memory the device gives the app, which can make photos smaller than the GPU allows. */
	public enum MemoryCriteria
	{
		LOW_RAM,
		NORMAL;

		public static MemoryCriteria getCurrent()
		{
			ActivityManager am = (ActivityManager) Globals.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			return am != null && am.isLowRamDevice() ? LOW_RAM : NORMAL;
		}

		/**
		 * The longest side allowed: on a low-RAM device, that of a square ARGB picture taking a
		 * quarter of the app's heap.
		 */
		int limit(int length)
		{
			if (this != LOW_RAM)
			{
				return length;
			}
			long quarterHeap = Runtime.getRuntime().maxMemory() / 4;
			// Dividing by 4 bytes per ARGB pixel gives the pixel count, and the square root gives
			// the side. A 256 MiB heap has a 64 MiB quarter, which is 16,777,216 pixels and a side
			// of 4096.
			int side = (int) Math.sqrt(quarterHeap / 4.0);
			return Math.min(length, side);
		}
	}
}
