package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import android.graphics.Bitmap;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

/**
 * The folder where a look that is shared gets its files (look image, detail images, sample and
 * content), which {@link TemplateProvider} hands out by file name.
 */
public final class TemplateStorage
{
	private TemplateStorage()
	{
	}

	public static File getDirectory()
	{
		return new File(Globals.getDataFolder(), "look_template");
	}

	/** Makes the folder, before files are written into it. */
	public static void prepare()
	{
		getDirectory().mkdirs();
	}

	/** The path of a file of the folder (a plain name, see TemplateProvider). */
	public static String getFilePath(String fileName)
	{
		return new File(getDirectory(), fileName).getPath();
	}

	/**
	 * Writes the look's sample picture (the look applied to the sample face).
	 *
	 * @return its path, or null when it could not be written (the look is then shared without it)
	 */
	public static String saveSample(String lookId, Bitmap sample)
	{
		File file = new File(getDirectory(), lookId + "_sample.jpg");
		try
		{
			Bitmaps.Writer.DEFAULT.write(sample, file);
			return file.getPath();
		} catch (IOException e)
		{
			Log.e("TemplateStorage", "saveSample " + lookId, e);
			return null;
		}
	}
}
