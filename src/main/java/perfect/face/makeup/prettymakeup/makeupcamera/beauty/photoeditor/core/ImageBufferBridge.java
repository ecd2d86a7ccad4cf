package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.UIImageBuffer;

/**
 * Turns the engine's image buffers into bitmaps the screens can draw.
 */
public final class ImageBufferBridge
{
	private ImageBufferBridge()
	{
	}

	/**
	 * A copy of the buffer's picture as a new ARGB bitmap; null when there is no buffer or picture,
	 * or when the memory for the copy is lacking.
	 */
	public static Bitmap createBitmap(UIImageBuffer buffer)
	{
		final Bitmap source = buffer == null ? null : buffer.getBitmap();
		// A recycled bitmap cannot be copied, so it counts as no picture.
		if (source == null || source.isRecycled())
		{
			return null;
		}
		try
		{
			// The copy is mutable so it can be drawn on. Running out of memory gives null, and the
			// error does not propagate.
			return source.copy(Bitmap.Config.ARGB_8888, true);
		} catch (OutOfMemoryError e)
		{
			return null;
		}
	}
}
