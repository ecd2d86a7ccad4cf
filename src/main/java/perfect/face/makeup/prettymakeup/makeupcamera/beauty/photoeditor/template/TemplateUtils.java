package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look.LookInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

import java.util.List;
import java.util.Locale;

/**
 * The makeup template format of this build, and the forms template values are written in.
 */
public final class TemplateUtils
{
	/**
	 * The template format version that this build reads and writes (the "makeupVer" of the looks
	 * it exports); sent to the server as the content version it can use, and stored with the
	 * fetched makeup tree, which is fetched again after an update of the format.
	 */
	public static final float VERSION = 38.0f;

	private static final String KEY_TEMPLATE_VERSION = "TEMPLATE_VERSION";
	private static final String KEY_BUILT_IN_RESET = "BUILT_IN_RESET";

	private TemplateUtils()
	{
	}

	/** Whether the templates in the database were written under another template format version. */
	public static boolean needsTemplateUpdate()
	{
		return PreferenceHelper.getFloat(KEY_TEMPLATE_VERSION, 0f) != VERSION;
	}

	/** Whether the built-in database has been asked to be made anew. */
	public static boolean needsBuiltInReset()
	{
		return PreferenceHelper.getBoolean(KEY_BUILT_IN_RESET, false);
	}

	/** Makes sure db holds the template tables. */
	public static void initTemplates(SQLiteDatabase db)
	{
		LookInfoDao.init(db);
	}

	/** Marks the templates in db as those of this format version, after a rebuild or reset. */
	public static void updateTemplates(SQLiteDatabase db)
	{
		PreferenceHelper.put(KEY_TEMPLATE_VERSION, VERSION);
		PreferenceHelper.setBoolean(KEY_BUILT_IN_RESET, false);
	}

	/**
	 * A part that a template needs and that is downloaded on its own: its GUID, how it is fetched,
	 * its category type and the source it is stored as.
	 */
	public static final class DownloadComponent
	{
		/** How a component is fetched. */
		public enum Type
		{
			/** A makeup item, fetched by its GUID and unzipped into the download folder. */
			MAKEUP,
			/** An accessory, fetched as an archive and unzipped into a folder of its GUID. */
			ACCESSORY,
			/** An item named by the id system (e.g. an AI recommendation's pattern). */
			ID_SYSTEM
		}

		private final String guid;
		private final Type type;
		private final String categoryType;
		private final YMKPrimitiveData.SourceType sourceType;

		public DownloadComponent(String guid, Type type, String categoryType, YMKPrimitiveData.SourceType sourceType)
		{
			this.guid = guid;
			this.type = type;
			this.categoryType = categoryType;
			this.sourceType = sourceType;
		}

		public String getGuid()
		{
			return guid;
		}

		public Type getType()
		{
			return type;
		}

		public String getCategoryType()
		{
			return categoryType;
		}

		public YMKPrimitiveData.SourceType getSourceType()
		{
			return sourceType;
		}

		/** Components are the same when they fetch the same GUID the same way. */
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (!(o instanceof DownloadComponent))
			{
				return false;
			}
			final DownloadComponent other = (DownloadComponent) o;
			return guid.equals(other.guid) && type == other.type;
		}

		@Override
		public int hashCode()
		{
			return 31 * guid.hashCode() + type.hashCode();
		}

		@Override
		public String toString()
		{
			return "DownloadComponent{" + type + " " + guid + " " + categoryType + " " + sourceType + "}";
		}
	}

	/**
	 * The colour the mask is worn in by default: the colour at the mask's position in the panel's
	 * first colour set; {@link YMKPrimitiveData#DEFAULT_COLOR} when there is none.
	 */
	public static int getMaskColor(PanelDataCenter.PanelData panelData, YMKPrimitiveData.Mask mask)
	{
		if (panelData == null || mask == null || panelData.getColorCount() == 0)
		{
			return YMKPrimitiveData.DEFAULT_COLOR;
		}
		final int index = panelData.indexOf(mask);
		final List<YMKPrimitiveData.Color> colors = panelData.getColors(0);
		return index >= 0 && index < colors.size() ? colors.get(index).getColor() : YMKPrimitiveData.DEFAULT_COLOR;
	}

	/** The colour as six upper-case hex digits, RRGGBB (alpha dropped). */
	public static String toRgbHex(int color)
	{
		return String.format(Locale.US, "%06X", 0xFFFFFF & color);
	}
}
