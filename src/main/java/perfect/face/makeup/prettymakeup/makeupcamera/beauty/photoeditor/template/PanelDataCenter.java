package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupParams;
import com.google.common.base.Supplier;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.template.TemplateConsts;
import com.pf.ymk.model.YMKPrimitiveData;

import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.perfectcorp.model.Model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Pair;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.collection.CollectionInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.collection.MakeupCollectionInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.favorite.FavoriteLookInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look.LookInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.pattern.PatternInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDbTransaction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSet;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper;

/**
 * The makeup content that the panels show: looks, palettes, patterns and colours, and how they are
 * stored (the database keys of their kinds).
 */
public final class PanelDataCenter
{
	/**
	 * Only static members; no instances.
	 */
	private PanelDataCenter()
	{
	}

	/** The patterns known to the panels, by GUID, in the order they were registered. */
	private static final Map<String, PatternEntry> PATTERNS = Collections.synchronizedMap(new LinkedHashMap<String, PatternEntry>());

	/** The palettes known to the panels, by GUID, in the order they were registered. */
	private static final Map<String, PaletteEntry> PALETTES = Collections.synchronizedMap(new LinkedHashMap<String, PaletteEntry>());

	/** The looks known to the panels, by GUID, in the order they were registered. */
	private static final Map<String, LookEntry> LOOKS = Collections.synchronizedMap(new LinkedHashMap<String, LookEntry>());

	/** The GUIDs of the looks marked favourite, oldest first. */
	private static final Set<String> FAVORITE_LOOKS = Collections.synchronizedSet(new LinkedHashSet<String>());

	/** A pattern with what the panels select it by. */
	private static final class PatternEntry
	{
		final YMKPrimitiveData.Pattern pattern;
		final BeautyMode beautyMode;
		final YMKPrimitiveData.SourceType sourceType;
		final int colorCount;
		/**
		 * Copy-on-write, because readers iterate these lists without the PATTERNS lock while
		 * registerPattern may still add to them.
		 */
		final List<String> paletteIds = new CopyOnWriteArrayList<>();
		final List<YMKPrimitiveData.Mask> masks = new CopyOnWriteArrayList<>();

		PatternEntry(YMKPrimitiveData.Pattern pattern, BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType, int colorCount)
		{
			this.pattern = pattern;
			this.beautyMode = beautyMode;
			this.sourceType = sourceType;
			this.colorCount = colorCount;
		}
	}

	/** A palette with what the panels select it by. */
	private static final class PaletteEntry
	{
		final YMKPrimitiveData.Palette palette;
		final BeautyMode beautyMode;
		final YMKPrimitiveData.SourceType sourceType;
		/**
		 * Palettes are marked deleted rather than removed, so getPalette(guid, true) can still
		 * return them. Volatile because background deletes and readers run on different threads.
		 */
		volatile boolean deleted;

		PaletteEntry(YMKPrimitiveData.Palette palette, BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType)
		{
			this.palette = palette;
			this.beautyMode = beautyMode;
			this.sourceType = sourceType;
		}
	}

	/** A look with its row type and the modes it can be used in. */
	private static final class LookEntry
	{
		final YMKPrimitiveData.Look look;
		final LookType lookType;
		final SupportMode supportMode;
		/** The data version of the entry: a new one each time the look is registered or changed. */
		final long version = LOOK_VERSIONS.incrementAndGet();

		LookEntry(YMKPrimitiveData.Look look, LookType lookType, SupportMode supportMode)
		{
			this.look = look;
			this.lookType = lookType;
			this.supportMode = supportMode;
		}
	}

	/**
	 * Imports the makeup templates downloaded under folder into db. The template file format is
	 * not part of this tree, so the folders are only listed; no look, pattern or palette is read.
	 */
	public static void importTemplates(SQLiteDatabase db, String folder)
	{
		// File.list gives null when the folder is missing or not a directory; that is logged as 0
		// folders.
		String[] names = new java.io.File(folder).list();
		Log.info("PanelDataCenter", "importTemplates: " + (names == null ? 0 : names.length) + " folders in " + folder);
	}

	/**
	 * Makes a pattern known to the panels (the template importers call this for each pattern they
	 * read); a pattern registered again replaces the earlier one, keeping its palettes and masks.
	 */
	public static void registerPattern(YMKPrimitiveData.Pattern pattern, BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType, int colorCount, Collection<String> paletteIds, Collection<YMKPrimitiveData.Mask> masks)
	{
		// The new entry replaces the old one at once. The old palettes and masks are then copied
		// over, and the new palette ids are added after them.
		final PatternEntry entry = new PatternEntry(pattern, beautyMode, sourceType, colorCount);
		final PatternEntry old = PATTERNS.put(pattern.getGuid(), entry);
		if (old != null)
		{
			entry.paletteIds.addAll(old.paletteIds);
			entry.masks.addAll(old.masks);
		}
		if (paletteIds != null)
		{
			for (String id : paletteIds)
			{
				// Palette ids stay unique and in first-registered order; re-registering only
				// appends ids not yet known.
				if (!entry.paletteIds.contains(id))
				{
					entry.paletteIds.add(id);
				}
			}
		}
		if (masks != null)
		{
			// Masks are replaced whole when given, unlike palettes, which merge. A null masks
			// argument keeps the old ones.
			entry.masks.clear();
			entry.masks.addAll(masks);
		}
	}

	/** Makes a palette known to the panels; a palette registered again replaces the earlier one. */
	public static void registerPalette(YMKPrimitiveData.Palette palette, BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType)
	{
		// A new entry has deleted false, so re-registering a deleted palette makes it usable
		// again.
		PALETTES.put(palette.getGuid(), new PaletteEntry(palette, beautyMode, sourceType));
	}

	/** The feature the palette was registered for, UNDEFINED for an unknown palette. */
	public static BeautyMode getPaletteBeautyMode(String guid)
	{
		final PaletteEntry entry = guid == null ? null : PALETTES.get(guid);
		// A null GUID also gives UNDEFINED.
		return entry != null ? entry.beautyMode : BeautyMode.UNDEFINED;
	}

	/** Makes a look known to the panels; a look registered again replaces the earlier one. */
	public static void registerLook(YMKPrimitiveData.Look look, LookType lookType, SupportMode supportMode)
	{
		// Each registration makes a new entry with a new data version.
		LOOKS.put(look.getGuid(), new LookEntry(look, lookType, supportMode));
	}

	/** The pattern of the GUID, or {@link YMKPrimitiveData.Pattern#NONE} for an unknown one. */
	public static YMKPrimitiveData.Pattern getPattern(String guid)
	{
		final PatternEntry entry = guid == null ? null : PATTERNS.get(guid);
		return entry != null ? entry.pattern : YMKPrimitiveData.Pattern.NONE;
	}

	/**
	 * The face paint settings of the pattern of the GUID, null for an unknown pattern. A pattern
	 * hidden from the feature room comes only with looks, so it is applied at once (apply flag YES).
	 */
	public static YMKPrimitiveData.PatternInfo getPatternInfo(String guid)
	{
		final PatternEntry entry = guid == null ? null : PATTERNS.get(guid);
		if (entry == null)
		{
			return null;
		}
		// The flag is YES only when the pattern is hidden in room YES; any other value gives NO.
		return new YMKPrimitiveData.PatternInfo(entry.pattern.getHiddenInRoom() == YMKPrimitiveData.HiddenInRoom.YES
				? YMKPrimitiveData.PatternInfo.ApplyFlag.YES : YMKPrimitiveData.PatternInfo.ApplyFlag.NO);
	}

	/**
	 * The stored information (colour number, shine values) of the palette used with the pattern;
	 * the palette's own row, as palettes keep one row whatever pattern they are worn with. Throws
	 * when the palette has none.
	 */
	public static perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao.PaletteInfo getPaletteInfo(String patternGuid, String paletteGuid)
	{
		// Only the palette GUID is queried. The pattern GUID appears just in the exception
		// message.
		final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao.PaletteInfo info =
				perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao.query(AppContextHolder.getReadableDatabase(), paletteGuid);
		if (info == null)
		{
			throw new IllegalStateException("No palette info for " + paletteGuid + " with pattern " + patternGuid);
		}
		return info;
	}

	/** Whether the pattern of the GUID is known (and so can be used). */
	public static boolean hasPattern(String guid)
	{
		return guid != null && PATTERNS.containsKey(guid);
	}

	/** Whether the palette of the GUID is known and not deleted (and so can be used). */
	public static boolean hasPalette(String guid)
	{
		final PaletteEntry entry = guid == null ? null : PALETTES.get(guid);
		return entry != null && !entry.deleted;
	}

	/** The palette of the GUID, or {@link YMKPrimitiveData.Palette#NONE} for an unknown or deleted one. */
	public static YMKPrimitiveData.Palette getPalette(String guid)
	{
		return getPalette(guid, false);
	}

	/** The palette of the GUID (a deleted one too when asked), or {@link YMKPrimitiveData.Palette#NONE}. */
	public static YMKPrimitiveData.Palette getPalette(String guid, boolean includeDeleted)
	{
		final PaletteEntry entry = guid == null ? null : PALETTES.get(guid);
		// Deleted palettes give NONE unless includeDeleted is true, so callers can treat NONE as
		// "not usable".
		return entry != null && (includeDeleted || !entry.deleted) ? entry.palette : YMKPrimitiveData.Palette.NONE;
	}

	/** A copy of the palette's colours, as the colour type the caller wants; empty for none. */
	public static <T extends YMKPrimitiveData.Color> List<T> getColors(YMKPrimitiveData.Palette palette)
	{
		if (palette == null)
		{
			return new ArrayList<>();
		}
		// A copy, so changes by the caller do not reach the palette. T is not checked at run time;
		// the wrong type only fails where an element is used.
		return new ArrayList<>(palette.<T>getColors());
	}

	/** The colours of every usable palette of the feature, palette by palette in registration order. */
	public static <T extends YMKPrimitiveData.Color> List<T> getColors(BeautyMode beautyMode)
	{
		final List<T> colors = new ArrayList<>();
		// A snapshot, so registrations during the loop do not throw.
		for (PaletteEntry entry : paletteEntries())
		{
			if (entry.beautyMode == beautyMode && !entry.deleted)
			{
				colors.addAll(entry.palette.<T>getColors());
			}
		}
		return colors;
	}

	/** The GUIDs of all the feature's patterns. */
	public static List<String> getPatternIds(BeautyMode beautyMode)
	{
		final List<String> ids = new ArrayList<>();
		for (PatternEntry entry : patternEntries())
		{
			if (entry.beautyMode == beautyMode)
			{
				ids.add(entry.pattern.getGuid());
			}
		}
		return ids;
	}

	/** The GUIDs of the feature's patterns that come from the source. */
	public static List<String> getPatternIds(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType)
	{
		final List<String> ids = new ArrayList<>();
		for (PatternEntry entry : patternEntries())
		{
			if (entry.beautyMode == beautyMode && entry.sourceType == sourceType)
			{
				ids.add(entry.pattern.getGuid());
			}
		}
		return ids;
	}

	/** The GUIDs of the feature's patterns that take the number of colours. */
	public static List<String> getPatternIds(BeautyMode beautyMode, int colorCount)
	{
		final List<String> ids = new ArrayList<>();
		for (PatternEntry entry : patternEntries())
		{
			if (entry.beautyMode == beautyMode && entry.colorCount == colorCount)
			{
				ids.add(entry.pattern.getGuid());
			}
		}
		return ids;
	}

	/** The GUIDs of the feature's usable palettes that hold the number of colours. */
	public static List<String> getPaletteIds(BeautyMode beautyMode, int colorCount)
	{
		final List<String> ids = new ArrayList<>();
		for (PaletteEntry entry : paletteEntries())
		{
			if (entry.beautyMode == beautyMode && !entry.deleted && entry.palette.getColorCount() == colorCount)
			{
				ids.add(entry.palette.getGuid());
			}
		}
		return ids;
	}

	/** The GUIDs of the feature's usable palettes from the source that hold the number of colours. */
	public static List<String> getPaletteIdsBySource(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType, int colorCount)
	{
		final List<String> ids = new ArrayList<>();
		for (PaletteEntry entry : paletteEntries())
		{
			if (entry.beautyMode == beautyMode && entry.sourceType == sourceType && !entry.deleted
					&& entry.palette.getColorCount() == colorCount)
			{
				ids.add(entry.palette.getGuid());
			}
		}
		return ids;
	}

	/**
	 * The GUIDs of the patterns from the source (any source when null) that the palette can be
	 * used with: those linked with it in the database (where the template import links them),
	 * then those registered with it.
	 */
	public static List<String> getPatternIdsForPalette(String paletteId, YMKPrimitiveData.SourceType sourceType)
	{
		// The database links come first, in their own order; registered links are only appended
		// when not already listed.
		final List<String> ids = new ArrayList<>(ColorPatternRepository.ColorPatternQuery.query(AppContextHolder.getReadableDatabase(), paletteId, sourceType));
		for (PatternEntry entry : patternEntries())
		{
			if ((sourceType == null || entry.sourceType == sourceType) && entry.paletteIds.contains(paletteId)
					&& !ids.contains(entry.pattern.getGuid()))
			{
				ids.add(entry.pattern.getGuid());
			}
		}
		return ids;
	}

	/** The first pattern (any source) that the palette can be used with, read off the calling thread; fails when it has none. */
	public static Single<YMKPrimitiveData.Pattern> getPatternByPaletteId(final String paletteId)
	{
		return loadPatternIdsForPalette(paletteId, null).map(new io.reactivex.functions.Function<List<String>, YMKPrimitiveData.Pattern>()
		{
			@Override
			public YMKPrimitiveData.Pattern apply(List<String> ids)
			{
				// An empty list fails the Single instead of giving NONE.
				if (ids.isEmpty())
				{
					throw new IllegalStateException("no pattern for palette " + paletteId);
				}
				return getPattern(ids.get(0));
			}
		});
	}

	/** The palette GUID that the panels use for a product's palette: the palette itself when registered, else the first palette of the SKU with that GUID. */
	public static String getProductPanelId(String paletteId)
	{
		// A null id returns null. A registered palette is its own panel id.
		if (paletteId == null || hasPalette(paletteId))
		{
			return paletteId;
		}
		// Otherwise the id is looked up as a SKU GUID.
		final List<String> skuPalettes = getSkuPaletteIds(paletteId);
		// With no registered palette in the SKU, the id is given back unchanged.
		return skuPalettes.isEmpty() ? paletteId : skuPalettes.get(0);
	}

	/** A copy of the colours of the palette with this GUID; empty for an unknown one. */
	public static List<YMKPrimitiveData.Color> getColors(String paletteGuid)
	{
		return getColors(getPalette(paletteGuid));
	}

	/** The palette a colour request describes: its palette GUID with the colours of its colour items, in order. */
	public static YMKPrimitiveData.Palette getPalette(ApplyEffectCtrl.ColorRequest request)
	{
		// A missing "palette" setting gives a palette with an empty GUID.
		final Object guid = request.getSettings().get("palette");
		final YMKPrimitiveData.Palette palette = new YMKPrimitiveData.Palette(guid == null ? "" : guid.toString());
		final List<YMKPrimitiveData.Color> colors = new ArrayList<>();
		final Object items = request.getSettings().get("colorItems");
		if (items instanceof List)
		{
			for (Object item : (List<?>) items)
			{
				// Only eye shadow colour items add colours; other entries are skipped.
				if (item instanceof com.pf.makeupcam.camera.EyeShadowLook.EyeShadowColorItem)
				{
					colors.addAll(((com.pf.makeupcam.camera.EyeShadowLook.EyeShadowColorItem) item).getColors());
				}
			}
		}
		palette.setColors(colors);
		return palette;
	}

	/** The colours of the pattern the effect parameters name. */
	public static List<YMKPrimitiveData.Color> getEffectColors(ApplyEffectCtrl.EffectParams params)
	{
		final Object patternId = params.getSettings().get("pattern");
		// A missing "pattern" setting is read as "", which getPattern treats as unknown unless ""
		// is registered.
		return getPatternColors(patternId == null ? "" : patternId.toString());
	}

	/** The pattern each feature last applied. */
	private static final Map<BeautyMode, String> SAVED_PATTERN_IDS = Collections.synchronizedMap(new EnumMap<BeautyMode, String>(BeautyMode.class));

	/** Keeps the pattern as the feature's last applied pattern. */
	public static void savePatternId(BeautyMode beautyMode, String patternId)
	{
		// A null feature throws, since EnumMap takes no null keys. A null pattern id is kept and
		// read back as "".
		SAVED_PATTERN_IDS.put(beautyMode, patternId);
	}

	/** The items a request applies: its pattern with the colours of its palette, as one colour data. */
	public static List<YMKPrimitiveData.ColorData> toApplyItems(ApplyEffectCtrl.ApplyRequest params)
	{
		final Object pattern = params.getSettings().get("pattern");
		final Object palette = params.getSettings().get("palette");
		final String paletteId = palette == null ? "" : palette.toString();
		// The colours are read when the list is built, not when it is applied.
		return Collections.singletonList(new YMKPrimitiveData.ColorData(pattern == null ? "" : pattern.toString(),
				paletteId, getColors(paletteId)));
	}

	/** The user selected the pattern for the feature: it becomes the feature's kept pattern. */
	public static void setSelected(BeautyMode beautyMode, String patternId)
	{
		savePatternId(beautyMode, patternId);
	}

	/** {@link #getSkuPaletteIdsOf}: the registered palettes the SKU lists, of the sub types (any when empty). */
	public static List<String> getPaletteIds(String skuGuid, Collection<ItemSubType> subTypes)
	{
		return getSkuPaletteIdsOf(skuGuid, subTypes);
	}

	/** The feature's last applied pattern, or "" when none was kept. */
	public static String getSavedPatternId(BeautyMode beautyMode)
	{
		final String id = SAVED_PATTERN_IDS.get(beautyMode);
		return id == null ? "" : id;
	}

	/** The settings kept for the pattern worn with the palette: {@link #getCachedColorData}. */
	public static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getPaletteExtra(String patternId, String paletteId)
	{
		return getCachedColorData(patternId, paletteId);
	}

	/** {@link #getPatternIdsForPalette}, read off the calling thread. */
	public static Single<List<String>> loadPatternIdsForPalette(final String paletteId, final YMKPrimitiveData.SourceType sourceType)
	{
		return Single.fromCallable(new Callable<List<String>>()
		{
			@Override
			public List<String> call()
			{
				return getPatternIdsForPalette(paletteId, sourceType);
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/**
	 * The GUID of the first palette that the pattern is used with (as registered, else as linked
	 * in the database), or "" when it has none.
	 */
	public static String getPaletteIdOfPattern(String patternId)
	{
		final PatternEntry entry = patternId == null ? null : PATTERNS.get(patternId);
		if (entry != null && !entry.paletteIds.isEmpty())
		{
			// The first registered palette wins over any database link.
			return entry.paletteIds.get(0);
		}
		// A null pattern skips the database query.
		final List<String> linked = patternId == null ? Collections.<String>emptyList()
				: ColorPatternRepository.ColorPatternQuery.findPaletteIds(AppContextHolder.getReadableDatabase(), patternId, null);
		return linked.isEmpty() ? "" : linked.get(0);
	}

	/** Whether the pattern is one of the eyelashes (and not, e.g., of the mascara). */
	public static boolean isEyelashPattern(String patternGuid)
	{
		final PatternEntry entry = patternGuid == null ? null : PATTERNS.get(patternGuid);
		return entry != null && entry.beautyMode == BeautyMode.EYE_LASHES;
	}

	/** The position of the palette among those the pattern is used with, -1 when it is not one of them. */
	public static int indexOf(String patternGuid, String paletteGuid)
	{
		final PatternEntry entry = patternGuid == null ? null : PATTERNS.get(patternGuid);
		// -1 also for an unknown pattern or a null palette GUID.
		return entry == null ? -1 : entry.paletteIds.indexOf(paletteGuid);
	}

	/** A copy of the pattern's own colours, empty for an unknown pattern. */
	public static List<YMKPrimitiveData.Color> getPatternColors(String patternGuid)
	{
		// An unknown pattern gives the colours of Pattern.NONE, copied.
		return new ArrayList<>(getPattern(patternGuid).<YMKPrimitiveData.Color>getColors());
	}

	/** The masks of the pattern (its shapes), empty for an unknown pattern. */
	public static List<YMKPrimitiveData.Mask> getMasks(String patternGuid)
	{
		final PatternEntry entry = patternGuid == null ? null : PATTERNS.get(patternGuid);
		// A copy, so changes by the caller leave the registry alone.
		return entry == null ? new ArrayList<YMKPrimitiveData.Mask>() : new ArrayList<>(entry.masks);
	}

	/** The original look (no makeup): the looks panels' first entry, known whether or not a template lists it. */
	private static final YMKPrimitiveData.Look ORIGINAL_LOOK =
			new YMKPrimitiveData.Look("default_original_looks", "", YMKPrimitiveData.SourceType.DEFAULT, "");

	/** The look of the GUID, or the original look (no makeup) for an unknown one, as the looks panels take it. */
	public static YMKPrimitiveData.Look getLook(String guid)
	{
		final YMKPrimitiveData.Look look = findLook(guid);
		return look != null ? look : ORIGINAL_LOOK;
	}

	/** The look of the GUID, or null for an unknown one. */
	private static YMKPrimitiveData.Look findLook(String guid)
	{
		openDatabase(); // the built-in looks become known as it opens
		final LookEntry entry = guid == null ? null : LOOKS.get(guid);
		// A registered look wins, even one under the original look's GUID. The original look's
		// GUID is answered without registration. A null GUID gives null.
		return entry != null ? entry.look : ORIGINAL_LOOK.getGuid().equals(guid) ? ORIGINAL_LOOK : null;
	}

	/** What the camera keeps of the look of the GUID (known looks are all here), or null for an unknown one. */
	public static YMKPrimitiveData.LookInfo getLookInfo(String guid)
	{
		final YMKPrimitiveData.Look look = findLook(guid);
		// Every known look, the original look included, is reported with the flag true.
		return look != null ? new YMKPrimitiveData.LookInfo(guid, look.getSourceType(), true) : null;
	}

	/** The row type of the look, NONE for an unknown one. */
	public static LookType getLookType(String guid)
	{
		// Unlike findLook, this does not open the database first, so it sees only the looks
		// registered so far.
		final LookEntry entry = guid == null ? null : LOOKS.get(guid);
		return entry != null ? entry.lookType : LookType.NONE;
	}

	/** Reads the row type of the look off the main thread and gives it to the consumer on the main thread. */
	public static Disposable observeLookType(final String guid, io.reactivex.functions.Consumer<? super LookType> consumer)
	{
		return Single.fromCallable(new Callable<LookType>()
		{
			@Override
			public LookType call()
			{
				return getLookType(guid);
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).observeOn(AndroidSchedulers.mainThread())
				.subscribe(consumer, AppContextHolder.ERROR_HANDLER);
	}

	/** The shown name of the look, "" for an unknown one. */
	public static String getLookName(String guid)
	{
		final YMKPrimitiveData.Look look = findLook(guid);
		return look == null || look.getName() == null || look.getName().getValue() == null ? "" : look.getName().getValue();
	}

	/**
	 * The GUIDs of the looks from the source whose row type is one of the keys and whose support
	 * mode is one of the names.
	 */
	public static List<String> getLookGuids(Collection<String> lookTypeKeys, Collection<String> supportModeNames, YMKPrimitiveData.SourceType sourceType)
	{
		final List<String> guids = new ArrayList<>();
		for (LookEntry entry : lookEntries())
		{
			// All three must match. Types are compared by getKey, modes by enum name.
			if (entry.look.getSourceType() == sourceType && lookTypeKeys.contains(entry.lookType.getKey())
					&& supportModeNames.contains(entry.supportMode.name()))
			{
				guids.add(entry.look.getGuid());
			}
		}
		return guids;
	}

	/** {@link #getLookGuids}, read off the calling thread. */
	public static Single<List<String>> loadLookGuids(final Collection<String> lookTypeKeys, final Collection<String> supportModeNames, final YMKPrimitiveData.SourceType sourceType)
	{
		// No scheduler is set, so the lookup runs on whatever thread subscribes.
		return Single.fromCallable(new Callable<List<String>>()
		{
			@Override
			public List<String> call()
			{
				return getLookGuids(lookTypeKeys, supportModeNames, sourceType);
			}
		});
	}

	/** The GUIDs of the looks from one of the sources that can be used in one of the modes. */
	public static List<String> getLookIdsBySource(Collection<YMKPrimitiveData.SourceType> sourceTypes, Collection<SupportMode> supportModes)
	{
		final List<String> guids = new ArrayList<>();
		for (LookEntry entry : lookEntries())
		{
			if (sourceTypes.contains(entry.look.getSourceType()) && supportModes.contains(entry.supportMode))
			{
				guids.add(entry.look.getGuid());
			}
		}
		return guids;
	}

	/** The GUIDs of the looks the user made, oldest first. */
	public static Single<List<String>> getUserLookGuids()
	{
		return Single.fromCallable(new Callable<List<String>>()
		{
			@Override
			public List<String> call()
			{
				final List<String> guids = new ArrayList<>();
				for (LookEntry entry : lookEntries())
				{
					// Only USERMADE entries count, in registration order.
					if (entry.lookType == LookType.USERMADE)
					{
						guids.add(entry.look.getGuid());
					}
				}
				return guids;
			}
		});
	}

	/** The GUIDs of the favourite looks that can be used in the live camera, oldest first. */
	public static Single<List<String>> getMakeupCamFavoriteLookGuids()
	{
		return Single.fromCallable(new Callable<List<String>>()
		{
			@Override
			public List<String> call()
			{
				final List<String> guids = new ArrayList<>();
				// Iterating a synchronized set needs its own lock; without it, a concurrent add
				// throws.
				synchronized (FAVORITE_LOOKS)
				{
					for (String guid : FAVORITE_LOOKS)
					{
						// Favourites of looks no longer registered are skipped, not removed.
						final LookEntry entry = LOOKS.get(guid);
						if (entry != null && entry.supportMode.isLive())
						{
							guids.add(guid);
						}
					}
				}
				return guids;
			}
		});
	}

	/** Whether a favourite look that can be used in the live camera is there. */
	public static Single<Boolean> hasFavoriteLooks()
	{
		return getMakeupCamFavoriteLookGuids().map(new io.reactivex.functions.Function<List<String>, Boolean>()
		{
			@Override
			public Boolean apply(List<String> guids)
			{
				// Runs the full favourites query, so its threading is that of
				// getMakeupCamFavoriteLookGuids.
				return !guids.isEmpty();
			}
		});
	}

	/** The last data version given to a look entry. */
	private static final AtomicLong LOOK_VERSIONS = new AtomicLong();

	/** The shown name of the look, "" for none. */
	public static String getLookName(YMKPrimitiveData.Look look)
	{
		return look == null || look.getName() == null || look.getName().getValue() == null ? "" : look.getName().getValue();
	}

	/** The data version of the look as the panels hold it now, "" for an unknown look. */
	public static Single<String> getDataVersion(final String guid)
	{
		return Single.fromCallable(new Callable<String>()
		{
			@Override
			public String call()
			{
				final LookEntry entry = guid == null ? null : LOOKS.get(guid);
				// The version is given as text. It changes on every registration or rename, so
				// callers compare it to see if a look changed.
				return entry != null ? String.valueOf(entry.version) : "";
			}
		});
	}

	/** Whether the look has no thumbnail of its own, so the thumbnail of its collection is shown. */
	public static boolean usesCollectionThumbnail(String guid)
	{
		final YMKPrimitiveData.Look look = findLook(guid);
		// An unknown look also answers true.
		return look == null || look.getThumbnailPath() == null || look.getThumbnailPath().isEmpty();
	}

	/** The GUIDs of the known looks whose source type has one of the names, in registration order. */
	public static Single<List<String>> loadGuidsBySourceTypes(final List<String> sourceTypeNames)
	{
		return Single.fromCallable(new Callable<List<String>>()
		{
			@Override
			public List<String> call()
			{
				final List<String> guids = new ArrayList<>();
				for (LookEntry entry : lookEntries())
				{
					// Names are compared exactly, case included.
					if (sourceTypeNames.contains(entry.look.getSourceType().name()))
					{
						guids.add(entry.look.getGuid());
					}
				}
				return guids;
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** The items (GUID and source) of the known looks of the GUIDs, in the order of the GUIDs; unknown ones are left out. */
	public static Observable<List<YMKPrimitiveData.Item>> loadPrimitiveData(final List<String> guids)
	{
		return Observable.fromCallable(new Callable<List<YMKPrimitiveData.Item>>()
		{
			@Override
			public List<YMKPrimitiveData.Item> call()
			{
				final List<YMKPrimitiveData.Item> items = new ArrayList<>();
				for (String guid : guids)
				{
					// Goes through findLook, so the original look's GUID is kept even when not
					// registered.
					final YMKPrimitiveData.Look look = findLook(guid);
					if (look != null)
					{
						items.add(new YMKPrimitiveData.Item(guid, look.getSourceType()));
					}
				}
				return items;
			}
		});
	}

	/** The GUIDs of the downloaded looks kept here, in registration order. */
	public static Single<List<String>> loadSavedLookIds()
	{
		return loadGuidsBySourceTypes(Collections.singletonList(YMKPrimitiveData.SourceType.DOWNLOAD.name()));
	}

	/** The look registered under the GUID (the look an item starts with), {@link YMKPrimitiveData.Look#NONE} for an unknown one. */
	public static YMKPrimitiveData.Look getDefaultLook(String guid)
	{
		final YMKPrimitiveData.Look look = findLook(guid);
		return look != null ? look : YMKPrimitiveData.Look.NONE;
	}

	/** What the camera keeps of the items' looks, in item order; items of unknown looks are left out. */
	public static Observable<List<YMKPrimitiveData.LookInfo>> loadMetadata(final List<perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectItem.LookItem> items)
	{
		// The GUIDs are copied when this is called; later changes to the items do not reach the
		// query.
		final List<String> guids = new ArrayList<>();
		for (perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectItem.LookItem item : items)
		{
			guids.add(item.getGuid());
		}
		return Observable.fromCallable(new Callable<List<YMKPrimitiveData.LookInfo>>()
		{
			@Override
			public List<YMKPrimitiveData.LookInfo> call()
			{
				final List<YMKPrimitiveData.LookInfo> infos = new ArrayList<>();
				for (String guid : guids)
				{
					final YMKPrimitiveData.LookInfo info = getLookInfo(guid);
					if (info != null)
					{
						infos.add(info);
					}
				}
				return infos;
			}
		});
	}

	/** Whether the item's look is one of the favourites. */
	public static Single<Boolean> queryFavoriteState(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectItem.LookItem look)
	{
		return isFavoriteAsync(look.getGuid());
	}

	/** Whether the item's look is one of the favourites (its long-press menu then offers to remove it). */
	public static Single<Boolean> checkLookState(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging.LookEffectItem.LookItem look)
	{
		return isFavoriteAsync(look.getGuid());
	}

	/** The GUIDs of the favourite looks whose source type has one of the names, oldest first. */
	public static Single<List<String>> getFavoriteLooks(final List<String> sourceTypeNames)
	{
		return Single.fromCallable(new Callable<List<String>>()
		{
			@Override
			public List<String> call()
			{
				final List<String> guids = new ArrayList<>();
				synchronized (FAVORITE_LOOKS)
				{
					for (String guid : FAVORITE_LOOKS)
					{
						final YMKPrimitiveData.Look look = findLook(guid);
						if (look != null && sourceTypeNames.contains(look.getSourceType().name()))
						{
							guids.add(guid);
						}
					}
				}
				return guids;
			}
		});
	}

	/** The GUIDs of the looks that can be used in the live camera, in registration order. */
	public static Single<List<String>> getMakeupLookGuids()
	{
		return Single.fromCallable(new Callable<List<String>>()
		{
			@Override
			public List<String> call()
			{
				final List<String> guids = new ArrayList<>();
				for (LookEntry entry : lookEntries())
				{
					if (entry.supportMode.isLive())
					{
						guids.add(entry.look.getGuid());
					}
				}
				return guids;
			}
		});
	}

	/** Whether the look is known here and has all it needs (downloaded, when it has to be). */
	public static boolean isLookReady(YMKPrimitiveData.Look look)
	{
		// hasLook checks only the registry, so the unregistered original look is never ready here.
		return look != null && hasLook(look.getGuid()) && (!look.isDownloadable() || look.isDownloaded());
	}

	/** Whether the GUID is that of a makeup collection kept in the collection table. */
	public static boolean isCollectionGuid(String guid)
	{
		return isCollectionReady(guid);
	}

	/** Forgets the looks (and their favourite, new and flag marks), so they are fetched again. */
	public static void clearLooks(Collection<String> guids)
	{
		for (String guid : guids)
		{
			// All four marks go, so a look fetched again starts without old favourite, new or flag
			// state.
			LOOKS.remove(guid);
			FAVORITE_LOOKS.remove(guid);
			NEW_LOOKS.remove(guid);
			FLAGGED_LOOKS.remove(guid);
		}
	}

	/**
	 * Reads the kept row of the makeup collection (its templates, of the category; "" for all), so
	 * the collection is ready to show; completes also when it is not kept (the caller checks that).
	 */
	public static Completable getTemplateCategory(final String collectionGuid, String category)
	{
		if (collectionGuid == null)
		{
			return Completable.complete();
		}
		// A collection that is not kept completes normally; the error of getCollectionInfo is
		// dropped.
		return getCollectionInfo(collectionGuid).ignoreElement().onErrorComplete().subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** The last request each live-camera feature applied, with the SKU it came from when known. */
	private static final Map<BeautyMode, ApplyEffectCtrl.ApplyRequest> LAST_REQUESTS = Collections.synchronizedMap(new EnumMap<BeautyMode, ApplyEffectCtrl.ApplyRequest>(BeautyMode.class));
	private static final Map<BeautyMode, SkuMetadata> LAST_REQUEST_SKUS = Collections.synchronizedMap(new EnumMap<BeautyMode, SkuMetadata>(BeautyMode.class));

	/** The last live-camera parameters each feature applied. */
	private static final Map<BeautyMode, LiveMakeupParams> LAST_PARAMS = Collections.synchronizedMap(new EnumMap<BeautyMode, LiveMakeupParams>(BeautyMode.class));

	/** Keeps the request as the feature's current live-camera setting (a single colour, no SKU set). */
	public static void saveSetting(BeautyMode beautyMode, ApplyEffectCtrl.ApplyRequest request)
	{
		LAST_REQUESTS.put(beautyMode, request);
		// The SKU is cleared, so a plain request never pairs with the SKU of an earlier set.
		LAST_REQUEST_SKUS.remove(beautyMode);
	}

	/** Keeps the request as the feature's current live-camera setting, with the SKU (set) it came from. */
	public static void saveSetting(BeautyMode beautyMode, ApplyEffectCtrl.ApplyRequest request, SkuMetadata sku)
	{
		LAST_REQUESTS.put(beautyMode, request);
		LAST_REQUEST_SKUS.put(beautyMode, sku);
	}

	/** Keeps the parameters as the feature's current live-camera parameters. */
	public static void saveSetting(BeautyMode beautyMode, LiveMakeupParams params)
	{
		LAST_PARAMS.put(beautyMode, params);
	}

	/** The GUIDs of the downloaded looks still marked new (not yet seen). */
	private static final Set<String> NEW_LOOKS = Collections.synchronizedSet(new LinkedHashSet<String>());

	/** The GUIDs of the downloaded looks the user flagged. */
	private static final Set<String> FLAGGED_LOOKS = Collections.synchronizedSet(new LinkedHashSet<String>());

	/** The feature's palette colours, read off the calling thread. */
	public static <T extends YMKPrimitiveData.Color> Single<List<T>> queryColors(final YMKPrimitiveData.Palette palette)
	{
		return Single.fromCallable(new Callable<List<T>>()
		{
			@Override
			public List<T> call()
			{
				return getColors(palette);
			}
		});
	}

	/** Whether the look is neither known to the panels nor stored as a downloaded look (so it must be fetched). */
	public static boolean isMissingLocally(String guid)
	{
		// Both the registry and the stored downloaded looks have to miss.
		return !hasLook(guid) && LookInfoDao.query(AppContextHolder.getReadableDatabase(), guid) == null;
	}

	/**
	 * The GUID of the filter the look is shown with, read from the stored downloaded looks; "" when
	 * the look has none or is not stored.
	 */
	public static com.google.common.util.concurrent.ListenableFuture<String> queryTransGuid(String lookGuid)
	{
		if (lookGuid == null || lookGuid.isEmpty())
		{
			return com.google.common.util.concurrent.Futures.immediateFuture("");
		}
		// The database is read on the calling thread; the future is already complete when
		// returned.
		final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look.LookInfo info =
				LookInfoDao.query(AppContextHolder.getReadableDatabase(), lookGuid);
		return com.google.common.util.concurrent.Futures.immediateFuture(
				info == null || info.getFilterGuid() == null ? "" : info.getFilterGuid());
	}

	/** Whether the look of the GUID is known. */
	public static boolean hasLook(String guid)
	{
		return guid != null && LOOKS.containsKey(guid);
	}

	/** The look of the GUID as one item; fails with NoSuchElementException for an unknown look. */
	public static Observable<YMKPrimitiveData.Look> getLookAsync(final String guid)
	{
		// Deferred, so the look is found when each subscriber subscribes, not when this is called.
		return Observable.defer(new Callable<ObservableSource<YMKPrimitiveData.Look>>()
		{
			@Override
			public ObservableSource<YMKPrimitiveData.Look> call()
			{
				final YMKPrimitiveData.Look look = findLook(guid);
				return look != null ? Observable.just(look)
						: Observable.<YMKPrimitiveData.Look>error(new NoSuchElementException("No look " + guid));
			}
		});
	}

	/** The look of the GUID, read where reading may block: never on the main thread. */
	public static YMKPrimitiveData.Look getLookAssertWorkerThread(String guid)
	{
		// Throws on the main thread, because findLook opens the database.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			throw new IllegalStateException("getLookAssertWorkerThread called on the main thread");
		}
		return findLook(guid);
	}

	/** Whether the look is one of the favourites. */
	public static Single<Boolean> isFavoriteAsync(final String guid)
	{
		return Single.fromCallable(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return FAVORITE_LOOKS.contains(guid);
			}
		});
	}

	/**
	 * Takes the look off the favourites: first, whether it was one; second, whether no favourite
	 * is left.
	 */
	public static Single<Pair<Boolean, Boolean>> removeFavoriteLook(final String guid)
	{
		return Single.fromCallable(new Callable<Pair<Boolean, Boolean>>()
		{
			@Override
			public Pair<Boolean, Boolean> call()
			{
				// One lock around remove and isEmpty, so the second answer matches the state right
				// after the removal.
				synchronized (FAVORITE_LOOKS)
				{
					final boolean removed = FAVORITE_LOOKS.remove(guid);
					return Pair.create(removed, FAVORITE_LOOKS.isEmpty());
				}
			}
		});
	}

	/** Whether the look can be used in the live camera. */
	public static Single<Boolean> isLiveLook(final String guid)
	{
		return Single.fromCallable(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				final LookEntry entry = guid == null ? null : LOOKS.get(guid);
				return entry != null && entry.supportMode.isLive();
			}
		});
	}

	/** Gives the look a new name; an unknown look is left alone. */
	public static void renameLook(String guid, String newName)
	{
		// Read and replace under the LOOKS lock, so two renames cannot both start from the same
		// old entry.
		synchronized (LOOKS)
		{
			final LookEntry entry = guid == null ? null : LOOKS.get(guid);
			if (entry != null)
			{
				final YMKPrimitiveData.Look old = entry.look;
				final YMKPrimitiveData.Look renamed = new YMKPrimitiveData.Look(old.getGuid(), newName, old.getSourceType(), old.getThumbnailPath());
				// Putting an existing key keeps the look's place in the LinkedHashMap. The new
				// entry gets a new data version.
				LOOKS.put(guid, new LookEntry(renamed, entry.lookType, entry.supportMode));
			}
		}
	}

	/** The names of the looks from the source, in registration order. */
	public static List<String> getLookNames(YMKPrimitiveData.SourceType sourceType)
	{
		final List<String> names = new ArrayList<>();
		for (LookEntry entry : lookEntries())
		{
			if (entry.look.getSourceType() == sourceType)
			{
				// Each name is looked up again by GUID, which gives the original look's name only
				// when registered.
				names.add(getLookName(entry.look.getGuid()));
			}
		}
		return names;
	}

	/** Keeps whether the look is still new (not yet seen). */
	public static void setLookNew(YMKPrimitiveData.Look look, boolean isNew)
	{
		if (isNew)
		{
			NEW_LOOKS.add(look.getGuid());
		}
		else
		{
			NEW_LOOKS.remove(look.getGuid());
		}
	}

	/** Keeps whether the user flagged the look. */
	public static void setLookFlag(YMKPrimitiveData.Look look, boolean flag)
	{
		if (flag)
		{
			FLAGGED_LOOKS.add(look.getGuid());
		}
		else
		{
			FLAGGED_LOOKS.remove(look.getGuid());
		}
	}

	/** The colours the user set for a palette used with a pattern (colour picker, custom colours). */
	private static final Map<String, List<YMKPrimitiveData.Color>> CUSTOM_COLORS = Collections.synchronizedMap(new LinkedHashMap<String, List<YMKPrimitiveData.Color>>());

	/** The GUIDs of the patterns still marked new (not yet seen). */
	private static final Set<String> NEW_PATTERNS = Collections.synchronizedSet(new LinkedHashSet<String>());

	/** Copies of the colours, each as a ColorInfo (the most derived colour type), so as the type the caller wants. */
	@SuppressWarnings("unchecked")
	public static <T extends YMKPrimitiveData.Color> List<T> toColorList(Iterable<? extends YMKPrimitiveData.Color> colors)
	{
		final List<T> list = new ArrayList<>();
		if (colors != null)
		{
			for (YMKPrimitiveData.Color color : colors)
			{
				// Every colour is wrapped in a new ColorInfo. The unchecked cast holds only when T
				// is ColorInfo or a supertype; any other T fails where an element is used.
				list.add((T) new YMKPrimitiveData.ColorInfo(color));
			}
		}
		return list;
	}

	/** Copies of the colours as plain colour data, as saveColors keeps them; {@link #toColorList}. */
	public static List<YMKPrimitiveData.Color> toColorData(Iterable<? extends YMKPrimitiveData.Color> colors)
	{
		return PanelDataCenter.<YMKPrimitiveData.Color>toColorList(colors);
	}

	/** Keeps the colours the user set for the palette used with the pattern. */
	public static Completable saveColors(final String paletteGuid, final String patternGuid, final List<? extends YMKPrimitiveData.Color> colors)
	{
		return Completable.fromAction(new Action()
		{
			@Override
			public void run()
			{
				// The colours are converted when the Completable runs, not when saveColors is
				// called.
				CUSTOM_COLORS.put(colorKey(paletteGuid, patternGuid), PanelDataCenter.<YMKPrimitiveData.Color>toColorList(colors));
			}
		});
	}

	/**
	 * The intensity kept for the palette worn with the pattern: of the colours the user set for the
	 * pair, else of the palette's first colour when the pattern is used with the palette; -1 when
	 * none is kept.
	 */
	public static int getIntensity(String patternGuid, String paletteGuid)
	{
		// Colours the user set win. Only the first colour's intensity is given.
		final List<YMKPrimitiveData.Color> custom = CUSTOM_COLORS.get(colorKey(paletteGuid, patternGuid));
		if (custom != null && !custom.isEmpty())
		{
			return custom.get(0).getIntensity();
		}
		final PatternEntry entry = patternGuid == null ? null : PATTERNS.get(patternGuid);
		// The fallback needs a registered link between the pattern and palette (database links do
		// not count) and a usable palette.
		if (entry != null && entry.paletteIds.contains(paletteGuid) && hasPalette(paletteGuid))
		{
			final List<YMKPrimitiveData.Color> colors = getPalette(paletteGuid).getColors();
			if (!colors.isEmpty())
			{
				return colors.get(0).getIntensity();
			}
		}
		return -1;
	}

	private static String colorKey(String paletteGuid, String patternGuid)
	{
		// The key is palette, newline, pattern, for example "p1\np2". isPatternUsed matches on the
		// newline-prefixed pattern part, so the separator must stay the same. A null GUID is
		// written as "null".
		return paletteGuid + '\n' + patternGuid;
	}

	/** The GUIDs of the usable palettes of the feature from the source that hold the number of colours; the first, or "" for none. */
	public static String getFirstPaletteId(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType, int colorCount)
	{
		// The first usable palette in registration order.
		final List<String> ids = getPaletteIdsBySource(beautyMode, sourceType, colorCount);
		return ids.isEmpty() ? "" : ids.get(0);
	}

	/** The feature's usable palettes that hold the number of colours. */
	public static List<YMKPrimitiveData.Palette> getPalettes(BeautyMode beautyMode, int colorCount)
	{
		final List<YMKPrimitiveData.Palette> palettes = new ArrayList<>();
		for (String id : getPaletteIds(beautyMode, colorCount))
		{
			palettes.add(getPalette(id));
		}
		return palettes;
	}

	/** Whether the feature has patterns or palettes from the source. */
	public static boolean hasItems(BeautyMode beautyMode, YMKPrimitiveData.SourceType sourceType)
	{
		// Patterns from the source count whatever their palettes; palettes count only when not
		// deleted.
		if (!getPatternIds(beautyMode, sourceType).isEmpty())
		{
			return true;
		}
		for (PaletteEntry entry : paletteEntries())
		{
			if (entry.beautyMode == beautyMode && entry.sourceType == sourceType && !entry.deleted)
			{
				return true;
			}
		}
		return false;
	}

	/** Whether the pattern (or other item) is still marked new. */
	public static boolean isPatternNew(String guid)
	{
		return guid != null && NEW_PATTERNS.contains(guid);
	}

	/** Keeps whether the pattern is still new (not yet seen). */
	public static void setPatternNew(String guid, boolean isNew)
	{
		if (isNew)
		{
			NEW_PATTERNS.add(guid);
		}
		else
		{
			NEW_PATTERNS.remove(guid);
		}
	}

	/** Whether the look is one the app comes with. */
	public static boolean isBuiltIn(YMKPrimitiveData.Look look)
	{
		final LookEntry entry = look == null ? null : LOOKS.get(look.getGuid());
		// A registered look is built-in only as BUILT_IN. An unregistered one falls back to its
		// own DEFAULT source type.
		return entry != null ? entry.lookType == LookType.BUILT_IN : look != null && look.getSourceType() == YMKPrimitiveData.SourceType.DEFAULT;
	}

	/** Whether the palette is one the app or a template gives (not one the user made). */
	public static boolean isPredefined(String paletteGuid)
	{
		final PaletteEntry entry = paletteGuid == null ? null : PALETTES.get(paletteGuid);
		// Unknown palettes answer false.
		return entry != null && entry.sourceType != YMKPrimitiveData.SourceType.CUSTOM;
	}

	/** The GUIDs of the registered palettes that the SKU (if of one of the sub types, any when none given) lists as items. */
	public static List<String> getSkuPaletteIds(String skuGuid, ItemSubType... subTypes)
	{
		return getSkuPaletteIdsOf(skuGuid, Arrays.asList(subTypes));
	}

	/** {@link #getSkuPaletteIds}, with the sub types as a collection. */
	public static List<String> getSkuPaletteIdsOf(String skuGuid, Collection<ItemSubType> subTypes)
	{
		final List<String> ids = new ArrayList<>();
		for (String id : getSkuItemIds(skuGuid, subTypes))
		{
			if (hasPalette(id))
			{
				ids.add(id);
			}
		}
		return ids;
	}

	/** The GUIDs of the registered patterns and palettes that the SKU (of one of the sub types) lists as items. */
	public static List<String> getSkuTemplates(String skuGuid, ItemSubType... subTypes)
	{
		final List<String> ids = new ArrayList<>();
		for (String id : getSkuItemIds(skuGuid, Arrays.asList(subTypes)))
		{
			if (hasPalette(id) || hasPattern(id))
			{
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * Returns the SKU's item GUIDs, each once, in SKU order. An unknown SKU, a SKU without items
	 * or a SKU of no listed sub type gives an empty list.
	 */
	private static List<String> getSkuItemIds(String skuGuid, Collection<ItemSubType> subTypes)
	{
		final List<String> ids = new ArrayList<>();
		// The second argument is passed as given; its meaning is SkuManager2's.
		final SkuMetadata sku = skuGuid == null ? null : SkuManager2.getDefaultSkuUnit().getSku(skuGuid, true);
		if (sku == null || sku.getItems() == null || !SkuManager2.matchesAnySubType(sku, subTypes))
		{
			return ids;
		}
		for (SkuMetadata.ItemInfo item : sku.getItems())
		{
			if (item.getGuid() != null && !ids.contains(item.getGuid()))
			{
				ids.add(item.getGuid());
			}
		}
		return ids;
	}

	/**
	 * Drops the patterns and palettes of the SKUs, but not those in notRemovable: palettes are
	 * marked deleted, patterns forgotten. The database rows stay as they are.
	 */
	public static boolean deleteSkuTemplates(SQLiteDatabase db, List<String> skuIds, Set<String> notRemovable)
	{
		for (String skuId : skuIds)
		{
			for (String id : getSkuItemIds(skuId, Collections.<ItemSubType>emptyList()))
			{
				if (notRemovable != null && notRemovable.contains(id))
				{
					continue;
				}
				final PaletteEntry palette = PALETTES.get(id);
				if (palette != null)
				{
					// Palettes are only marked, so lookups with includeDeleted still find them.
					// Patterns leave the registry.
					palette.deleted = true;
				}
				PATTERNS.remove(id);
			}
		}
		// Always true; nothing here reports a failure.
		return true;
	}

	/**
	 * The sub patterns of the palette: strings of colour indexes (e.g. "0, 1") for each position
	 * asked, as many consecutive colours as the position has layers (one index each when no
	 * position is given). The query runs on get().
	 */
	public static Supplier<List<String>> getSubPatternIds(final String paletteId, final List<Integer> positions)
	{
		return new Supplier<List<String>>()
		{
			@Override
			public List<String> get()
			{
				return groupColors(paletteId, positions, false);
			}
		};
	}

	/**
	 * The shade ids of the palette, grouped as {@link #getSubPatternIds} groups the colours and
	 * joined with ", " (e.g. "Rose, Sand"). The query runs on get().
	 */
	public static Supplier<List<String>> getShadeIds(final String paletteId, final List<Integer> positions)
	{
		return new Supplier<List<String>>()
		{
			@Override
			public List<String> get()
			{
				return groupColors(paletteId, positions, true);
			}
		};
	}

	/** The shade ids of the palette's two-colour blends, as a hair dye mixes them. */
	public static Supplier<List<String>> getHairDyeShadeIds(String paletteId)
	{
		return getShadeIds(paletteId, Collections.singletonList(TemplateConsts.PatternPosition.combine(
				TemplateConsts.PatternPosition.HIGHLIGHT, TemplateConsts.PatternPosition.CONTOUR)));
	}

	/** The further options of a palette (its single colours and their blends), as its sub patterns. */
	public static Supplier<List<String>> getSecondaryIds(String paletteId)
	{
		return getSubPatternIds(paletteId, null);
	}

	/**
	 * Splits the palette's colours into runs of consecutive colours, one run length per position.
	 * Each run is given as its indexes or as its colours' ids.
	 */
	private static List<String> groupColors(String paletteId, List<Integer> positions, boolean shadeIds)
	{
		final List<String> groups = new ArrayList<>();
		final YMKPrimitiveData.Palette palette = getPalette(paletteId);
		if (palette == null)
		{
			return groups;
		}
		final List<YMKPrimitiveData.Color> colors = palette.getColors();
		final List<Integer> layers = new ArrayList<>();
		if (positions == null || positions.isEmpty())
		{
			layers.add(1);
		}
		else
		{
			for (Integer position : positions)
			{
				// A position is a bit mask, and its number of set bits is its layer count.
				// Position 0b101 gives 2 layers; 0 is raised to 1.
				layers.add(Math.max(1, Integer.bitCount(position)));
			}
		}
		for (int size : layers)
		{
			// Runs do not overlap, and a tail too short for a full run is dropped. With 5 colours
			// and 2 layers, the runs are "0, 1" and "2, 3".
			for (int start = 0; start + size <= colors.size(); start += size)
			{
				final List<String> parts = new ArrayList<>();
				for (int i = start; i < start + size; i++)
				{
					parts.add(shadeIds ? String.valueOf(colors.get(i).getId()) : String.valueOf(i));
				}
				final String group = android.text.TextUtils.join(", ", parts);
				// The same run from two positions is listed once.
				if (!groups.contains(group))
				{
					groups.add(group);
				}
			}
		}
		return groups;
	}

	/**
	 * The GUIDs of the patterns (from the source, any when null) that the palette can be used
	 * with; with a sub pattern given, only those taking as many colours as it names. The query
	 * runs on get().
	 */
	public static Supplier<List<String>> queryPatternIds(final String paletteId, final String subPatternId, final List<Integer> positions, final YMKPrimitiveData.SourceType sourceType)
	{
		return new Supplier<List<String>>()
		{
			@Override
			public List<String> get()
			{
				final List<String> ids = new ArrayList<>();
				// The colour count is the number of comma parts: "0, 2" gives 2. No sub pattern
				// (-1) keeps every pattern.
				final int colorCount = android.text.TextUtils.isEmpty(subPatternId) ? -1 : subPatternId.split(",").length;
				for (String id : getPatternIdsForPalette(paletteId, sourceType))
				{
					final PatternEntry entry = PATTERNS.get(id);
					// Patterns missing from the registry are kept, since their colour count is not
					// known here.
					if (colorCount < 0 || entry == null || entry.colorCount == colorCount)
					{
						ids.add(id);
					}
				}
				return ids;
			}
		};
	}

	/** The colour values the user set for the palette used with the pattern; empty when none are kept. */
	public static List<Integer> getPresetColors(String patternGuid, String paletteGuid)
	{
		final List<Integer> values = new ArrayList<>();
		final List<YMKPrimitiveData.Color> custom = CUSTOM_COLORS.get(colorKey(paletteGuid, patternGuid));
		if (custom != null)
		{
			for (YMKPrimitiveData.Color color : custom)
			{
				values.add(color.getColor());
			}
		}
		return values;
	}

	/** The intensity the user set for the pair's first colour, -1 when none is kept. */
	public static int getFirstValue(String patternGuid, String paletteGuid)
	{
		final List<YMKPrimitiveData.Color> custom = CUSTOM_COLORS.get(colorKey(paletteGuid, patternGuid));
		return custom != null && !custom.isEmpty() ? custom.get(0).getIntensity() : -1;
	}

	/** The shine intensity the user set for the pair's first colour, -1 when none is kept. */
	public static int getSecondValue(String patternGuid, String paletteGuid)
	{
		final List<YMKPrimitiveData.Color> custom = CUSTOM_COLORS.get(colorKey(paletteGuid, patternGuid));
		return custom != null && !custom.isEmpty() ? custom.get(0).getShineIntensity() : -1;
	}

	/** The palette's colours, read off the calling thread: {@link #queryColors}. */
	public static <T extends YMKPrimitiveData.Color> Loading<List<T>> getDefaultColors(YMKPrimitiveData.Palette palette)
	{
		return new Loading<List<T>>(PanelDataCenter.<T>queryColors(palette));
	}

	/**
	 * The colours of the palette worn with the pattern: those the user set for the pair, else the
	 * palette's own.
	 */
	public static Loading<List<YMKPrimitiveData.Color>> getPaletteColors(final String patternId, final String paletteId)
	{
		return new Loading<List<YMKPrimitiveData.Color>>(Single.fromCallable(new Callable<List<YMKPrimitiveData.Color>>()
		{
			@Override
			public List<YMKPrimitiveData.Color> call()
			{
				final List<YMKPrimitiveData.Color> custom = CUSTOM_COLORS.get(colorKey(paletteId, patternId));
				// Colours the user set are copied; otherwise the palette's own colours, or an
				// empty list for an unknown palette.
				return custom != null ? new ArrayList<>(custom) : PanelDataCenter.<YMKPrimitiveData.Color>getColors(getPalette(paletteId));
			}
		}));
	}

	/**
	 * The colours a sub palette of the palette picks from when worn with the pattern: all of the
	 * palette's ({@link #getPaletteColors}); the sub palette's colour indices choose among them.
	 */
	public static Loading<List<YMKPrimitiveData.Color>> getSubPaletteColors(final String patternId, final String paletteId, final String subPaletteId)
	{
		return getPaletteColors(patternId, paletteId);
	}

	/** A load that callers may also read at once: {@link #getValue()} waits for the value. */
	public static final class Loading<T> extends Single<T>
	{
		private final Single<T> source;

		Loading(Single<T> source)
		{
			this.source = source;
		}

		@Override
		protected void subscribeActual(io.reactivex.SingleObserver<? super T> observer)
		{
			// Each subscription runs the source again.
			source.subscribe(observer);
		}

		/** The loaded value, as the type the caller reads it as; waits until it is loaded. */
		@SuppressWarnings("unchecked")
		public <V> V getValue()
		{
			// Blocks the calling thread until the source gives a value and throws its error. The
			// cast to V is unchecked.
			return (V) blockingGet();
		}
	}

	/** The palette's colours as the colour data the stylist applies (no pattern). */
	public static List<YMKPrimitiveData.ColorData> getColorList(YMKPrimitiveData.Palette palette)
	{
		final List<YMKPrimitiveData.ColorData> list = new ArrayList<>();
		if (palette != null)
		{
			// An empty pattern GUID means no pattern. A null palette gives an empty list.
			list.add(new YMKPrimitiveData.ColorData("", palette.getGuid(), PanelDataCenter.<YMKPrimitiveData.Color>getColors(palette)));
		}
		return list;
	}

	/** Keeps the parameters as the feature's current live-camera parameters: {@link #saveSetting(BeautyMode, LiveMakeupParams)}. */
	public static void saveMakeupParams(BeautyMode beautyMode, com.pf.makeupcam.camera.MakeupCamParams params)
	{
		saveSetting(beautyMode, params);
	}

	/** Keeps the request of a SKU set as the feature's current setting: {@link #saveSetting(BeautyMode, ApplyEffectCtrl.ApplyRequest, SkuMetadata)}. */
	public static void saveSkuSetSetting(BeautyMode beautyMode, ApplyEffectCtrl.ApplyRequest request, SkuMetadata sku)
	{
		saveSetting(beautyMode, request, sku);
	}

	/**
	 * The colour positions of the SKU's palette that the pattern wears, one per colour (0, 1, ...),
	 * as a two-colour scheme pairs them with its colours; read from the palette when get() is called.
	 */
	public static com.google.common.base.Supplier<List<Integer>> getSkuIds(final String patternId, final String paletteId, final String skuId)
	{
		// Memoized: the list is built on the first get() and the same list is returned after that.
		return com.google.common.base.Suppliers.memoize(new com.google.common.base.Supplier<List<Integer>>()
		{
			@Override
			public List<Integer> get()
			{
				// The palette's own GUID is used when it is registered or no SKU is named.
				// Otherwise the SKU's panel palette is used.
				final YMKPrimitiveData.Palette palette = getPalette(hasPalette(paletteId) || skuId == null || skuId.isEmpty() ? paletteId : getProductPanelId(skuId));
				final List<Integer> positions = new ArrayList<>();
				final int count = palette != null ? palette.getColorCount() : 0;
				for (int i = 0; i < count; ++i)
				{
					positions.add(i);
				}
				return positions;
			}
		});
	}

	/**
	 * The colours kept in the cache for the palette and colour, as the comma-separated integers of
	 * its entry ("12, 34" gives [12, 34]); empty when nothing is cached. The entry is kept per
	 * palette and colour, so every sub pattern of the colour shares it.
	 */
	public static Single<List<Integer>> getCachedColors(final String paletteGuid, final String colorId, final String subPatternId)
	{
		return Single.fromCallable(new Callable<List<Integer>>()
		{
			@Override
			public List<Integer> call()
			{
				final ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData data = getCachedLipstick(paletteGuid, colorId);
				final List<Integer> colors = new ArrayList<>();
				if (data != null && data.getColors() != null)
				{
					// Empty parts are skipped. A part that is not a number throws
					// NumberFormatException, which fails the Single.
					for (String color : data.getColors().split(","))
					{
						if (!color.trim().isEmpty())
						{
							colors.add(Integer.parseInt(color.trim()));
						}
					}
				}
				return colors;
			}
		});
	}

	/** The settings kept for the pattern worn with the palette: {@link #getCachedLipstick}. */
	public static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getCachedColorData(String patternId, String paletteId)
	{
		return getCachedLipstick(patternId, paletteId);
	}

	/** The brow settings kept for the pattern worn with the colour (note: colour first). */
	public static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getCachedEyebrowData(String paletteId, String patternId)
	{
		return getCachedLipstick(patternId, paletteId);
	}

	/** The settings kept for the SKU colour (palette) worn with the pattern. */
	public static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getCachedSetting(String paletteId, String patternId)
	{
		return getCachedLipstick(patternId, paletteId);
	}

	/** The lipstick settings kept for the lipstick type (its name stands for the pattern) worn with the colour. */
	public static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getLipstickColor(String lipstickType, String paletteId)
	{
		return getCachedLipstick(lipstickType, paletteId);
	}

	/** The first pattern the palette is worn with, read on get(); {@link YMKPrimitiveData.Pattern#NONE} when it has none. */
	public static Supplier<YMKPrimitiveData.Pattern> getPatternOf(final String paletteId)
	{
		return new Supplier<YMKPrimitiveData.Pattern>()
		{
			@Override
			public YMKPrimitiveData.Pattern get()
			{
				final List<String> ids = getPatternIdsForPalette(paletteId, null);
				// The first of the database links, then the registered ones.
				return ids.isEmpty() ? YMKPrimitiveData.Pattern.NONE : getPattern(ids.get(0));
			}
		};
	}

	/** The pattern of the GUID: {@link #getPattern(String)}. */
	public static YMKPrimitiveData.Pattern getPatternType(String patternGuid)
	{
		return getPattern(patternGuid);
	}

	/**
	 * The intensities of the palette's colours worn with the pattern, read on get(): those the
	 * user set, else the palette's own.
	 */
	public static Supplier<List<Integer>> getIntensities(final String patternGuid, final String paletteGuid, final String subPaletteGuid)
	{
		return new Supplier<List<Integer>>()
		{
			@Override
			public List<Integer> get()
			{
				final List<YMKPrimitiveData.Color> custom = CUSTOM_COLORS.get(colorKey(paletteGuid, patternGuid));
				// A kept list is used even when empty, unlike getColors(String, String, String),
				// which falls back.
				final List<YMKPrimitiveData.Color> colors = custom != null ? custom
						: PanelDataCenter.<YMKPrimitiveData.Color>getColors(getPalette(subPaletteGuid != null ? subPaletteGuid : paletteGuid));
				final List<Integer> values = new ArrayList<>();
				for (YMKPrimitiveData.Color color : colors)
				{
					values.add(color.getIntensity());
				}
				return values;
			}
		};
	}

	/** The intensities of the palette's colours worn with the pattern (those the user set, else the palette's own). */
	public static List<Integer> getIntensities(String patternGuid, String paletteGuid)
	{
		// The palette stands for its own sub palette, so the palette's own colours are read.
		return getIntensities(patternGuid, paletteGuid, paletteGuid).get();
	}

	/** The intensities the palette's own colours have (not those the user set). */
	public static List<Integer> getDefaultIntensities(String patternGuid, String paletteGuid)
	{
		final List<Integer> values = new ArrayList<>();
		for (YMKPrimitiveData.Color color : PanelDataCenter.<YMKPrimitiveData.Color>getColors(getPalette(paletteGuid)))
		{
			values.add(color.getIntensity());
		}
		return values;
	}

	/** {@link #getIntensities(String, String)}, read off the calling thread. */
	public static Single<List<Integer>> queryIntensities(final String patternGuid, final String paletteGuid)
	{
		return Single.fromCallable(new Callable<List<Integer>>()
		{
			@Override
			public List<Integer> call()
			{
				return getIntensities(patternGuid, paletteGuid);
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** {@link #queryIntensities}, under the name the brow panels use. */
	public static Single<List<Integer>> getColorIntensities(String patternGuid, String paletteGuid)
	{
		return queryIntensities(patternGuid, paletteGuid);
	}

	/** {@link #queryIntensities} (note: colour first). */
	public static Single<List<Integer>> loadPatternIntensities(String paletteGuid, String patternGuid)
	{
		return queryIntensities(patternGuid, paletteGuid);
	}

	/**
	 * The intensities of the sub palette's colours worn with the pattern (the sub palette names the
	 * palette's colours by their indexes, e.g. "0, 2"; all of them when empty), read off the calling thread.
	 */
	public static Single<List<Integer>> querySubPaletteIntensities(final String patternGuid, final String paletteGuid, final String subPaletteGuid)
	{
		return Single.fromCallable(new Callable<List<Integer>>()
		{
			@Override
			public List<Integer> call()
			{
				final List<Integer> intensities = getIntensities(patternGuid, paletteGuid);
				final List<Integer> values = new ArrayList<>();
				// Each part is an index into the intensities. "0, 2" on [40, 60, 80] gives [40,
				// 80]. An index out of range throws, failing the Single.
				for (String index : android.text.TextUtils.isEmpty(subPaletteGuid) ? new String[0] : subPaletteGuid.split(","))
				{
					values.add(intensities.get(Integer.parseInt(index.trim())));
				}
				// An empty or missing sub palette gives all the intensities.
				return values.isEmpty() ? intensities : values;
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** The intensity kept for the palette used with the pattern (note: palette first): {@link #getIntensity}. */
	public static int getPaletteIntensity(String paletteGuid, String patternGuid)
	{
		return getIntensity(patternGuid, paletteGuid);
	}

	/** The order in which the pattern's masks take the palette's colours: the palette order, one position a colour. */
	public static List<Integer> loadColorIndices(String patternGuid, String paletteGuid)
	{
		final List<Integer> indices = new ArrayList<>();
		final int count = getPalette(paletteGuid).getColorCount();
		for (int i = 0; i < count; ++i)
		{
			indices.add(i);
		}
		return indices;
	}

	/** {@link #loadColorIndices}, under the name the consultation uses. */
	public static List<Integer> getPatternIndexes(String patternGuid, String paletteGuid)
	{
		return loadColorIndices(patternGuid, paletteGuid);
	}

	/**
	 * The palette colours a sub pattern takes, read off the calling thread: the positions the sub
	 * pattern id lists (e.g. "0,2"), else the whole palette order.
	 */
	public static Single<List<Integer>> loadSubColorIndices(final String patternGuid, final String paletteGuid, final String subPatternId)
	{
		return Single.fromCallable(new Callable<List<Integer>>()
		{
			@Override
			public List<Integer> call()
			{
				final List<Integer> indices = new ArrayList<>();
				if (!android.text.TextUtils.isEmpty(subPatternId))
				{
					try
					{
						// All or nothing: one part that is not a number, such as "0,x", drops the
						// parsed ones and falls back to the palette order.
						for (String part : subPatternId.split(","))
						{
							indices.add(Integer.parseInt(part.trim()));
						}
						return indices;
					} catch (NumberFormatException e)
					{
						indices.clear();
					}
				}
				return loadColorIndices(patternGuid, paletteGuid);
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** The first usable palettes of the feature (at most pageSize), in registration order. */
	public static List<YMKPrimitiveData.Palette> getHairDyeItems(BeautyMode beautyMode, int pageSize)
	{
		final List<YMKPrimitiveData.Palette> palettes = new ArrayList<>();
		for (PaletteEntry entry : paletteEntries())
		{
			// A pageSize of 0 or less gives an empty list.
			if (palettes.size() >= pageSize)
			{
				break;
			}
			if (entry.beautyMode == beautyMode && !entry.deleted)
			{
				palettes.add(entry.palette);
			}
		}
		return palettes;
	}

	/** Whether the SKU is a mascara one (of the mascara sub type). */
	public static boolean isMascaraSku(String skuGuid)
	{
		final SkuMetadata sku = skuGuid == null ? null : SkuManager2.getDefaultSkuUnit().getSku(skuGuid, true);
		return sku != null && SkuTemplateUtils.hasSubType(sku, ItemSubType.MASCARA);
	}

	/** The palette a paired pattern is worn with by default: {@link #getPaletteIdOfPattern}. */
	public static String getDefaultPaletteGuid(String patternGuid)
	{
		return getPaletteIdOfPattern(patternGuid);
	}

	/** The GUIDs of the feature's patterns, the user's own (custom) ones only when asked. */
	public static List<String> getPanelKeys(BeautyMode beautyMode, boolean includeCustom)
	{
		final List<String> ids = new ArrayList<>();
		for (PatternEntry entry : patternEntries())
		{
			if (entry.beautyMode == beautyMode && (includeCustom || entry.sourceType != YMKPrimitiveData.SourceType.CUSTOM))
			{
				ids.add(entry.pattern.getGuid());
			}
		}
		return ids;
	}

	/** The GUIDs of the feature's patterns that are linked with no palette (worn on their own). */
	public static List<String> getExtraPatternIds(BeautyMode beautyMode)
	{
		final List<String> ids = new ArrayList<>();
		for (PatternEntry entry : patternEntries())
		{
			if (entry.beautyMode == beautyMode && entry.paletteIds.isEmpty())
			{
				ids.add(entry.pattern.getGuid());
			}
		}
		return ids;
	}

	/** The masks of the pattern: {@link #getMasks}. */
	public static List<YMKPrimitiveData.Mask> getPatternMasks(String patternGuid)
	{
		return getMasks(patternGuid);
	}

	/** Whether the pattern is known here (so it can be applied); the SKU is not needed for that. */
	public static boolean isPatternReady(String skuGuid, String patternGuid)
	{
		return hasPattern(patternGuid);
	}

	/** Forgets the pattern (and its new mark); gives whether it was known. The flag says whether its files may go too. */
	public static Single<Boolean> deletePattern(final String patternGuid, final boolean deleteFiles)
	{
		return Single.fromCallable(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				NEW_PATTERNS.remove(patternGuid);
				return patternGuid != null && PATTERNS.remove(patternGuid) != null;
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** The first built-in eye shadow palette, "" when there is none. */
	public static String getDefaultEyeShadowPaletteId()
	{
		for (PaletteEntry entry : paletteEntries())
		{
			if (entry.beautyMode == BeautyMode.EYE_SHADOW && entry.sourceType == YMKPrimitiveData.SourceType.DEFAULT && !entry.deleted)
			{
				return entry.palette.getGuid();
			}
		}
		return "";
	}

	/** The built-in lipstick palettes of more than one colour (the variant series). */
	public static List<String> getVariantPaletteIds()
	{
		final List<String> ids = new ArrayList<>();
		for (PaletteEntry entry : paletteEntries())
		{
			if (entry.beautyMode == BeautyMode.LIP_STICK && entry.sourceType == YMKPrimitiveData.SourceType.DEFAULT
					&& !entry.deleted && entry.palette.getColorCount() > 1)
			{
				ids.add(entry.palette.getGuid());
			}
		}
		return ids;
	}

	/** The usable lipstick palettes of the style. */
	public static List<String> getStylePaletteIds(YMKPrimitiveData.LipstickStyle.Style style)
	{
		final List<String> ids = new ArrayList<>();
		for (PaletteEntry entry : paletteEntries())
		{
			if (entry.beautyMode == BeautyMode.LIP_STICK && !entry.deleted && styleOf(entry.palette) == style)
			{
				ids.add(entry.palette.getGuid());
			}
		}
		return ids;
	}

	/**
	 * The lipstick style of the palette: ombre when it has an ombre range, upper/lower when it has
	 * two colours, else none; null for an unknown palette.
	 */
	public static YMKPrimitiveData.LipstickStyle getLipstickStyle(String paletteGuid)
	{
		final YMKPrimitiveData.Palette palette = paletteGuid == null ? null : getPalette(paletteGuid);
		return palette == null ? null : new YMKPrimitiveData.LipstickStyle(palette.getGuid(), palette.getName(), styleOf(palette));
	}

	/** The string naming the lipstick style (one tone, two colours or ombre) for a label. */
	public static int getTypeNameResId(YMKPrimitiveData.LipstickStyle.Style style)
	{
		if (style == YMKPrimitiveData.LipstickStyle.Style.OMBRE)
		{
			return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.string.lipstick_makeupcam_category_ombre;
		}
		return style == YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER
				? perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.string.lipstick_makeupcam_category_two_colors
				: perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.string.lipstick_makeupcam_category_one_tone;
	}

	private static YMKPrimitiveData.LipstickStyle.Style styleOf(YMKPrimitiveData.Palette palette)
	{
		// A non-negative ombre range makes the palette ombre. It is checked first, so a two-colour
		// ombre palette is ombre, not upper/lower.
		if (palette.getOmbreRange() >= 0F)
		{
			return YMKPrimitiveData.LipstickStyle.Style.OMBRE;
		}
		return palette.getColorCount() == 2 ? YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER : YMKPrimitiveData.LipstickStyle.Style.NONE;
	}

	/** The effects of each panel (downloadable set of makeup), by panel GUID. */
	private static final Map<String, List<YMKPrimitiveData.Effect>> PANEL_EFFECTS = Collections.synchronizedMap(new LinkedHashMap<String, List<YMKPrimitiveData.Effect>>());

	/** The GUIDs of the looks, palettes and patterns still marked as preinstalled defaults. */
	private static final Set<String> DEFAULT_ITEMS = Collections.synchronizedSet(new LinkedHashSet<String>());

	/**
	 * Reads a template file in folder (see {@link TemplateUtils#parseTemplate}), replacing the items it names, and
	 * stores what it read (the transaction the source names, e.g. a SKU's template added).
	 */
	public static TemplateUtils.TemplateParseResult parseTemplate(String folder, String fileName, YMKPrimitiveData.SourceType sourceType,
			YMKDbTransaction.Source source)
	{
		Log.info("PanelDataCenter", "parseTemplate " + fileName + " in " + folder + " for " + source);
		// Nothing is stored when parsing failed. The result, with its exception, is still returned
		// to the caller.
		final TemplateUtils.TemplateParseResult result = TemplateUtils.parseTemplate(folder, fileName, sourceType, true, "", Collections.<String>emptyList());
		if (result.getException() == null)
		{
			TemplateUtils.persist(result);
		}
		return result;
	}

	/** Keeps the effects of a panel. */
	public static void registerEffects(String panelGuid, List<YMKPrimitiveData.Effect> effects)
	{
		// A copy, so later changes to the caller's list do not reach the kept effects.
		PANEL_EFFECTS.put(panelGuid, new ArrayList<>(effects));
	}

	/** The effects kept for the panel, empty when none are. */
	public static List<YMKPrimitiveData.Effect> getEffects(YMKPrimitiveData.Panel panel)
	{
		final List<YMKPrimitiveData.Effect> effects = panel == null ? null : PANEL_EFFECTS.get(panel.getGuid());
		return effects != null ? new ArrayList<>(effects) : new ArrayList<YMKPrimitiveData.Effect>();
	}

	/** The effects of a parsed effect list, as a new list (empty for none). */
	public static List<YMKPrimitiveData.Effect> getEffects(YMKPrimitiveData.EffectList effectList)
	{
		return effectList != null ? new ArrayList<YMKPrimitiveData.Effect>(effectList) : new ArrayList<YMKPrimitiveData.Effect>();
	}

	/** The effects kept for the look (a look is a panel of effects), empty when none are. */
	public static List<YMKPrimitiveData.Effect> getEffectsOfLook(YMKPrimitiveData.LookData lookData)
	{
		final List<YMKPrimitiveData.Effect> effects = lookData == null ? null : PANEL_EFFECTS.get(lookData.getGuid());
		return effects != null ? new ArrayList<>(effects) : new ArrayList<YMKPrimitiveData.Effect>();
	}

	/** The data of the known look of the GUID as one item; fails with NoSuchElementException for an unknown look. */
	public static Observable<YMKPrimitiveData.LookData> getLookData(final String guid)
	{
		return getLookAsync(guid).map(new io.reactivex.functions.Function<YMKPrimitiveData.Look, YMKPrimitiveData.LookData>()
		{
			@Override
			public YMKPrimitiveData.LookData apply(YMKPrimitiveData.Look look)
			{
				return new YMKPrimitiveData.LookData(look.getGuid());
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** The look the data is of: {@link #getDefaultLook}. */
	public static YMKPrimitiveData.Look convertLook(YMKPrimitiveData.LookData lookData)
	{
		return getDefaultLook(lookData == null ? null : lookData.getGuid());
	}

	/** The effects a JSON list (as kept with a saved photo) describes; empty for an empty text. */
	public static YMKPrimitiveData.EffectList parseEffectList(String json)
	{
		final YMKPrimitiveData.EffectList list = android.text.TextUtils.isEmpty(json) ? null
				: BaseResponse.GSON.fromJson(json, YMKPrimitiveData.EffectList.class);
		return list != null ? list : new YMKPrimitiveData.EffectList();
	}

	/** The shown name (a string resource) of a lipstick pattern type: ombre, two colours, else one tone. */
	public static int getPatternNameRes(String patternTypeName)
	{
		// Locale.US keeps the upper-casing locale-free (e.g. no dotless I). "OMBRE" is checked
		// before "TWO".
		final String name = patternTypeName == null ? "" : patternTypeName.toUpperCase(Locale.US);
		if (name.contains("OMBRE"))
		{
			return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.string.lipstick_makeupcam_category_ombre;
		}
		if (name.contains("TWO"))
		{
			return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.string.lipstick_makeupcam_category_two_colors;
		}
		return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.string.lipstick_makeupcam_category_one_tone;
	}

	/** The GUIDs of the feature's usable palettes that hold the number of colours: {@link #getPaletteIds(BeautyMode, int)}. */
	public static List<String> getFeaturePaletteIds(BeautyMode beautyMode, int colorCount)
	{
		return getPaletteIds(beautyMode, colorCount);
	}

	/** The GUIDs of the usable two-colour lipstick palettes. */
	public static List<String> getAllTwoColorLipstickPalettes()
	{
		return getPaletteIds(BeautyMode.LIP_STICK, 2);
	}

	/** Whether the look has a newer version to download. */
	public static boolean needsUpdate(YMKPrimitiveData.Look look)
	{
		return look != null && look.isUpdateRequired();
	}

	/** Whether the look is not wholly here (neither known nor stored as downloaded): {@link #isMissingLocally}. */
	public static boolean isLookIncomplete(String guid)
	{
		return isMissingLocally(guid);
	}

	/** Forgets the looks and gives up their downloaded rows, off the calling thread. */
	public static Completable deleteLooks(final Collection<String> guids)
	{
		return Completable.fromAction(new Action()
		{
			@Override
			public void run()
			{
				// The registry and marks are cleared before the database rows are deleted.
				clearLooks(guids);
				for (String guid : guids)
				{
					LookInfoDao.delete(AppContextHolder.getWritableDatabase(), guid);
				}
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/**
	 * The SKU that lists the item (a palette or pattern), looked for among the SKUs of the item's
	 * feature; null when none does.
	 */
	public static SkuMetadata findSkuOfItem(String itemGuid)
	{
		if (itemGuid == null)
		{
			return null;
		}
		final PatternEntry pattern = PATTERNS.get(itemGuid);
		// A pattern's feature wins over a palette's when both are registered under the GUID.
		final BeautyMode mode = pattern != null ? pattern.beautyMode : getPaletteBeautyMode(itemGuid);
		if (mode == BeautyMode.UNDEFINED)
		{
			return null;
		}
		// The feature type's text is the key. SKUs are scanned in the order given, and the first
		// one listing the item wins.
		for (SkuMetadata sku : SkuManager2.getInstance().findSkus(mode.getFeatureType().toString()))
		{
			if (sku.getItems() == null)
			{
				continue;
			}
			for (SkuMetadata.ItemInfo item : sku.getItems())
			{
				if (itemGuid.equals(item.getGuid()))
				{
					return sku;
				}
			}
		}
		return null;
	}

	/** The SKU item the palette is (the SKU that lists it, and the palette); fails when no SKU lists it. */
	public static YMKPrimitiveData.SkuItem getSku(String paletteGuid)
	{
		final SkuMetadata sku = findSkuOfItem(paletteGuid);
		if (sku == null)
		{
			throw new NoSuchElementException("No SKU lists " + paletteGuid);
		}
		return new YMKPrimitiveData.SkuItem(sku.getGuid(), paletteGuid);
	}

	/** The GUIDs of the patterns (from the source) the palette is worn with: {@link #queryPatternIds}, read now. */
	public static List<String> getSkuPalettePatternIds(String paletteGuid, String skuGuid, List<?> positions, YMKPrimitiveData.SourceType sourceType)
	{
		return getPatternIdsForPalette(paletteGuid, sourceType);
	}

	/** {@link #queryPatternIds}, read off the calling thread. */
	public static Single<List<String>> queryPatternGuids(final String paletteId, final String subPatternId, final List<Integer> positions, final YMKPrimitiveData.SourceType sourceType)
	{
		return Single.fromCallable(new Callable<List<String>>()
		{
			@Override
			public List<String> call()
			{
				return queryPatternIds(paletteId, subPatternId, positions, sourceType).get();
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** The GUIDs of the patterns a query found, in the order found. */
	/** The items a query found (colours, ids or values), as the panels read them. */
	public static final class Items<T>
	{
		private final List<T> items;

		Items(List<T> items)
		{
			this.items = items;
		}

		public List<T> getItems()
		{
			return items;
		}

		public List<T> getValues()
		{
			return items;
		}

		public List<T> getValue()
		{
			return items;
		}
	}

	/** The colours of the palette worn with the pattern: those the user set for the pair, else the palette's own. */
	public static Items<YMKPrimitiveData.Color> getPatternColors(String patternGuid, String paletteGuid)
	{
		return new Items<>(getColors(patternGuid, paletteGuid, null).get());
	}

	/** The same for the colour set (sub palette) of the palette; the palette's when no set is named. */
	public static Items<YMKPrimitiveData.Color> getPatternColorsFor(String patternGuid, String paletteGuid, String colorSetGuid)
	{
		return getPatternColors(patternGuid, android.text.TextUtils.isEmpty(colorSetGuid) ? paletteGuid : colorSetGuid);
	}

	/**
	 * The GUIDs of the palettes (of the source, any when null) the pattern is worn with at the
	 * positions; the colour set's own palette first when it is one of them.
	 */
	public static Items<String> getColorIds(String patternGuid, String colorSetGuid, List<Integer> positions, YMKPrimitiveData.SourceType sourceType)
	{
		final List<String> ids = new ArrayList<>();
		// getPaletteIds sets no scheduler, so blockingGet runs the lookup on the calling thread.
		for (String id : getPaletteIds(patternGuid, positions).blockingGet())
		{
			final PaletteEntry entry = PALETTES.get(id);
			// With a source named, palettes not in the registry are left out.
			if (sourceType == null || (entry != null && entry.sourceType == sourceType))
			{
				ids.add(id);
			}
		}
		// The colour set's palette moves to the front only when it is already among the results.
		if (ids.remove(colorSetGuid))
		{
			ids.add(0, colorSetGuid);
		}
		return new Items<>(ids);
	}

	/**
	 * The colour values of the palette worn with the pattern (those the user set, else its own)
	 * at the indexes the reference names (e.g. "0, 2"); indexes past the colours are skipped.
	 */
	public static Items<Integer> queryReferencedColors(String patternGuid, String paletteGuid, String reference)
	{
		final List<YMKPrimitiveData.Color> colors = getPatternColors(patternGuid, paletteGuid).getItems();
		final List<Integer> values = new ArrayList<>();
		if (!android.text.TextUtils.isEmpty(reference))
		{
			for (String part : reference.split(","))
			{
				if (!part.trim().isEmpty())
				{
					final int index = Integer.parseInt(part.trim());
					// Indexes outside the colours are skipped. A part that is not a number throws
					// NumberFormatException.
					if (index >= 0 && index < colors.size())
					{
						values.add(colors.get(index).getColor());
					}
				}
			}
		}
		return new Items<>(values);
	}

	/** The intensities of the colour set's colours worn with the pattern: those the user set for the palette, else the set's own. */
	public static Items<Integer> getColorSetIntensities(String patternGuid, String paletteGuid, String colorSetGuid)
	{
		return new Items<>(getIntensities(patternGuid, paletteGuid, android.text.TextUtils.isEmpty(colorSetGuid) ? paletteGuid : colorSetGuid).get());
	}

	/** The panel data kept for an applied effect: its parameters. */
	public static ApplyEffectCtrl.EffectParams createPanelData(ApplyEffectCtrl.EffectParams params)
	{
		return params;
	}

	/**
	 * The parameters of the effect the configuration names: its mode, palette (item) and pattern
	 * (style), with the intensity kept for that pair when one is.
	 */
	public static ApplyEffectCtrl.EffectParams getEffectParams(ApplyEffectCtrl.EffectConfig config)
	{
		final Object palette = config.getSettings().get("palette");
		final Object pattern = config.getSettings().get("pattern");
		final String paletteId = palette == null ? "" : palette.toString();
		final String patternId = pattern == null ? "" : pattern.toString();
		final ApplyEffectCtrl.EffectParams.Builder builder = new ApplyEffectCtrl.EffectParams.Builder()
				.setBeautyMode(config.getBeautyMode())
				.setItemId(paletteId)
				.setStyleId(patternId);
		final int intensity = getIntensity(patternId, paletteId);
		if (intensity >= 0)
		{
			builder.setIntensity(intensity);
		}
		return builder.build();
	}

	public static final class PatternQueryResult
	{
		private final List<String> guids;

		PatternQueryResult(List<String> guids)
		{
			this.guids = guids;
		}

		public List<String> getGuids()
		{
			return guids;
		}

		public List<String> getPatternIds()
		{
			return guids;
		}

		/** The found patterns' names (their GUIDs, which their files are named by). */
		public List<String> getNames()
		{
			return guids;
		}
	}

	/** The patterns (from the source, any when null) the palette is worn with at the positions; the series name does not narrow them. */
	public static PatternQueryResult queryByPosition(String paletteId, String seriesName, List<Integer> positions, YMKPrimitiveData.SourceType sourceType)
	{
		return new PatternQueryResult(queryPatternIds(paletteId, null, positions, sourceType).get());
	}

	/** The patterns (from the source, any when null) the palette is worn with at the positions: {@link #queryPatternIds}, read now. */
	public static PatternQueryResult queryPatterns(String paletteId, String subPatternId, List<Integer> positions, YMKPrimitiveData.SourceType sourceType)
	{
		return new PatternQueryResult(queryPatternIds(paletteId, subPatternId, positions, sourceType).get());
	}

	/**
	 * The patterns from the source that the SKU's palette is worn with, those of the SKU's own
	 * items first when the SKU lists patterns.
	 */
	public static PatternQueryResult querySkuPatterns(String paletteGuid, String skuGuid, List<Integer> positions, YMKPrimitiveData.SourceType sourceType)
	{
		// The sub pattern is not given, so no colour count filter applies.
		final List<String> found = queryPatternIds(paletteGuid, null, positions, sourceType).get();
		final List<String> guids = new ArrayList<>();
		// The SKU's own registered items go first, in SKU order, but only those the palette is
		// worn with.
		for (String id : getSkuTemplates(skuGuid))
		{
			if (found.contains(id))
			{
				guids.add(id);
			}
		}
		for (String id : found)
		{
			if (!guids.contains(id))
			{
				guids.add(id);
			}
		}
		return new PatternQueryResult(guids);
	}

	/** {@link #queryPatternIds}, computed when first asked for. */
	public static kotlin.Lazy<List<String>> getPatternGuids(final String paletteId, final String subPatternId, final List<Integer> positions, final YMKPrimitiveData.SourceType sourceType)
	{
		return kotlin.LazyKt.lazy(new kotlin.jvm.functions.Function0<List<String>>()
		{
			@Override
			public List<String> invoke()
			{
				return queryPatternIds(paletteId, subPatternId, positions, sourceType).get();
			}
		});
	}

	/**
	 * Keeps the palette's current colours (as the user set them in the panel) for the palette
	 * worn with the pattern ("" for none), where {@link #getPresetColors} and {@link #getIntensities}
	 * read them.
	 */
	private static Completable keepColors(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern)
	{
		if (palette == null)
		{
			return Completable.complete();
		}
		// The colours are copied when this is called; they are stored when the Completable runs. A
		// null pattern is kept under "".
		return saveColors(palette.getGuid(), pattern == null ? "" : pattern.getGuid(), PanelDataCenter.<YMKPrimitiveData.Color>getColors(palette));
	}

	/** Keeps the colours the user set for the palette worn with the pattern: {@link #saveColors}. */
	public static Completable saveCustomColors(String paletteGuid, String patternGuid, List<? extends YMKPrimitiveData.Color> colors)
	{
		return saveColors(paletteGuid, patternGuid, colors);
	}

	/** Keeps the palette's colours for the pattern, as they are in the look being made. */
	public static Completable saveCustomColors(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern, YMKPrimitiveData.Look look, BeautyMode beautyMode)
	{
		return keepColors(palette, pattern);
	}

	/** Keeps the colours of the palette (as set in the panel) for the pattern it is worn with: {@link #saveCustomColors}. */
	public static Completable saveColorPattern(YMKPrimitiveData.ColorPattern palette, YMKPrimitiveData.PatternItem pattern, YMKPrimitiveData.Look look, BeautyMode beautyMode)
	{
		// A Palette or Pattern is used as given. Other types are looked up again by GUID, giving
		// NONE when unknown.
		final YMKPrimitiveData.Palette colors = palette instanceof YMKPrimitiveData.Palette || palette == null
				? (YMKPrimitiveData.Palette) palette : getPalette(palette.getGuid());
		final YMKPrimitiveData.Pattern worn = pattern instanceof YMKPrimitiveData.Pattern || pattern == null
				? (YMKPrimitiveData.Pattern) pattern : getPattern(pattern.getGuid());
		return saveCustomColors(colors, worn, look, beautyMode);
	}

	/** Keeps the palette's colours for the pattern of the edit session. */
	public static Completable updatePaletteColors(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern, perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.SessionInfo session, BeautyMode beautyMode)
	{
		return keepColors(palette, pattern);
	}

	/** Keeps the user's palette (its colours) for the pattern of the edit session. */
	public static Completable saveCustomPalette(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern, perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.SessionInfo session, BeautyMode beautyMode)
	{
		return keepColors(palette, pattern);
	}

	/** Keeps the palette and pattern the panel shows for the look being worn. */
	public static Completable persistSelection(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern, String lookGuid, BeautyMode beautyMode)
	{
		return keepColors(palette, pattern);
	}

	/** Keeps the colours of the palette worn with the pattern in the photo edit session. */
	public static Completable applyColors(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern, perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.SessionInfo session, BeautyMode beautyMode)
	{
		return keepColors(palette, pattern);
	}

	/** Keeps the colours of the palette worn with the pattern in the live camera. */
	public static Completable applyColors(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern, com.pf.makeupcam.camera.LiveMakeupSettings settings, BeautyMode beautyMode)
	{
		return keepColors(palette, pattern);
	}

	/** Saves the colours of the palette worn with the pattern, as the live camera shows them; {@link #keepColors}. */
	public static Completable saveColors(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern, com.pf.makeupcam.camera.LiveMakeupSettings settings, BeautyMode beautyMode)
	{
		return keepColors(palette, pattern);
	}

	/** Keeps the colours of the palette (worn without a pattern) in the photo edit session. */
	public static Completable applyPalette(YMKPrimitiveData.Palette palette, perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.SessionInfo session, BeautyMode beautyMode)
	{
		return keepColors(palette, null);
	}

	/** Keeps the colours of the palette (worn without a pattern) in the live camera. */
	public static Completable applyPalette(YMKPrimitiveData.Palette palette, com.pf.makeupcam.camera.LiveMakeupSettings settings, BeautyMode beautyMode)
	{
		return keepColors(palette, null);
	}

	/** {@link #applyPalette(YMKPrimitiveData.Palette, perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.SessionInfo, BeautyMode)}, under the name the foundation panel uses. */
	public static Completable loadPalette(YMKPrimitiveData.Palette palette, perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.SessionInfo session, BeautyMode beautyMode)
	{
		return applyPalette(palette, session, beautyMode);
	}

	/** Keeps the colours of the palette the pattern is worn with by default, for the pattern. */
	public static Completable applyPattern(YMKPrimitiveData.Pattern pattern, perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.SessionInfo session, BeautyMode beautyMode)
	{
		// The palette comes from getPaletteIdOfPattern, which gives "" when the pattern has none.
		return pattern == null ? Completable.complete() : keepColors(getPalette(getPaletteIdOfPattern(pattern.getGuid())), pattern);
	}

	/** Same as applyPattern with a session: the palette worn with the pattern keeps its colours; for the live camera's face. */
	public static Completable applyPattern(YMKPrimitiveData.Pattern pattern, com.pf.ymk.engine.FaceInfo face, BeautyMode beautyMode)
	{
		return pattern == null ? Completable.complete() : keepColors(getPalette(getPaletteIdOfPattern(pattern.getGuid())), pattern);
	}

	/** Keeps the colours of the palette worn with the pattern in the live camera. */
	public static Completable applyLiveSetting(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern, com.pf.makeupcam.camera.LiveMakeupState state, BeautyMode beautyMode)
	{
		return keepColors(palette, pattern);
	}

	/** {@link #applyColors(YMKPrimitiveData.Palette, YMKPrimitiveData.Pattern, com.pf.makeupcam.camera.LiveMakeupSettings, BeautyMode)}, as the eyelash panel calls it. */
	public static Completable createApplyCompletable(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern, com.pf.makeupcam.camera.LiveMakeupSettings settings, BeautyMode beautyMode)
	{
		return applyColors(palette, pattern, settings, beautyMode);
	}

	/** {@link #applyColors(YMKPrimitiveData.Palette, YMKPrimitiveData.Pattern, com.pf.makeupcam.camera.LiveMakeupSettings, BeautyMode)}, as the brow panel calls it. */
	public static Completable createPanelCompletable(YMKPrimitiveData.Palette palette, YMKPrimitiveData.Pattern pattern, com.pf.makeupcam.camera.LiveMakeupSettings settings, BeautyMode beautyMode)
	{
		return applyColors(palette, pattern, settings, beautyMode);
	}

	/** The mask settings kept for the pattern worn with the palette: {@link #getCachedLipstick}. */
	public static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getMaskData(String patternId, String paletteId)
	{
		return getCachedLipstick(patternId, paletteId);
	}

	/** The intensities of the palette's colours worn with the pattern, as the colour setting to apply: {@link #getIntensities(String, String)}. */
	public static List<Integer> getPaletteColorSetting(String patternGuid, String paletteGuid)
	{
		return getIntensities(patternGuid, paletteGuid);
	}

	/**
	 * The colour values of the palette worn with the pattern, read off the calling thread: those
	 * the user set, else the palette's own.
	 */
	public static Single<List<Integer>> loadColorValues(final String patternGuid, final String paletteGuid)
	{
		return Single.fromCallable(new Callable<List<Integer>>()
		{
			@Override
			public List<Integer> call()
			{
				final List<Integer> values = getPresetColors(patternGuid, paletteGuid);
				// Colours the user set win. The palette's own colours are only read when none are
				// kept.
				if (values.isEmpty())
				{
					for (YMKPrimitiveData.Color color : PanelDataCenter.<YMKPrimitiveData.Color>getColors(getPalette(paletteGuid)))
					{
						values.add(color.getColor());
					}
				}
				return values;
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** Whether colours the user set are kept for the pattern with some palette (so deleting it loses them). */
	public static Single<Boolean> isPatternUsed(final String patternGuid)
	{
		return Single.fromCallable(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Iterating a synchronized map's key set needs the map's lock.
				synchronized (CUSTOM_COLORS)
				{
					for (String key : CUSTOM_COLORS.keySet())
					{
						// Matches keys written by colorKey for the pattern with any palette.
						// "pal\npat" matches the pattern "pat".
						if (key.endsWith('\n' + patternGuid))
						{
							return true;
						}
					}
				}
				return false;
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** The pattern of the name (its GUID): {@link #getPattern(String)}. */
	public static YMKPrimitiveData.Pattern fromName(String patternName)
	{
		return getPattern(patternName);
	}

	/** The panel data of the template name (the name the panel shows it under). */
	public static YMKPrimitiveData.PanelData getPanelData(String templateName)
	{
		return new YMKPrimitiveData.PanelData(templateName == null ? "" : templateName);
	}

	/** The GUIDs of the patterns the palette is worn with, read off the calling thread (the pattern asked for first when it is one). */
	public static Single<List<String>> getColorDataSingle(final String patternGuid, final String paletteGuid)
	{
		return Single.fromCallable(new Callable<List<String>>()
		{
			@Override
			public List<String> call()
			{
				final List<String> ids = new ArrayList<>(getPatternIdsForPalette(paletteGuid, null));
				if (ids.remove(patternGuid))
				{
					ids.add(0, patternGuid);
				}
				return ids;
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** The palette whose colours the pattern is worn with: {@link #getPalette(String)}. */
	public static YMKPrimitiveData.Palette getColorInfo(String patternGuid, String paletteGuid)
	{
		return getPalette(paletteGuid);
	}

	/** {@link #getColorInfo} for the sub palette when one is named, else for the palette. */
	public static YMKPrimitiveData.Palette getColorInfoForMode(String patternGuid, String paletteGuid, String subPaletteGuid)
	{
		return getColorInfo(patternGuid, android.text.TextUtils.isEmpty(subPaletteGuid) ? paletteGuid : subPaletteGuid);
	}

	/**
	 * Reads the palette again off the calling thread; gives whether it is (still) usable, so the
	 * panel can refresh it (a deleted one too when includeDeleted).
	 */
	public static Observable<Boolean> loadPaletteFile(final String paletteGuid, final boolean includeDeleted)
	{
		return Observable.fromCallable(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return getPalette(paletteGuid, includeDeleted) != YMKPrimitiveData.Palette.NONE;
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/**
	 * Makes the user's own palette (of the source palette's feature) with the colours, kept for
	 * the pattern, and gives its new GUID; "" when there is no source palette.
	 */
	public static String createPaletteId(YMKPrimitiveData.Palette source, YMKPrimitiveData.Pattern pattern, List<YMKPrimitiveData.MakeupColor> colors)
	{
		if (source == null || source == YMKPrimitiveData.Palette.NONE)
		{
			return "";
		}
		// A random UUID, so the new palette never replaces a registered one.
		final String guid = java.util.UUID.randomUUID().toString();
		// The new palette has no colours of its own. Its colours live only as user colours under
		// the new GUID and the pattern. Its feature is that of the source palette (UNDEFINED when
		// unknown).
		registerPalette(new YMKPrimitiveData.Palette(guid), getPaletteBeautyMode(source.getGuid()), YMKPrimitiveData.SourceType.CUSTOM);
		CUSTOM_COLORS.put(colorKey(guid, pattern == null ? "" : pattern.getGuid()), PanelDataCenter.<YMKPrimitiveData.Color>toColorList(colors));
		return guid;
	}

	/** Whether the item (pattern, palette or look) of the GUID is already here. */
	public static boolean isCached(String guid)
	{
		return guid != null && (PATTERNS.containsKey(guid) || PALETTES.containsKey(guid) || LOOKS.containsKey(guid));
	}

	/** Whether the fun sticker (a pattern) of the GUID is already here. */
	public static boolean isFunCached(String funGuid)
	{
		return funGuid != null && PATTERNS.containsKey(funGuid);
	}

	/** Loads the look off the main thread, so that it is ready to apply. */
	public static Completable prepareLook(String guid)
	{
		return getLookAsync(guid).ignoreElements();
	}

	/** The SKUs of the premium makeup (palettes and patterns from premium makeup). */
	public static Set<String> getPremiumSkuIds()
	{
		final Set<String> ids = new LinkedHashSet<>();
		for (PaletteEntry entry : paletteEntries())
		{
			if (entry.sourceType == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM && !android.text.TextUtils.isEmpty(entry.palette.getSkuGuid()))
			{
				ids.add(entry.palette.getSkuGuid());
			}
		}
		return ids;
	}

	/** Marks the items as preinstalled defaults. */
	public static void markDefault(Collection<String> guids)
	{
		DEFAULT_ITEMS.addAll(guids);
	}

	/** Whether the item is still marked as a preinstalled default. */
	public static boolean isDefaultItem(String guid)
	{
		return DEFAULT_ITEMS.contains(guid);
	}

	/** Takes the default mark off the looks, palettes, patterns and SKUs (e.g. once downloaded anew). */
	public static Completable unmarkDefault(final Collection<String> lookGuids, final Collection<String> paletteGuids,
			final Collection<String> patternGuids, final Collection<String> skuGuids)
	{
		return Completable.fromAction(new Action()
		{
			@Override
			public void run()
			{
				// Any of the collections may hold GUIDs not marked; those are ignored.
				DEFAULT_ITEMS.removeAll(lookGuids);
				DEFAULT_ITEMS.removeAll(paletteGuids);
				DEFAULT_ITEMS.removeAll(patternGuids);
				DEFAULT_ITEMS.removeAll(skuGuids);
			}
		});
	}

	/**
	 * Drops the item (palette, pattern or look) of the GUID; when deleting is allowed its stored
	 * look row goes too. Gives whether the item was here.
	 */
	public static Single<Boolean> deleteItem(final boolean deleteAllowed, final String guid)
	{
		return Single.fromCallable(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// All three registries are checked; a GUID may name more than one kind.
				boolean found = PATTERNS.remove(guid) != null;
				final PaletteEntry palette = PALETTES.get(guid);
				if (palette != null)
				{
					palette.deleted = true;
					found = true;
				}
				// The `|=` forms do not short-circuit, so the look and its row are dropped even
				// when a pattern or palette was found.
				found |= LOOKS.remove(guid) != null;
				if (deleteAllowed)
				{
					found |= LookInfoDao.delete(AppContextHolder.getWritableDatabase(), guid);
				}
				return found;
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** Whether the item is here or stored in the database. */
	public static Observable<Boolean> isItemInDatabase(final String guid)
	{
		return Observable.fromCallable(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				final SQLiteDatabase db = AppContextHolder.getReadableDatabase();
				// The registry is checked first; the database is queried only when the GUID is not
				// registered.
				return isCached(guid) || LookInfoDao.query(db, guid) != null || PaletteInfoDao.query(db, guid) != null
						|| PatternInfoDao.query(db, guid) != null;
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** Whether the item is here (without looking in the database). */
	public static Observable<Boolean> isItemInLocalDatabase(final String guid)
	{
		return Observable.fromCallable(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// No scheduler is set, so this runs on whatever thread subscribes.
				return isCached(guid);
			}
		});
	}

	/**
	 * Opens the database (once): the built-in items become known as it opens
	 * ({@link TemplateUtils#initTemplates}), so the lists wait for it.
	 */
	private static void openDatabase()
	{
		AppContextHolder.getReadableDatabase();
	}

	private static List<PatternEntry> patternEntries()
	{
		openDatabase();
		// Iterating a synchronized map's values needs its lock; the copy lets callers loop without
		// it.
		synchronized (PATTERNS)
		{
			return new ArrayList<>(PATTERNS.values());
		}
	}

	private static List<PaletteEntry> paletteEntries()
	{
		openDatabase();
		synchronized (PALETTES)
		{
			return new ArrayList<>(PALETTES.values());
		}
	}

	private static List<LookEntry> lookEntries()
	{
		openDatabase();
		synchronized (LOOKS)
		{
			return new ArrayList<>(LOOKS.values());
		}
	}

	/**
	 * Where a look comes from, or what a row of the look list is; stored under {@link #getKey()}.
	 */
	public enum LookType
	{
		NONE,
		BUILT_IN,
		DOWNLOADED,
		BC_DOWNLOAD,
		USERMADE,
		COSTUME,
		NATURAL,
		PREMIUM,
		MAKEUP_COLLECTION,
		SHOP,
		ORIGINAL,
		PLACEHOLDER,
		/** A look shared by the advisor in a video consultation. */
		VIDEO_CONSULTATION,
		DIVIDER;

		public String getKey()
		{
			return name();
		}

		/** The type stored under the key, or NONE for an unknown or missing key. */
		public static LookType fromString(String key)
		{
			for (LookType type : values())
			{
				// Keys are compared ignoring case. A null key matches nothing and gives NONE.
				if (type.getKey().equalsIgnoreCase(key))
				{
					return type;
				}
			}
			return NONE;
		}
	}

	/** The kind of panel a SKU is listed in, as named in the SKU's extra info. */
	public enum PanelType
	{
		NONE,
		MAKEUP,
		HAIR,
		ACCESSORY,
		LOOK;

		/** The type of the name (case ignored), or NONE for an unknown or missing name. */
		public static PanelType fromName(String name)
		{
			for (PanelType type : values())
			{
				// Names are compared ignoring case. A null name gives NONE.
				if (type.name().equalsIgnoreCase(name))
				{
					return type;
				}
			}
			return NONE;
		}
	}

	/** Which makeup mode an item can be used in: the live camera, photo editing, or both. */
	public enum SupportMode
	{
		ALL,
		LIVE,
		EDIT;

		public boolean isLive()
		{
			// ALL counts as live, as does LIVE; only EDIT does not.
			return this == ALL || this == LIVE;
		}
	}

	/**
	 * A text stored in several languages, as a JSON object from locale (e.g. "en_US") to text, or
	 * as one plain text; {@link #getLocaleText()} is the text of the current locale.
	 */
	public static final class LocalizedText
	{
		private final String stored;

		public LocalizedText(String stored)
		{
			this.stored = stored == null ? "" : stored;
		}

		/**
		 * The text of the current locale: the entry of the locale, else of its language, else the
		 * first entry; a plain stored text as it is.
		 */
		public String getLocaleText()
		{
			final JSONObject texts;
			try
			{
				// Text that is not a JSON object is given back as stored.
				texts = new JSONObject(stored);
			} catch (JSONException e)
			{
				return stored;
			}
			final Locale locale = LocaleUtils.getLocale();
			// The exact entry is looked up by the locale's full form, such as "en_US".
			final String exact = locale.toString();
			if (texts.has(exact))
			{
				return texts.optString(exact);
			}
			String first = null;
			for (Iterator<String> keys = texts.keys(); keys.hasNext(); )
			{
				final String key = keys.next();
				// Then the first key starting with the language, such as "en" matching "en_GB".
				// The key order is the JSONObject's own.
				if (key.startsWith(locale.getLanguage()))
				{
					return texts.optString(key);
				}
				if (first == null)
				{
					first = texts.optString(key);
				}
			}
			// An object with no entries gives "".
			return first != null ? first : "";
		}
	}

	/**
	 * What a panel shows of a pattern: its masks (its parts) and the colour sets it can be worn in
	 * (one set a palette, each set giving the masks their colours in mask order).
	 */
	public static final class PanelData
	{
		private final List<YMKPrimitiveData.Mask> masks;
		private final List<List<YMKPrimitiveData.Color>> colorSets;

		PanelData(List<YMKPrimitiveData.Mask> masks, List<List<YMKPrimitiveData.Color>> colorSets)
		{
			this.masks = masks;
			this.colorSets = colorSets;
		}

		/** How many masks the pattern has. */
		public int size()
		{
			return masks.size();
		}

		public YMKPrimitiveData.Mask getMask(int index)
		{
			return masks.get(index);
		}

		/** The position of the mask among the pattern's masks, -1 when it is not one of them. */
		public int indexOf(YMKPrimitiveData.Mask mask)
		{
			return masks.indexOf(mask);
		}

		/** How many colour sets the pattern can be worn in. */
		public int getColorCount()
		{
			return colorSets.size();
		}

		/** The colour set at the position. */
		public List<YMKPrimitiveData.Color> getColors(int position)
		{
			// A read-only view; changes through it throw.
			return Collections.unmodifiableList(colorSets.get(position));
		}
	}

	/** The masks and colour sets of the pattern; empty for an unknown pattern. */
	public static PanelData queryPanelData(String patternGuid)
	{
		final PatternEntry entry = patternGuid == null ? null : PATTERNS.get(patternGuid);
		if (entry == null)
		{
			return new PanelData(new ArrayList<YMKPrimitiveData.Mask>(), new ArrayList<List<YMKPrimitiveData.Color>>());
		}
		final List<List<YMKPrimitiveData.Color>> colorSets = new ArrayList<>();
		// Unknown and deleted palettes are skipped, so a colour set's position need not equal its
		// palette's position in paletteIds.
		for (String paletteId : entry.paletteIds)
		{
			if (hasPalette(paletteId))
			{
				colorSets.add(PanelDataCenter.<YMKPrimitiveData.Color>getColors(getPalette(paletteId)));
			}
		}
		return new PanelData(new ArrayList<>(entry.masks), colorSets);
	}

	/**
	 * Keeps the settings the user made for the pattern worn with the palette (lipstick, brow style
	 * or mask data), in place of those kept before.
	 */
	/**
	 * The user picked another lipstick pattern (type) for the palette worn with the pattern: the
	 * palette is linked with the picked pattern, which takes over the pair's record under its own
	 * type, so the pattern list of the palette offers it.
	 */
	public static Completable saveLipstickPattern(final String patternId, final String paletteId, final String pickedPattern)
	{
		return Completable.fromAction(new Action()
		{
			@Override
			public void run()
			{
				// The pair's old record is read before linking. A pair without one gets the link
				// but no copied record.
				final ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData data = getCachedLipstick(patternId, paletteId);
				ColorPatternRepository.ColorPatternQuery.link(AppContextHolder.getWritableDatabase(), pickedPattern, paletteId,
						YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.TextureSupportedMode.ALL);
				if (data != null && !ColorPatternRepository.ColorPatternQuery.insert(AppContextHolder.getWritableDatabase(),
						new ColorPatternRepository.ColorCacheEntryHolder(pickedPattern, paletteId, data.withLipstickType(pickedPattern))))
				{
					// A failed insert fails the Completable.
					throw new IllegalStateException("cannot keep the settings of " + pickedPattern + "/" + paletteId);
				}
			}
		});
	}

	/** The setting kept for the pattern and palette an apply names (the lipstick record of the pair). */
	public static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getEffectSetting(ApplyEffectCtrl.EffectParams params)
	{
		final Object pattern = params.getSettings().get("pattern");
		final Object palette = params.getSettings().get("palette");
		return getCachedLipstick(pattern != null ? pattern.toString() : "", palette != null ? palette.toString() : "");
	}

	/**
	 * The colour setting kept for a custom colour set of the palette worn with the pattern: a copy
	 * of the palette that holds the intensities the user set. The set is kept under its palette
	 * and pattern, so its id names no other record.
	 */
	public static YMKPrimitiveData.Palette getCustomColorSetting(String patternGuid, String paletteGuid, String customId)
	{
		final YMKPrimitiveData.Palette setting = new YMKPrimitiveData.Palette(paletteGuid);
		// The intensities come from the colours the user set for the pair, else from the palette's
		// own.
		setting.setIntensities(getIntensities(patternGuid, paletteGuid, null).get());
		return setting;
	}

	/** The makeup data an eye shadow apply carries: an effect of the colour items set on the params. */
	public static com.pf.makeupcam.camera.EyeShadowEffectData createMakeupData(ApplyEffectCtrl.EffectParams params)
	{
		final List<com.pf.makeupcam.camera.EyeShadowEffectData.EyeShadowColorItem> items = new ArrayList<>();
		// Only eye shadow colour items are taken; other entries are skipped.
		final Object colorItems = params.getSettings().get("colorItems");
		if (colorItems instanceof List)
		{
			for (Object item : (List<?>) colorItems)
			{
				if (item instanceof com.pf.makeupcam.camera.EyeShadowEffectData.EyeShadowColorItem)
				{
					items.add((com.pf.makeupcam.camera.EyeShadowEffectData.EyeShadowColorItem) item);
				}
			}
		}
		return new com.pf.makeupcam.camera.EyeShadowEffectData(items);
	}

	/**
	 * Writes the pair's record in place of the one kept before. A failed insert fails the
	 * Completable.
	 */
	public static Completable saveLipstickData(final String patternId, final String paletteId, final ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData data)
	{
		return Completable.fromAction(new Action()
		{
			@Override
			public void run()
			{
				if (!ColorPatternRepository.ColorPatternQuery.insert(AppContextHolder.getWritableDatabase(),
						new ColorPatternRepository.ColorCacheEntryHolder(patternId, paletteId, data)))
				{
					throw new IllegalStateException("cannot keep the settings of " + patternId + "/" + paletteId);
				}
			}
		});
	}

	/** The colours of a picker state as the list a style's colours are saved with: {@link #toColorList}. */
	public static <T extends YMKPrimitiveData.Color> List<T> toSkuDataList(Iterable<? extends YMKPrimitiveData.Color> colors)
	{
		return toColorList(colors);
	}

	/**
	 * The eyebrow setting an apply request carries. The eyebrow panel fills the request's fields
	 * shifted (shape as height, length as arch, position as spacing, spacing as thickness and
	 * thickness as override); this reads them back into the setting's own fields. Missing fields
	 * are 0.
	 */
	public static com.pf.makeupcam.camera.EyebrowSetting toRequestConfig(ApplyEffectCtrl.ApplyRequest request)
	{
		final Map<String, Object> settings = request.getSettings();
		// Each field is read from the key the panel writes it under, as the method comment gives.
		return new com.pf.makeupcam.camera.EyebrowSetting.Builder()
				.setWidth(intSetting(settings, "width"))
				.setShape(intSetting(settings, "height"))
				.setLength(intSetting(settings, "arch"))
				.setTilt(intSetting(settings, "tilt"))
				.setPosition(intSetting(settings, "spacing"))
				.setSpacing(intSetting(settings, "thickness"))
				.setThickness(intSetting(settings, "override"))
				.build();
	}

	private static int intSetting(Map<String, Object> settings, String key)
	{
		final Object value = settings.get(key);
		// Missing or non-numeric values are 0. A fractional number is truncated by intValue.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/**
	 * Loads, on the background scheduler, the intensities of the colours worn with the pattern:
	 * those the user set for the palette with the pattern, else the palette's own. The eyebrow
	 * panel's colour slider starts from the first.
	 */
	public static Single<List<Integer>> loadSkuPatterns(final String patternGuid, final String paletteGuid)
	{
		return Single.fromCallable(new Callable<List<Integer>>()
		{
			@Override
			public List<Integer> call()
			{
				List<YMKPrimitiveData.Color> colors = CUSTOM_COLORS.get(colorKey(paletteGuid, patternGuid));
				// An empty kept list falls back to the palette's own colours, unlike
				// getIntensities(String, String, String).
				if (colors == null || colors.isEmpty())
				{
					colors = getColors(paletteGuid);
				}
				final List<Integer> intensities = new ArrayList<>();
				for (YMKPrimitiveData.Color color : colors)
				{
					intensities.add(color.getIntensity());
				}
				return intensities;
			}
		}).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
	}

	/** The settings kept for the pattern worn with the palette, or {@link ColorPatternRepository.ColorCacheEntryHolder#EMPTY}. */
	public static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getCachedLipstick(String patternId, String paletteId)
	{
		return ColorPatternRepository.ColorPatternQuery.getLipstickData(AppContextHolder.getReadableDatabase(), patternId, paletteId);
	}

	/**
	 * Keeps the downloaded makeup collection (its payload as JSON) in the collection table; an
	 * existing row is updated and keeps whether it was read.
	 */
	public static Completable updateCollection(final IAPWebStoreHelper.Payload payload)
	{
		return Completable.fromAction(new Action()
		{
			@Override
			public void run()
			{
				final SQLiteDatabase db = AppContextHolder.getWritableDatabase();
				final CollectionInfo old = MakeupCollectionInfoDao.getCollectionById(db, payload.collectionGUID);
				// An update keeps whether the row was read; a new row starts unread.
				final CollectionInfo info = new CollectionInfo(payload.collectionGUID, Model.toJson(payload), old != null && old.isRead());
				// Updating reports success as true, inserting as a non-null result. Either failure
				// fails the Completable.
				if (old != null ? !MakeupCollectionInfoDao.updateCollection(db, info) : MakeupCollectionInfoDao.insertCollection(db, info) == null)
				{
					throw new IllegalStateException("cannot keep the collection " + payload.collectionGUID);
				}
			}
		});
	}

	/** The kept makeup collection, read from the collection table; fails when it is not kept. */
	public static Single<CollectionInfo> getCollectionInfo(final String collectionGuid)
	{
		return Single.fromCallable(new Callable<CollectionInfo>()
		{
			@Override
			public CollectionInfo call()
			{
				final CollectionInfo info = MakeupCollectionInfoDao.getCollectionById(AppContextHolder.getReadableDatabase(), collectionGuid);
				if (info == null)
				{
					throw new IllegalStateException("no collection " + collectionGuid);
				}
				return info;
			}
		});
	}

	/** Whether the makeup collection is kept in the collection table (so the panels can show it). */
	public static boolean isCollectionReady(String collectionGuid)
	{
		return collectionGuid != null && MakeupCollectionInfoDao.getCollectionById(AppContextHolder.getReadableDatabase(), collectionGuid) != null;
	}

	/** Whether the makeup collection is kept and none of its looks is missing here. */
	public static Single<Boolean> isCollectionDownloaded(final String collectionGuid)
	{
		return Single.fromCallable(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				final CollectionInfo info = collectionGuid == null ? null
						: MakeupCollectionInfoDao.getCollectionById(AppContextHolder.getReadableDatabase(), collectionGuid);
				final IAPWebStoreHelper.Payload payload = info == null ? null : Model.parse(IAPWebStoreHelper.Payload.class, info.getCollectionMeta());
				// A missing row, unreadable payload or payload without sub items answers false.
				if (payload == null || payload.subItems == null)
				{
					return false;
				}
				for (IAPWebStoreHelper.SubItemInfo item : payload.subItems)
				{
					// One sub item that is neither registered nor stored as downloaded answers
					// false.
					if (isMissingLocally(item.guid))
					{
						return false;
					}
				}
				return true;
			}
		});
	}

	/** Takes the makeup collection off the collection table. */
	public static Completable deleteCollection(final String collectionGuid)
	{
		return Completable.fromAction(new Action()
		{
			@Override
			public void run()
			{
				if (!MakeupCollectionInfoDao.deleteCollectionByIds(AppContextHolder.getWritableDatabase(), Collections.singletonList(collectionGuid)))
				{
					throw new IllegalStateException("cannot delete the collection " + collectionGuid);
				}
			}
		});
	}

	/** The row ids given to the favourite looks, one more for each look added. */
	private static final AtomicLong FAVORITE_IDS = new AtomicLong();

	/**
	 * Adds the look (known here or stored as downloaded) to the favourites, a look already there
	 * keeping its place, and gives its favourite row; fails for a look that is not here.
	 */
	public static Single<FavoriteLookInfo> addFavoriteLook(final String guid)
	{
		return Single.fromCallable(new Callable<FavoriteLookInfo>()
		{
			@Override
			public FavoriteLookInfo call()
			{
				// A look must be registered or stored as downloaded; otherwise the Single fails.
				if (guid == null || isMissingLocally(guid))
				{
					throw new NoSuchElementException("No look " + guid);
				}
				// Adding an existing favourite keeps its place. A new row id is still taken on
				// every call.
				FAVORITE_LOOKS.add(guid);
				return new FavoriteLookInfo(FAVORITE_IDS.incrementAndGet(), guid);
			}
		});
	}

	/**
	 * Forgets the look (and its favourite, new and flag marks); a downloaded look also gives up its
	 * downloaded row. Gives whether no downloaded look is left marked new (so the new-item dot can go).
	 */
	public static Single<Boolean> deleteLook(final String guid, final boolean downloaded)
	{
		return Single.fromCallable(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				LOOKS.remove(guid);
				FAVORITE_LOOKS.remove(guid);
				NEW_LOOKS.remove(guid);
				FLAGGED_LOOKS.remove(guid);
				if (downloaded)
				{
					LookInfoDao.delete(AppContextHolder.getWritableDatabase(), guid);
				}
				// The new-mark set is checked after this look's removal.
				return NEW_LOOKS.isEmpty();
			}
		});
	}

	/**
	 * The SKU sets fetched from the server (what SKU items a set holds and the patterns it can be
	 * worn in), kept by set id, and the patterns the user changed.
	 */
	public static final class SkuSetCenter
	{
		private static final Map<String, SkuSetListResponse.SkuSet> SETS = Collections.synchronizedMap(new LinkedHashMap<String, SkuSetListResponse.SkuSet>());
		private static final Map<String, String> CATEGORIES = Collections.synchronizedMap(new LinkedHashMap<String, String>());
		private static final Map<String, SkuSetSupportedPattern> CHANGED_PATTERNS = Collections.synchronizedMap(new LinkedHashMap<String, SkuSetSupportedPattern>());

		private SkuSetCenter()
		{
		}

		/**
		 * Keeps the fetched sets, given as list entries or as their payloads (entries without a
		 * payload are skipped); a set kept under the same id is replaced.
		 */
		public static Completable saveSkuSets(final Collection<?> skuSets)
		{
			return Completable.fromAction(new Action()
			{
				@Override
				public void run()
				{
					for (Object item : skuSets)
					{
						// Entries give their payload. Any other object is cast to a payload, and
						// the cast throws for other types.
						final SkuSetListResponse.SkuSet payload = item instanceof SkuSetListResponse.SkuSetEntry
								? ((SkuSetListResponse.SkuSetEntry) item).payload : (SkuSetListResponse.SkuSet) item;
						if (payload == null)
						{
							continue;
						}
						SETS.put(payload.skuSetId, payload);
						// A fetched set drops the pattern the user changed, so the server's
						// patterns are used again.
						CHANGED_PATTERNS.remove(payload.skuSetId);
						// The category is the entry's type when given as an entry, else the
						// payload's own type.
						CATEGORIES.put(payload.skuSetId, item instanceof SkuSetListResponse.SkuSetEntry
								? ((SkuSetListResponse.SkuSetEntry) item).type : payload.type);
					}
				}
			});
		}

		/** The GUIDs of the SKUs of the kept sets of the ids, each once, in set order. */
		public static Single<Set<String>> getSkuGuids(final Collection<String> skuSetIds)
		{
			return Single.fromCallable(new Callable<Set<String>>()
			{
				@Override
				public Set<String> call()
				{
					final Set<String> guids = new LinkedHashSet<>();
					for (String id : skuSetIds)
					{
						final SkuSetListResponse.SkuSet set = SETS.get(id);
						if (set != null)
						{
							for (SkuSetListResponse.SkuItemRef ref : set.getItems())
							{
								// A SKU in several sets is listed once, at its first place.
								guids.add(ref.skuGuid);
							}
						}
					}
					return guids;
				}
			});
		}

		/** The kept sets of the type (a feature type's name, e.g. of the hair dye), as one list. */
		public static Observable<List<SkuSet>> getSkuSets(final String type)
		{
			return Observable.fromCallable(new Callable<List<SkuSet>>()
			{
				@Override
				public List<SkuSet> call()
				{
					final List<SkuSet> sets = new ArrayList<>();
					final List<SkuSetListResponse.SkuSet> all;
					// The values are copied under the map's lock, so the filtering below runs
					// without holding it.
					synchronized (SETS)
					{
						all = new ArrayList<>(SETS.values());
					}
					for (SkuSetListResponse.SkuSet set : all)
					{
						// Types are compared ignoring case; sets without a type never match.
						if (set.type != null && set.type.equalsIgnoreCase(type))
						{
							final String category = CATEGORIES.get(set.skuSetId);
							sets.add(new SkuSet(set.skuSetId, set.type, category != null ? category : set.type, set.name, set.thumbnail,
									set.shoppingUrl, set.vendor, set.customerId, set.makeupVersion, set.lastModified));
						}
					}
					return sets;
				}
			});
		}

		/** The SKU items the kept set holds; empty for an unknown set. */
		public static Single<Collection<SkuSetItem>> getSkuSetItems(final String skuSetGuid)
		{
			return Single.fromCallable(new Callable<Collection<SkuSetItem>>()
			{
				@Override
				public Collection<SkuSetItem> call()
				{
					final List<SkuSetItem> items = new ArrayList<>();
					final SkuSetListResponse.SkuSet set = SETS.get(skuSetGuid);
					if (set != null)
					{
						for (SkuSetListResponse.SkuItemRef ref : set.getItems())
						{
							items.add(new SkuSetItem(skuSetGuid, ref.skuGuid, ref.itemGuid));
						}
					}
					return items;
				}
			});
		}

		/**
		 * The patterns the kept set can be worn in, the one the user changed in place of the
		 * fetched ones; empty for an unknown set.
		 */
		public static Single<Collection<SkuSetSupportedPattern>> getSupportedPatterns(final String skuSetGuid)
		{
			return Single.fromCallable(new Callable<Collection<SkuSetSupportedPattern>>()
			{
				@Override
				public Collection<SkuSetSupportedPattern> call()
				{
					final SkuSetSupportedPattern changed = CHANGED_PATTERNS.get(skuSetGuid);
					if (changed != null)
					{
						// A changed pattern replaces all the fetched ones, not just one of them.
						return Collections.singletonList(changed);
					}
					final List<SkuSetSupportedPattern> patterns = new ArrayList<>();
					final SkuSetListResponse.SkuSet set = SETS.get(skuSetGuid);
					if (set != null)
					{
						for (SkuSetListResponse.SupportedPattern pattern : set.getSupportedPatterns())
						{
							patterns.add(new SkuSetSupportedPattern.Builder(skuSetGuid).setGuid(pattern.patternGuid)
									.setMetadata(buildMetadata(pattern.thumbnail, String.valueOf(pattern.ombreRange),
											String.valueOf(pattern.ombreLineOffset), BaseResponse.GSON.toJson(pattern.getColorReferences())))
									.build());
						}
					}
					return patterns;
				}
			});
		}

		/** The metadata of a set's pattern: its thumbnail, ombre range and line offset, and colour references (JSON). */
		public static Map<SkuSetSupportedPattern.MetadataKeys, String> buildMetadata(String thumbnail, String ombreRange,
				String ombreLineOffset, String colorReferences)
		{
			final Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = new EnumMap<>(SkuSetSupportedPattern.MetadataKeys.class);
			metadata.put(SkuSetSupportedPattern.MetadataKeys.THUMBNAIL, thumbnail);
			metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, ombreRange);
			metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, ombreLineOffset);
			metadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, colorReferences);
			return metadata;
		}

		/** Keeps the pattern the user changed as the one its set is worn in, until the set is fetched again. */
		public static Completable updatePattern(final SkuSetSupportedPattern pattern)
		{
			return Completable.fromAction(new Action()
			{
				@Override
				public void run()
				{
					// Kept until saveSkuSets fetches the set again.
					CHANGED_PATTERNS.put(pattern.getSkuSetGuid(), pattern);
				}
			});
		}
	}

	/** Which picture of a makeup item to show. */
	public enum ImageType
	{
		THUMBNAIL,
		INPLACE
	}

	/** A lookup that runs when asked: at once with get(), or on subscription with observe(). */
	public static final class Query<T> implements Supplier<T>
	{
		private final Callable<T> lookup;

		Query(Callable<T> lookup)
		{
			this.lookup = lookup;
		}

		@Override
		public T get()
		{
			try
			{
				// Runtime exceptions pass through unchanged; checked ones are wrapped in
				// IllegalStateException.
				return lookup.call();
			}
			catch (RuntimeException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		public Single<T> observe()
		{
			// No scheduler is set, so the lookup runs on whatever thread subscribes.
			return Single.fromCallable(lookup);
		}
	}

	/** The style of the palette: the first pattern it is worn with ({@link #getPatternOf}). */
	public static Query<YMKPrimitiveData.Pattern> getStyle(final String paletteId)
	{
		return new Query<>(() -> getPatternOf(paletteId).get());
	}

	/** The GUIDs of the styles (patterns, any source) the palette is worn with. */
	public static Query<List<String>> getStyleIds(final String paletteId)
	{
		return new Query<>(() -> getPatternIdsForPalette(paletteId, null));
	}

	/**
	 * The colours of the palette worn with the pattern: those the user set for the pair, else
	 * those set for the palette with the style, else the palette's own.
	 */
	public static Query<List<YMKPrimitiveData.Color>> getColors(final String patternGuid, final String paletteGuid, final String styleId)
	{
		return new Query<>(() ->
		{
			List<YMKPrimitiveData.Color> custom = CUSTOM_COLORS.get(colorKey(paletteGuid, patternGuid));
			// Three levels: colours set for the pair, then for the palette with the style, then
			// the palette's own.
			if (custom == null || custom.isEmpty())
			{
				custom = CUSTOM_COLORS.get(colorKey(paletteGuid, styleId));
			}
			return custom != null && !custom.isEmpty() ? new ArrayList<>(custom) : getColors(paletteGuid);
		});
	}

	/**
	 * The GUIDs of the usable palettes the pattern is worn with (as registered, then as linked in
	 * the database) that have colours enough for one of the positions asked (a position takes as
	 * many colours as it has layers).
	 */
	public static Single<List<String>> getPaletteIds(final String patternGuid, final List<Integer> positions)
	{
		return Single.fromCallable(() ->
		{
			// A palette needs as many colours as the smallest layer count asked. [0b11, 0b111]
			// needs 2; no positions need 1; a position 0 needs 0, unlike groupColors.
			int needed = positions == null || positions.isEmpty() ? 1 : Integer.MAX_VALUE;
			if (positions != null)
			{
				for (Integer position : positions)
				{
					needed = Math.min(needed, Integer.bitCount(position));
				}
			}
			final List<String> ids = new ArrayList<>();
			final PatternEntry entry = patternGuid == null ? null : PATTERNS.get(patternGuid);
			if (entry != null)
			{
				// Registered links first, then database links, each palette listed once.
				final List<String> paletteIds = new ArrayList<>(entry.paletteIds);
				paletteIds.addAll(ColorPatternRepository.ColorPatternQuery.findPaletteIds(AppContextHolder.getReadableDatabase(), patternGuid, null));
				for (String paletteId : paletteIds)
				{
					// Deleted, unknown and too-small palettes are left out.
					if (hasPalette(paletteId) && getPalette(paletteId).getColors().size() >= needed && !ids.contains(paletteId))
					{
						ids.add(paletteId);
					}
				}
			}
			return ids;
		});
	}

	/** The label of the look (e.g. hot, new) as its metadata gives it; empty when none. */
	public static String getLabel(YMKPrimitiveData.Look look)
	{
		try
		{
			final JSONObject metadata = look == null ? null : look.getRawMetadata();
			// A missing label, a null look, or metadata that cannot be read all give "".
			return metadata != null ? metadata.optString("label", "") : "";
		}
		catch (JSONException e)
		{
			return "";
		}
	}

	/** The collage templates answered for the event; empty when none were. */
	public static List<perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource.CollageTemplate> getEventTemplates(String eventId)
	{
		return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource.getInstance().getEventTemplates(eventId);
	}

	/**
	 * The parameters of the effect the spec names: its mode, item (the palette) and style (the
	 * pattern), with the intensity kept for that pair when one is.
	 */
	public static ApplyEffectCtrl.EffectParams buildParams(ApplyEffectCtrl.EffectSpec spec)
	{
		final Object item = spec.getSettings().get("item");
		final Object style = spec.getSettings().get("style");
		// Here the palette is read from "item" and the pattern from "style", unlike
		// getEffectParams.
		final String paletteId = item == null ? "" : item.toString();
		final String patternId = style == null ? "" : style.toString();
		final ApplyEffectCtrl.EffectParams.Builder builder = new ApplyEffectCtrl.EffectParams.Builder()
				.setBeautyMode(spec.getBeautyMode())
				.setItemId(paletteId)
				.setStyleId(patternId);
		final int intensity = getIntensity(patternId, paletteId);
		// A negative intensity means none is kept, so the builder's own value stays.
		if (intensity >= 0)
		{
			builder.setIntensity(intensity);
		}
		return builder.build();
	}

	/** A pattern or palette known by its GUID, with the feature it belongs to. */
	public static final class TemplateRef
	{
		private final String guid;
		private final BeautyMode beautyMode;

		TemplateRef(String guid, BeautyMode beautyMode)
		{
			this.guid = guid;
			this.beautyMode = beautyMode;
		}

		public String getGuid()
		{
			return guid;
		}

		public BeautyMode getBeautyMode()
		{
			return beautyMode;
		}
	}

	/** The pattern, or else the palette, of the GUID; null when neither is known. */
	public static TemplateRef findTemplate(String guid)
	{
		if (guid == null)
		{
			return null;
		}
		// The pattern wins when a pattern and a palette share the GUID.
		final PatternEntry pattern = PATTERNS.get(guid);
		if (pattern != null)
		{
			return new TemplateRef(guid, pattern.beautyMode);
		}
		final PaletteEntry palette = PALETTES.get(guid);
		return palette != null ? new TemplateRef(guid, palette.beautyMode) : null;
	}
}
