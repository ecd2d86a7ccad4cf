package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import android.graphics.Bitmap;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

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
		// Makes missing parent folders too, and does nothing when the folder is already there.
		getDirectory().mkdirs();
	}

	/** The path of a file of the folder (a plain name, see TemplateProvider). */
	public static String getFilePath(String fileName)
	{
		return new File(getDirectory(), fileName).getPath();
	}

	/** Drops the look's stored sample picture, so that it is made anew from the downloaded look. */
	public static boolean refreshLook(String lookId)
	{
		final File file = new File(getDirectory(), lookId + "_sample.jpg");
		// True when no sample file is left: either there was none, or it was deleted. False only
		// when an existing file could not be deleted.
		return !file.exists() || file.delete();
	}

	/** After a user-made look was downloaded again: its stored files are made anew; {@link #refreshLook}. */
	public static void handleUserMadeLook(String lookId)
	{
		refreshLook(lookId);
	}

	/**
	 * The effects of an edit state: one per feature that has an item, with its pattern and palette
	 * (no fun sticker).
	 */
	public static List<YMKPrimitiveData.Effect> getEffects(DataEditCenter dataEditCenter)
	{
		final List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
		for (BeautyMode mode : dataEditCenter.getBeautyModes())
		{
			final DataEditCenter.DataEditItem item = dataEditCenter.getItem(mode);
			// Only features whose item is non-null give an effect, in the order getBeautyModes
			// returns them; no intensity is passed.
			if (item != null)
			{
				effects.add(new YMKPrimitiveData.Effect(mode, ItemSubType.NONE, item.getPatternGuid(), item.getPaletteGuid(), ""));
			}
		}
		return effects;
	}

	/**
	 * Writes the look's sample picture (the look applied to the sample face).
	 *
	 * @return its path, or null when it could not be written (the look is then shared without it)
	 */
	public static String saveSample(String lookId, Bitmap sample)
	{
		// Same name as in refreshLook, so refreshLook drops exactly this file (look "abc" gives
		// "abc_sample.jpg"); a later save for the same look overwrites it.
		File file = new File(getDirectory(), lookId + "_sample.jpg");
		try
		{
			Bitmaps.Writer.DEFAULT.write(sample, file);
			return file.getPath();
		} catch (RuntimeException e)
		{
			Log.e("TemplateStorage", "saveSample " + lookId, e);
			return null;
		}
	}
}
