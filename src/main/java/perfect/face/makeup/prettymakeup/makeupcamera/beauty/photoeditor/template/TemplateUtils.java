package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.pf.common.io.IO;
import com.pf.ymk.template.LookTemplate;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look.LookInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look.LookInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.pattern.PatternInfoDao;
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
		// An exact float compare. The default 0f never equals VERSION, so a first run, or a run
		// after refreshTemplates, always counts as needing an update.
		return PreferenceHelper.getFloat(KEY_TEMPLATE_VERSION, 0f) != VERSION;
	}

	/** Whether the built-in database has been asked to be made anew. */
	public static boolean needsBuiltInReset()
	{
		return PreferenceHelper.getBoolean(KEY_BUILT_IN_RESET, false);
	}

	/** Marks the templates for a rebuild, so they are read again (e.g. after SKUs were dropped). */
	public static void refreshTemplates()
	{
		// 0f differs from VERSION, so needsTemplateUpdate returns true until updateTemplates
		// stores VERSION again.
		PreferenceHelper.put(KEY_TEMPLATE_VERSION, 0f);
	}

	/** The assets folder of the built-in template files, which the app copies at first use. */
	private static final String BUILT_IN_ASSETS = "makeup/template";

	/** The template file of a template folder. */
	public static final String TEMPLATE_FILE = "makeup_template.xml";

	/**
	 * Makes sure db holds the template tables, and makes the built-in and downloaded items known to the panels:
	 * the patterns, palettes and looks that the database lists, read from the built-in template
	 * files and the downloaded template folders. The built-in files are copied from the assets at first use and
	 * again with the built-in database.
	 */
	public static void initTemplates(SQLiteDatabase db)
	{
		LookInfoDao.init(db);
		final File folder = getBuiltInFolder();
		// The built-in files are copied again when the format changed, a reset was asked for, or
		// the template file is not there (first use, or the file was removed).
		if (needsTemplateUpdate() || needsBuiltInReset() || !new File(folder, TEMPLATE_FILE).isFile())
		{
			copyBuiltInTemplates(folder);
		}
		final List<String> guids = new ArrayList<>();
		// UNION ALL keeps duplicates, which is harmless because the list is only used for contains
		// checks. Column 0 holds the GUID in each part.
		final android.database.Cursor cursor = db.rawQuery("SELECT PatternGUID FROM PatternInfo UNION ALL SELECT PaletteGUID FROM PaletteInfo"
				+ " UNION ALL SELECT GUID FROM LookInfo", null);
		try
		{
			while (cursor.moveToNext())
			{
				guids.add(cursor.getString(0));
			}
		}
		finally
		{
			IO.closeQuietly(cursor);
		}
		// With no rows the built-in file is not read at all. parseTemplate keeps every item when
		// given an empty list, so this guard keeps an empty database from registering all built-in
		// items.
		if (!guids.isEmpty())
		{
			final TemplateParseResult result = parseTemplate(folder.getPath(), TEMPLATE_FILE, YMKPrimitiveData.SourceType.DEFAULT, false, "", guids);
			if (result.getError() != null)
			{
				com.pf.common.utility.Log.error("TemplateUtils", "built-in templates", result.getError());
			}
			// Registered even after an error: the items read before the error still become known
			// to the panels.
			register(result, YMKPrimitiveData.SourceType.DEFAULT);
		}
		// The downloaded looks, from the template folders in the download folder that their rows' thumbnails lie in.
		final String downloadFolder = perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper.getDownloadFolder();
		final android.database.Cursor downloads = db.rawQuery("SELECT ThumbnailPath FROM LookInfo", null);
		final java.util.Set<File> read = new java.util.HashSet<>(); // a template's looks share its folder: read it once
		try
		{
			while (downloads.moveToNext())
			{
				// A null thumbnail path becomes the name "null", whose parent is null, so such a
				// row is skipped by the null check.
				final File downloaded = new File(String.valueOf(downloads.getString(0))).getParentFile();
				// read.add comes last, so a folder is marked as read only when it lies under the
				// download folder and holds a template file. Later rows of the same template then
				// skip it.
				if (downloaded != null && downloaded.getPath().startsWith(downloadFolder) && new File(downloaded, TEMPLATE_FILE).isFile()
						&& read.add(downloaded))
				{
					// Filtered by the same GUID list. When that list is empty, every item of the
					// downloaded template is kept.
					register(parseTemplate(downloaded.getPath(), TEMPLATE_FILE, YMKPrimitiveData.SourceType.DOWNLOAD, false, "", guids),
							YMKPrimitiveData.SourceType.DOWNLOAD);
				}
			}
		}
		finally
		{
			IO.closeQuietly(downloads);
		}
	}

	/** Where the built-in template files are copied to. */
	public static File getBuiltInFolder()
	{
		return new File(com.pf.common.AppContext.get().getFilesDir(), BUILT_IN_ASSETS);
	}

	private static void copyBuiltInTemplates(File folder)
	{
		final android.content.res.AssetManager assets = com.pf.common.AppContext.get().getAssets();
		try
		{
			final String[] names = assets.list(BUILT_IN_ASSETS);
			// FileOutputStream overwrites files of the same name, so a new copy replaces the old
			// one.
			folder.mkdirs();
			// A null listing is treated as no files.
			for (String name : names == null ? new String[0] : names)
			{
				final InputStream in = assets.open(BUILT_IN_ASSETS + "/" + name);
				final java.io.OutputStream out = new java.io.FileOutputStream(new File(folder, name));
				try
				{
					IO.copy(in, out);
				}
				finally
				{
					IO.closeQuietly(in, out);
				}
			}
		}
		catch (java.io.IOException e)
		{
			// One failing file stops the rest from being copied. Files already copied stay, and
			// initTemplates goes on with whatever is in the folder.
			com.pf.common.utility.Log.error("TemplateUtils", "copy built-in templates to " + folder, e);
		}
	}

	/** Marks the templates in db as those of this format version, after a rebuild or reset. */
	public static void updateTemplates(SQLiteDatabase db)
	{
		// Until this runs, initTemplates copies the built-in files again on every call, because
		// needsTemplateUpdate or needsBuiltInReset stays true.
		PreferenceHelper.put(KEY_TEMPLATE_VERSION, VERSION);
		PreferenceHelper.setBoolean(KEY_BUILT_IN_RESET, false);
	}

	/**
	 * What reading a makeup template file gave: its looks, palettes, patterns and look templates,
	 * the parts it needs downloaded, or the error that stopped the reading.
	 */
	public static final class TemplateParseResult
	{
		private final List<DownloadComponent> components = new ArrayList<>();
		private final List<LookInfo> lookInfos = new ArrayList<>();
		private final List<PaletteInfoDao.PaletteInfo> paletteInfos = new ArrayList<>();
		private final List<PatternInfoDao.PatternInfo> patternInfos = new ArrayList<>();
		private final List<LookTemplate> templates = new ArrayList<>();
		private final List<FeatureItem<YMKPrimitiveData.Pattern>> patterns = new ArrayList<>();
		private final List<FeatureItem<YMKPrimitiveData.Palette>> palettes = new ArrayList<>();
		private final List<TemplateLook> looks = new ArrayList<>();
		/** The masks of the patterns that name where they go (a face contour pattern's "position"), by GUID. */
		private final java.util.Map<String, List<YMKPrimitiveData.Mask>> masks = new java.util.HashMap<>();
		private Throwable error;
		/** The source type the template was read as. */
		private YMKPrimitiveData.SourceType sourceType;

		public List<DownloadComponent> getComponents()
		{
			return components;
		}

		public List<LookInfo> getLookInfos()
		{
			return lookInfos;
		}

		public List<PaletteInfoDao.PaletteInfo> getPaletteInfos()
		{
			return paletteInfos;
		}

		public List<PatternInfoDao.PatternInfo> getPatternInfos()
		{
			return patternInfos;
		}

		public List<LookTemplate> getTemplates()
		{
			return templates;
		}

		/** The patterns of the template, each with its feature and the number of colours it takes. */
		public List<FeatureItem<YMKPrimitiveData.Pattern>> getPatterns()
		{
			return patterns;
		}

		/** The palettes of the template (their colours), each with its feature. */
		public List<FeatureItem<YMKPrimitiveData.Palette>> getPalettes()
		{
			return palettes;
		}

		/** The looks of the template, each with its effects. */
		public List<TemplateLook> getLooks()
		{
			return looks;
		}

		/** The error that stopped the reading, null when the file was read. */
		public Throwable getError()
		{
			return error;
		}

		/** {@link #getError()}, as an exception. */
		public Exception getException()
		{
			// A throwable that is not an Exception, such as an Error, is wrapped so callers get an
			// Exception with it as the cause.
			return error == null ? null : error instanceof Exception ? (Exception) error : new Exception(error);
		}
	}

	/**
	 * Reads the template file in folder: each look, palette and pattern element (by its "guid"
	 * attribute; a look's "thumbnail" is a file in folder), and each element with a "download"
	 * attribute as a part to download (of the source type given). With a non-empty guid list only
	 * the items it names are kept. A missing or unreadable file gives a result with the error.
	 * <p>
	 * The makeup data: a pattern's "type" is its feature (a {@link BeautyMode} name), with its
	 * "name", "thumbnail" (a file in folder), "colorCount" (1 when not given) and, for a face
	 * contour pattern, the "position" of its mask (a {@link YMKPrimitiveData.Mask.Position} name); a palette's
	 * "type" is its feature, "colors" its colours (RRGGBB, comma-separated) and "intensity" theirs
	 * (50 when not given); a look has its "name", its "lookType" and "supportMode" (the
	 * {@link PanelDataCenter.LookType} key and {@link PanelDataCenter.SupportMode} name, NONE and
	 * ALL when not given) and a "source" (a source type name) where it is listed apart from the
	 * template's other items, and holds an "effect" element for each makeup item it sets, in the
	 * form {@link #createTemplate} writes (its "intensity" is the item's, none when not given).
	 */
	public static TemplateParseResult parseTemplate(String folder, String fileName, YMKPrimitiveData.SourceType sourceType,
			boolean replaceExisting, String sourceGuid, List<String> guidList)
	{
		final TemplateParseResult result = new TemplateParseResult();
		result.sourceType = sourceType;
		final File file = new File(folder, fileName);
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			TemplateLook look = null;
			// Only start tags matter. End tags, text and other events are passed over.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event != XmlPullParser.START_TAG)
				{
					continue;
				}
				// An effect belongs to the last look kept, and only when nested deeper than that
				// look's start tag. Other effect elements fall through to the guid handling below.
				if (look != null && parser.getDepth() > look.depth && parser.getName().equalsIgnoreCase("effect"))
				{
					final String intensity = attribute(parser, "intensity");
					// A missing intensity becomes -1. A non-numeric one throws
					// NumberFormatException, which ends the whole read and sets the error.
					look.effects.add(new YMKPrimitiveData.Effect(beautyMode(parser), ItemSubType.NONE,
							attribute(parser, "pattern"), attribute(parser, "palette"), "", intensity.isEmpty() ? -1 : Integer.parseInt(intensity)));
					continue;
				}
				if (parser.getName().equalsIgnoreCase("look"))
				{
					// Cleared before the guid filter, so the effects of a look that is skipped are
					// not added to the look read before it.
					look = null;
				}
				final String guid = attribute(parser, "guid");
				// A null or empty list keeps everything. An element with no guid is always
				// skipped, and so is its "download" attribute.
				if (guid.isEmpty() || (guidList != null && !guidList.isEmpty() && !guidList.contains(guid)))
				{
					continue;
				}
				final String tag = parser.getName().toLowerCase(Locale.US);
				final String thumbnail = attribute(parser, "thumbnail");
				// Resolved against the template folder: "thumb.png" in "/x/t" gives
				// "/x/t/thumb.png". It stays empty when no thumbnail is named.
				final String thumbnailPath = thumbnail.isEmpty() ? "" : new File(folder, thumbnail).getAbsolutePath();
				if (tag.equals("look"))
				{
					result.lookInfos.add(new LookInfo(guid, thumbnailPath, attribute(parser, "filterGuid")));
					final com.pf.ymk.template.TemplateInfo info = new com.pf.ymk.template.TemplateInfo();
					info.setName(attribute(parser, "name"));
					final String source = attribute(parser, "source");
					// SourceType.valueOf and SupportMode.valueOf throw IllegalArgumentException
					// for an unknown name, which ends the read with that error.
					look = new TemplateLook(new YMKPrimitiveData.Look(guid, thumbnailPath, thumbnailPath, "", "", info,
							source.isEmpty() ? sourceType : YMKPrimitiveData.SourceType.valueOf(source), false),
							PanelDataCenter.LookType.fromString(attribute(parser, "lookType")),
							attribute(parser, "supportMode").isEmpty() ? PanelDataCenter.SupportMode.ALL
									: PanelDataCenter.SupportMode.valueOf(attribute(parser, "supportMode")), parser.getDepth());
					result.looks.add(look);
				}
				else if (tag.equals("palette"))
				{
					result.paletteInfos.add(new PaletteInfoDao.PaletteInfo(guid, attribute(parser, "colorNumber"), attribute(parser, "skuGuid"), attribute(parser, "shineValues"), true));
					final YMKPrimitiveData.Palette palette = new YMKPrimitiveData.Palette(guid);
					final List<YMKPrimitiveData.Color> colors = new ArrayList<>();
					final String intensity = attribute(parser, "intensity");
					for (String color : attribute(parser, "colors").split(","))
					{
						if (!color.trim().isEmpty())
						{
							// Alpha is forced opaque: "FF8800" gives 0xFFFF8800. A value that is
							// not hex, or too large for an int, throws and ends the read.
							colors.add(new YMKPrimitiveData.Color(0xFF000000 | Integer.parseInt(color.trim(), 16),
									intensity.isEmpty() ? 50 : Integer.parseInt(intensity), "", -1, -1, false, 0,
									YMKPrimitiveData.Color.Extra.NONE, 0, ""));
						}
					}
					palette.setColors(colors);
					// The colour count is the number of parsed colours, so empty entries do not
					// count: "FF0000,,00FF00" gives 2.
					result.palettes.add(new FeatureItem<>(palette, beautyMode(parser), colors.size()));
				}
				else if (tag.equals("pattern"))
				{
					result.patternInfos.add(new PatternInfoDao.PatternInfo(guid, attribute(parser, "name"), attribute(parser, "skuGuid"),
							"true".equalsIgnoreCase(attribute(parser, "paid")), true));
					final BeautyMode beautyMode = beautyMode(parser);
					final String colorCount = attribute(parser, "colorCount");
					// Only a pattern with a "position" gets a mask. An unknown position name
					// throws in valueOf and ends the read.
					if (!attribute(parser, "position").isEmpty())
					{
						result.masks.put(guid, java.util.Collections.singletonList(new YMKPrimitiveData.Mask(
								YMKPrimitiveData.Mask.Position.valueOf(attribute(parser, "position")))));
					}
					// Each pattern carries this build's VERSION, whatever makeupVer the file
					// names. A missing colorCount means 1.
					result.patterns.add(new FeatureItem<>(new YMKPrimitiveData.Pattern(guid, VERSION, beautyMode, sourceType, false,
							thumbnailPath, attribute(parser, "name"), thumbnailPath, null, YMKPrimitiveData.EyebrowMode.NONE, "",
							YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.HiddenInRoom.NO, false,
							YMKPrimitiveData.WigColoringMode.NONE, YMKPrimitiveData.FaceArtLayer2.NO, YMKPrimitiveData.WigModelMode.NONE,
							YMKPrimitiveData.EyebrowMode.NONE, YMKPrimitiveData.HairDyePatternType.NONE, -1F, -1F),
							beautyMode, colorCount.isEmpty() ? 1 : Integer.parseInt(colorCount)));
				}
				final String download = attribute(parser, "download");
				if (!download.isEmpty())
				{
					// The download name is matched to a Type ignoring case. A name that matches no
					// Type adds nothing. The category type is the lower-cased tag, for example
					// "pattern".
					for (DownloadComponent.Type type : DownloadComponent.Type.values())
					{
						if (type.name().equalsIgnoreCase(download))
						{
							result.components.add(new DownloadComponent(guid, type, tag, sourceType));
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Any failure, including Errors, ends the read here. Items added before it stay in the
			// result.
			result.error = t;
		}
		finally
		{
			IO.closeQuietly(in);
		}
		return result;
	}

	/**
	 * Makes what a template gave known to the panels: its patterns and palettes (of the source
	 * type given) and its looks with their effects.
	 */
	public static void register(TemplateParseResult result, YMKPrimitiveData.SourceType sourceType)
	{
		for (FeatureItem<YMKPrimitiveData.Pattern> pattern : result.getPatterns())
		{
			// masks.get is null for patterns without a position.
			PanelDataCenter.registerPattern(pattern.getItem(), pattern.getBeautyMode(), sourceType, pattern.getColorCount(), null, result.masks.get(pattern.getItem().getGuid()));
		}
		for (FeatureItem<YMKPrimitiveData.Palette> palette : result.getPalettes())
		{
			PanelDataCenter.registerPalette(palette.getItem(), palette.getBeautyMode(), sourceType);
		}
		for (TemplateLook look : result.getLooks())
		{
			PanelDataCenter.registerLook(look.getLook(), look.getLookType(), look.getSupportMode());
			PanelDataCenter.registerEffects(look.getLook().getGuid(), look.getEffects());
		}
	}

	/**
	 * Stores what a template gave in the database (its looks, palettes and patterns) and makes it known to the
	 * panels, as of the source type it was read as (e.g. a download's look then shows in the looks panels).
	 */
	public static void persist(TemplateParseResult result)
	{
		// Items become known to the panels before they are saved to the database.
		register(result, result.sourceType);
		final SQLiteDatabase db = AppContextHolder.getWritableDatabase();
		for (LookInfo look : result.getLookInfos())
		{
			LookInfoDao.save(db, look);
		}
		for (PaletteInfoDao.PaletteInfo palette : result.getPaletteInfos())
		{
			PaletteInfoDao.save(db, palette);
		}
		for (PatternInfoDao.PatternInfo pattern : result.getPatternInfos())
		{
			PatternInfoDao.save(db, pattern);
		}
	}

	/** The feature the element's "type" names, UNDEFINED when it names none. */
	private static BeautyMode beautyMode(XmlPullParser parser)
	{
		final String type = attribute(parser, "type");
		// The name is upper-cased before valueOf, so "lipstick" and "LIPSTICK" match the same
		// feature. An unknown name throws IllegalArgumentException.
		return type.isEmpty() ? BeautyMode.UNDEFINED : BeautyMode.valueOf(type.toUpperCase(Locale.US));
	}

	/** A pattern or palette of a template, with its feature and the number of colours it takes or holds. */
	public static final class FeatureItem<T>
	{
		private final T item;
		private final BeautyMode beautyMode;
		private final int colorCount;

		FeatureItem(T item, BeautyMode beautyMode, int colorCount)
		{
			this.item = item;
			this.beautyMode = beautyMode;
			this.colorCount = colorCount;
		}

		public T getItem()
		{
			return item;
		}

		public BeautyMode getBeautyMode()
		{
			return beautyMode;
		}

		public int getColorCount()
		{
			return colorCount;
		}
	}

	/** A look of a template: the look, how it is listed, and the effects it sets. */
	public static final class TemplateLook
	{
		private final YMKPrimitiveData.Look look;
		private final PanelDataCenter.LookType lookType;
		private final PanelDataCenter.SupportMode supportMode;
		private final List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
		private final int depth;

		TemplateLook(YMKPrimitiveData.Look look, PanelDataCenter.LookType lookType, PanelDataCenter.SupportMode supportMode, int depth)
		{
			this.look = look;
			this.lookType = lookType;
			this.supportMode = supportMode;
			this.depth = depth;
		}

		public YMKPrimitiveData.Look getLook()
		{
			return look;
		}

		public PanelDataCenter.LookType getLookType()
		{
			return lookType;
		}

		public PanelDataCenter.SupportMode getSupportMode()
		{
			return supportMode;
		}

		public List<YMKPrimitiveData.Effect> getEffects()
		{
			return effects;
		}
	}

	private static String attribute(XmlPullParser parser, String name)
	{
		// Names are matched ignoring case and the first match wins. A missing attribute or a null
		// value both give "", so callers test isEmpty() only.
		for (int i = 0; i < parser.getAttributeCount(); i++)
		{
			if (name.equalsIgnoreCase(parser.getAttributeName(i)))
			{
				final String value = parser.getAttributeValue(i);
				return value != null ? value : "";
			}
		}
		return "";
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
			// Source type and category type are not part of equality, so the same GUID and type
			// read from two templates is one component. hashCode uses the same two fields.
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
		// A negative index, or one past the first colour set, gives the default colour.
		return index >= 0 && index < colors.size() ? colors.get(index).getColor() : YMKPrimitiveData.DEFAULT_COLOR;
	}

	/** The colour as six upper-case hex digits, RRGGBB (alpha dropped). */
	public static String toRgbHex(int color)
	{
		// 0xFF336699 gives "336699". The padding keeps leading zeros: 0x0000FF gives "0000FF".
		return String.format(Locale.US, "%06X", 0xFFFFFF & color);
	}

	/**
	 * A name for a look saved during a one-on-one call: "One-on-one look" with the first number
	 * no saved look of the user has yet.
	 */
	public static io.reactivex.Single<String> generateOneOnOneLookName()
	{
		// The names are read when the Single is subscribed to, not when it is created.
		return io.reactivex.Single.fromCallable(() -> {
			final List<String> names = PanelDataCenter.getLookNames(YMKPrimitiveData.SourceType.CUSTOM);
			final android.content.res.Resources resources = com.pf.common.AppContext.get().getResources();
			int number = 1;
			// Takes the first free number: with the names for 1 and 2 already used, the result is
			// the name for 3.
			while (names.contains(resources.getString(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.string.one_on_one_look_name, number)))
			{
				number++;
			}
			return resources.getString(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.string.one_on_one_look_name, number);
		});
	}

	/** The look a makeup item of the store describes, to be downloaded before use. */
	public static YMKPrimitiveData.Look toLook(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata metadata)
	{
		return toLook(metadata, true);
	}

	/** The look a makeup item of the store describes (its name and pictures), downloadable as asked. */
	public static YMKPrimitiveData.Look toLook(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata metadata, boolean downloadable)
	{
		return newLook(metadata.getGuid(), metadata.getLocalizedName(), uriText(metadata.getThumbnailUri()),
				uriText(metadata.getImageUri()), YMKPrimitiveData.SourceType.DOWNLOAD, downloadable);
	}

	/** The look a shop item describes: a downloadable look of the makeup store. */
	public static YMKPrimitiveData.Look toShopLook(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata metadata)
	{
		return newLook(metadata.getGuid(), metadata.getLocalizedName(), uriText(metadata.getThumbnailUri()),
				uriText(metadata.getImageUri()), YMKPrimitiveData.SourceType.MAKEUP_PREMIUM, true);
	}

	/**
	 * The look that stands for a makeup collection: the collection's GUID, title and thumbnail
	 * (else those of its first item), downloadable as asked.
	 */
	public static YMKPrimitiveData.Look toCollectionLook(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper.Payload payload,
			perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata firstItem, boolean downloadable)
	{
		// Each field falls back on its own: a collection with a title but no thumbnail still takes
		// the first item's thumbnail.
		final String thumbnail = payload.thumbnail != null && payload.thumbnail.list != null ? payload.thumbnail.list
				: uriText(firstItem.getThumbnailUri());
		final String preview = payload.thumbnail != null && payload.thumbnail.viewPage != null ? payload.thumbnail.viewPage
				: uriText(firstItem.getImageUri());
		return newLook(payload.collectionGUID, payload.title != null ? payload.title : firstItem.getLocalizedName(), thumbnail,
				preview, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, downloadable);
	}

	private static YMKPrimitiveData.Look newLook(String guid, String name, String thumbnail, String preview, YMKPrimitiveData.SourceType sourceType, boolean downloadable)
	{
		final com.pf.ymk.template.TemplateInfo info = new com.pf.ymk.template.TemplateInfo();
		info.setName(name == null ? "" : name);
		return new YMKPrimitiveData.Look(guid, thumbnail, preview, "", "", info, sourceType, downloadable);
	}

	private static String uriText(java.net.URI uri)
	{
		return uri == null ? "" : uri.toString();
	}

	/**
	 * The SKU's template as the colour picker uploads it: its ids, type, vendor and the hex colours
	 * of its palettes, as JSON. Throws when the SKU is unknown.
	 */
	public static String exportSkuTemplate(String skuId) throws Exception
	{
		final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata sku =
				perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2.getInstance().getSku(skuId, true);
		if (sku == null)
		{
			throw new IllegalArgumentException("Unknown SKU: " + skuId);
		}
		final org.json.JSONObject json = new org.json.JSONObject();
		json.put("skuGUID", sku.getGuid());
		json.put("type", sku.getType());
		json.put("subType", sku.getSubType());
		json.put("vendor", sku.getVendor());
		json.put("customerId", sku.getCustomerId());
		json.put("lastModified", sku.getLastModified());
		json.put("paletteColors", new org.json.JSONObject(sku.getPaletteColors()));
		return json.toString();
	}

	/**
	 * The look's makeup template, as XML in the form {@link #parseTemplate} reads: a "look" element
	 * (its GUID, intensity and the thumbnail file, if any) with an "effect" element for each makeup
	 * item set. With mode EDIT only the items that can be edited on a photo are written; null or
	 * another mode writes them all.
	 */
	public static String createTemplate(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter look,
			PanelDataCenter.SupportMode mode, String thumbnail) throws java.io.IOException
	{
		return createTemplate(look, mode, thumbnail, null);
	}

	/** {@link #createTemplate(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter, PanelDataCenter.SupportMode, String)} with the look's name, if one is given. */
	public static String createTemplate(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter look,
			PanelDataCenter.SupportMode mode, String thumbnail, String name) throws java.io.IOException
	{
		final org.xmlpull.v1.XmlSerializer xml = Xml.newSerializer();
		final java.io.StringWriter writer = new java.io.StringWriter();
		xml.setOutput(writer);
		xml.startDocument("UTF-8", true);
		xml.startTag(null, "makeup");
		// String.valueOf(38.0f) gives "38.0".
		xml.attribute(null, "makeupVer", String.valueOf(VERSION));
		if (mode != null)
		{
			xml.attribute(null, "supportMode", mode.name());
		}
		xml.startTag(null, "look");
		// A look with no GUID is written with an empty guid, which parseTemplate skips.
		xml.attribute(null, "guid", look.getLookGuid() == null ? "" : look.getLookGuid());
		xml.attribute(null, "intensity", String.valueOf(look.getIntensity()));
		if (thumbnail != null && !thumbnail.isEmpty())
		{
			// Only the file name is written. parseTemplate resolves it in the template's folder,
			// and exportLook puts the file into the zip under this same name.
			xml.attribute(null, "thumbnail", new File(thumbnail).getName());
		}
		if (name != null && !name.isEmpty())
		{
			xml.attribute(null, "name", name);
		}
		for (com.pf.ymk.model.BeautyMode beautyMode : look.getBeautyModes())
		{
			final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem item = look.getItem(beautyMode);
			// Unavailable items are left out in every mode. Only EDIT also drops the features that
			// cannot be edited on a photo.
			if (item == null || !item.isAvailable()
					|| (mode == PanelDataCenter.SupportMode.EDIT && !perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.isEditSupported(beautyMode)))
			{
				continue;
			}
			xml.startTag(null, "effect");
			xml.attribute(null, "type", beautyMode.name());
			// Null GUIDs are written as "", which parseTemplate's attribute reads the same as a
			// missing attribute.
			xml.attribute(null, "skuGuid", nonNull(item.getSkuGuid()));
			xml.attribute(null, "pattern", nonNull(item.getPatternGuid()));
			xml.attribute(null, "palette", nonNull(item.getPaletteGuid()));
			// Intensity is always written, so parseTemplate reads it back instead of using -1.
			xml.attribute(null, "intensity", String.valueOf(item.getIntensity()));
			xml.endTag(null, "effect");
		}
		xml.endTag(null, "look");
		xml.endTag(null, "makeup");
		xml.endDocument();
		return writer.toString();
	}

	/**
	 * Exports the look to a zip in the app's export folder: the template made by
	 * {@link #createTemplate} as "template.xml", and the thumbnail file beside it when one is
	 * given. Returns the zip's path.
	 */
	public static String exportLook(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter look,
			PanelDataCenter.SupportMode mode, String thumbnail) throws java.io.IOException
	{
		return exportLook(look, mode, thumbnail, null);
	}

	/**
	 * Exports the look as {@link #exportLook(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter, PanelDataCenter.SupportMode, String)} does, with no
	 * thumbnail; the name (e.g. the template's or the effect's) goes into the template as the look's name.
	 */
	public static String exportLookTemplate(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter look,
			PanelDataCenter.SupportMode mode, String name) throws java.io.IOException
	{
		return exportLook(look, mode, null, name);
	}

	private static String exportLook(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter look,
			PanelDataCenter.SupportMode mode, String thumbnail, String name) throws java.io.IOException
	{
		final File folder = new File(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper.getDownloadRootFolder(), "export");
		if (!folder.isDirectory() && !folder.mkdirs())
		{
			throw new java.io.IOException("cannot create " + folder);
		}
		// "look" is used when there is no GUID, so the zip name is never blank.
		final String guid = look.getLookGuid() == null || look.getLookGuid().isEmpty() ? "look" : look.getLookGuid();
		// The millisecond time keeps repeated exports of the same look apart: look "abc" gives
		// "abc_<millis>.zip".
		final File zip = new File(folder, guid + "_" + System.currentTimeMillis() + ".zip");
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip)))
		{
			out.putNextEntry(new java.util.zip.ZipEntry("template.xml"));
			out.write(createTemplate(look, mode, thumbnail, name).getBytes("UTF-8"));
			out.closeEntry();
			// The template names the thumbnail whenever a path is given. The file itself is added
			// only when it exists.
			if (thumbnail != null && new File(thumbnail).isFile())
			{
				out.putNextEntry(new java.util.zip.ZipEntry(new File(thumbnail).getName()));
				try (InputStream in = new FileInputStream(thumbnail))
				{
					final byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream, which ends the loop. With this
					// non-empty buffer it never returns 0.
					for (int n; (n = in.read(buffer)) > 0; )
					{
						out.write(buffer, 0, n);
					}
				}
				out.closeEntry();
			}
		}
		return zip.getAbsolutePath();
	}

	private static String nonNull(String value)
	{
		return value == null ? "" : value;
	}

	/** Uploads a template made by {@link #exportSkuTemplate} to the colour picker's console environment. */
	public static io.reactivex.Completable uploadSkuTemplate(String template)
	{
		return new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchByPairTask(template,
				perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader.ColorPickerSkuDownloader.getType().name())
				.fetch().ignoreElement();
	}
}
