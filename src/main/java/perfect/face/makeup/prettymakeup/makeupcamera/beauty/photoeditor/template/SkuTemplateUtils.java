package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

/**
 * How SKU (brand product) templates name things: the makeup feature of a SKU type, and the app's
 * bundled SKU images.
 */
public final class SkuTemplateUtils
{
	/** Where the bundled SKU images are (e.g. assets://sku/PERFECT_room.png). */
	private static final String ASSET_FOLDER = "assets://sku/";

	private SkuTemplateUtils()
	{
	}

	/** The makeup feature of a SKU type string (e.g. "lipstick"); UNDEFINED for an unknown one. */
	public static BeautyMode getBeautyMode(String skuType)
	{
		return BeautyMode.valueOfDeepLinkType(skuType);
	}

	/** The extra under which a try-it link is handed to an activity whole. */
	public static final String EXTRA_TRY_IT_URL = "URL_CONTENT";

	/**
	 * A try-it link of a SKU: its type, the SKU with the palette and pattern to apply (or the SKU
	 * sets to show, with the one to focus), as a deep link or a shop offer gives it.
	 */
	public static class SkuTryItUrl implements Serializable
	{
		/**
		 * Kept fixed because links travel in Intent extras as Serializable. Changing it makes
		 * links written under the old value unreadable.
		 */
		private static final long serialVersionUID = 1L;

		public final String type;
		public final String skuGuid;
		private final String paletteGuid;
		private final String patternGuid;
		private final boolean applyNone;
		private final List<String> selectedValues;
		private final List<String> skuSetIds;
		private final String focusSkuSetId;

		/** A link to one SKU, with the palette and pattern to apply. */
		public SkuTryItUrl(String type, String skuGuid, String paletteGuid, String patternGuid)
		{
			this(type, skuGuid, paletteGuid, patternGuid, false, Collections.<String>emptyList());
		}

		/** A link to one SKU; applyNone asks to apply nothing; selectedValues are the chosen sub palettes. */
		public SkuTryItUrl(String type, String skuGuid, String paletteGuid, String patternGuid, boolean applyNone, List<String> selectedValues)
		{
			// Every string field is kept non-null, so "" always means absent; isSkuValid, toString
			// and the getters rely on this.
			this.type = nonNull(type);
			this.skuGuid = nonNull(skuGuid);
			this.paletteGuid = nonNull(paletteGuid);
			this.patternGuid = nonNull(patternGuid);
			this.applyNone = applyNone;
			// The list is copied, so later changes to the caller's list do not reach the link. The
			// field is always an ArrayList, which the getters hand out read-only; null becomes
			// empty.
			this.selectedValues = selectedValues == null ? new ArrayList<String>() : new ArrayList<>(selectedValues);
			this.skuSetIds = new ArrayList<>();
			this.focusSkuSetId = "";
		}

		/** A link to SKU sets, with the one to focus. */
		public SkuTryItUrl(String type, List<String> skuSetIds, String focusSkuSetId)
		{
			this.type = nonNull(type);
			// A set link has no SKU, palette or pattern, so isSkuValid is false for it.
			this.skuGuid = "";
			this.paletteGuid = "";
			this.patternGuid = "";
			this.applyNone = false;
			this.selectedValues = new ArrayList<>();
			this.skuSetIds = skuSetIds == null ? new ArrayList<String>() : new ArrayList<>(skuSetIds);
			this.focusSkuSetId = nonNull(focusSkuSetId);
		}

		public String getPaletteId()
		{
			return paletteGuid;
		}

		public String getPatternId()
		{
			return patternGuid;
		}

		/** The first chosen sub palette (the shade), or "" when none is chosen. */
		public String getShadeId()
		{
			for (String value : selectedValues)
			{
				if (!TextUtils.isEmpty(value))
				{
					// Only the returned entry is trimmed. An entry of spaces is not empty, so ["
					// ", "abc"] yields "", not "abc".
					return value.trim();
				}
			}
			return "";
		}

		public List<String> getSelectedValues()
		{
			return Collections.unmodifiableList(selectedValues);
		}

		public List<String> getSkuSetIds()
		{
			return Collections.unmodifiableList(skuSetIds);
		}

		public String getFocusSkuSetId()
		{
			return focusSkuSetId;
		}

		public boolean isApplyNone()
		{
			return applyNone;
		}

		/** Whether the link names a SKU, or a palette or pattern to apply. */
		public boolean isSkuValid()
		{
			return !TextUtils.isEmpty(skuGuid) || !TextUtils.isEmpty(paletteGuid) || !TextUtils.isEmpty(patternGuid);
		}

		@Override
		public String toString()
		{
			return "SkuTryItUrl{type=" + type + ", skuGuid=" + skuGuid + ", paletteGuid=" + paletteGuid + ", patternGuid="
					+ patternGuid + ", applyNone=" + applyNone + ", selectedValues=" + selectedValues + ", skuSetIds="
					+ skuSetIds + ", focusSkuSetId=" + focusSkuSetId + "}";
		}

		private static String nonNull(String value)
		{
			return value == null ? "" : value;
		}
	}

	/**
	 * The try-it link that started the activity: one handed whole, else one read from the deep
	 * link's extras; null when the activity was not started by one.
	 */
	public static SkuTryItUrl getSkuTryItUrl(Activity activity)
	{
		// A null activity, intent or extras means no link.
		final Intent intent = activity == null ? null : activity.getIntent();
		final Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null)
		{
			return null;
		}
		// A link handed whole wins over the separate deep-link extras.
		final Object whole = extras.getSerializable(EXTRA_TRY_IT_URL);
		if (whole instanceof SkuTryItUrl)
		{
			return (SkuTryItUrl) whole;
		}
		// Without SkuType there is no link, even if other extras are present. applyTemplate relies
		// on this when it removes only this key.
		final String type = extras.getString("SkuType", "");
		if (TextUtils.isEmpty(type))
		{
			return null;
		}
		final ArrayList<String> skuSetIds = extras.getStringArrayList("SkuSetGuids");
		// Set GUIDs win over SkuGuid. An empty list falls through to the single-SKU form.
		if (skuSetIds != null && !skuSetIds.isEmpty())
		{
			return new SkuTryItUrl(type, skuSetIds, extras.getString("focusSkuSetGuid", ""));
		}
		// subPalette is comma-separated and entries are not trimmed here: "a,b" gives ["a", "b"].
		// String.split drops trailing empties, so "a,," gives ["a"], while ",a" gives ["", "a"],
		// whose shade is "a".
		final String subPalette = extras.getString("subPalette", "");
		return new SkuTryItUrl(type, extras.getString("SkuGuid", ""), extras.getString("PaletteGuid", ""),
				extras.getString("PatternGuid", ""), extras.getBoolean("APPLY_NONE", false),
				TextUtils.isEmpty(subPalette) ? Collections.<String>emptyList() : Arrays.asList(subPalette.split(",")));
	}

	/**
	 * The feature mode of a SKU feature type string (e.g. "lipstick") and sub type name (e.g.
	 * "mascara", "" for none); UNDEFINED for an unknown type.
	 */
	public static SkuBeautyMode.FeatureMode getFeatureMode(String featureType, String subType)
	{
		for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values())
		{
			// Matched without regard to case against the type's toString. The sub type is resolved
			// under UNDEFINED, not under the matched feature.
			if (type.toString().equalsIgnoreCase(featureType))
			{
				return SkuBeautyMode.FeatureMode.of(type, ItemSubType.fromString(BeautyMode.UNDEFINED, subType));
			}
		}
		return SkuBeautyMode.FeatureMode.UNDEFINED;
	}

	/**
	 * Whether the feature picks its pattern first and then the palettes that go with it (false
	 * lashes, liner and the worn items), rather than a palette first.
	 */
	public static boolean isPatternFirst(BeautyMode beautyMode)
	{
		// A switch on a null mode throws NullPointerException. isSupportedMode and
		// isPatternOptional check null first; usesPattern and usesPatternGuidAsSkuItem do not.
		switch (beautyMode)
		{
			case EYE_LASHES:
			case EYE_LINES:
			case EYE_CONTACT:
			case WIG:
			case EYE_WEAR:
			case HAIR_BAND:
			case NECKLACE:
			case EARRINGS:
			case HAT:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Whether the SKU item of the feature is its pattern, so that the pattern GUID stands for the
	 * SKU item GUID: the pattern-first features.
	 */
	public static boolean usesPatternGuidAsSkuItem(BeautyMode beautyMode)
	{
		return isPatternFirst(beautyMode);
	}

	/**
	 * Whether a SKU item of the feature is a pattern (the pattern-first features), as the camera
	 * panels read it: they take the pattern for the item there, else the palette.
	 */
	public static boolean usesPattern(BeautyMode beautyMode)
	{
		return usesPatternGuidAsSkuItem(beautyMode);
	}

	/** Whether the feature's items have patterns (shapes); foundation and hair dye are colour only. */
	private static boolean hasPatterns(BeautyMode beautyMode)
	{
		// Also true for null and UNDEFINED, so only the two colour-only features return false.
		return beautyMode != BeautyMode.SKIN_TONER && beautyMode != BeautyMode.HAIR_DYE;
	}

	/** Whether the SKU is of the sub type; every SKU is of NONE. */
	public static boolean hasSubType(SkuMetadata sku, ItemSubType subType)
	{
		if (subType == null || subType == ItemSubType.NONE)
		{
			return true;
		}
		if (sku == null || TextUtils.isEmpty(sku.getSubType()))
		{
			return false;
		}
		// The sub type may list several comma-separated names, each trimmed and resolved under the
		// SKU's own feature. "mascara, lower" matches either sub type.
		for (String name : sku.getSubType().split(","))
		{
			if (ItemSubType.fromString(getBeautyMode(sku.getType()), name.trim()) == subType)
			{
				return true;
			}
		}
		return false;
	}

	/** The first palette of the SKU (of one of the sub types, any when none given), null when it has none. */
	public static String getDefaultPaletteId(String skuGuid, ItemSubType... subTypes)
	{
		final List<String> ids = PanelDataCenter.getSkuPaletteIds(skuGuid, subTypes);
		// Returns null rather than "" when there is none, unlike the GUID getters here.
		return ids.isEmpty() ? null : ids.get(0);
	}

	/** The bundled image of the built-in (Perfect) brand for the feature mode. */
	public static String getImagePath(SkuBeautyMode.FeatureMode featureMode)
	{
		return featureMode == null || featureMode == SkuBeautyMode.FeatureMode.UNDEFINED
				? getRoomPath(featureMode)
				: getAssetPath("PERFECT_" + featureMode.name().toLowerCase(Locale.US) + ".png");
	}

	/** The bundled room background of the built-in (Perfect) brand, shared by all features. */
	public static String getRoomPath(SkuBeautyMode.FeatureMode featureMode)
	{
		// The feature mode is not read; all modes share one image.
		return getAssetPath("PERFECT_room.png");
	}

	/**
	 * The drawable of a product button (e.g. "shopping") for the feature mode: the one named
	 * btn_&lt;mode&gt;_&lt;button&gt;, else btn_&lt;button&gt;; 0 when there is none.
	 */
	public static int getButtonImageResId(SkuBeautyMode.FeatureMode featureMode, String buttonName)
	{
		if (TextUtils.isEmpty(buttonName))
		{
			return 0;
		}
		final Context context = Globals.getContext();
		// A null mode still tries "btn__<button>" first, then "btn_<button>".
		final String mode = featureMode == null ? "" : featureMode.name().toLowerCase(Locale.US);
		// getIdentifier returns 0 when no such drawable exists, which is what sends the lookup to
		// the generic name. For mode EYE_LINES and "shopping": btn_eye_lines_shopping, else
		// btn_shopping.
		final int id = context.getResources().getIdentifier("btn_" + mode + "_" + buttonName, "drawable", context.getPackageName());
		return id != 0 ? id : context.getResources().getIdentifier("btn_" + buttonName, "drawable", context.getPackageName());
	}

	/** The bundled image of the built-in brand for the feature mode: {@link #getImagePath}. */
	public static String getTemplatePath(SkuBeautyMode.FeatureMode featureMode)
	{
		return getImagePath(featureMode);
	}

	/** The first palette of the SKU (of one of the sub types): {@link #getDefaultPaletteId}. */
	public static String getTemplatePaletteGuid(String skuGuid, ItemSubType... subTypes)
	{
		return getDefaultPaletteId(skuGuid, subTypes);
	}

	/**
	 * The pattern a SKU link names by its item and sub item: the item itself for the
	 * pattern-first features, else the sub item; "" for the colour-only features.
	 */
	public static String getPatternGuid(String skuType, String skuItemGuid, String skuSubItemGuid)
	{
		final BeautyMode mode = getBeautyMode(skuType);
		// Colour-only features name no pattern, even when the link has a sub item.
		if (!hasPatterns(mode))
		{
			return "";
		}
		// Item and sub item swap roles by feature. For EYE_LASHES the item is the pattern and the
		// sub item the palette; for palette-first features it is the other way round.
		// getPaletteGuid must keep the mirror choice.
		final String guid = usesPatternGuidAsSkuItem(mode) ? skuItemGuid : skuSubItemGuid;
		return guid == null ? "" : guid;
	}

	/**
	 * The palette a SKU link names by its item and sub item: the sub item for the pattern-first
	 * features (the palette worn with the pattern), else the item itself.
	 */
	public static String getPaletteGuid(String skuType, String skuItemGuid, String skuSubItemGuid)
	{
		final String guid = usesPatternGuidAsSkuItem(getBeautyMode(skuType)) ? skuSubItemGuid : skuItemGuid;
		return guid == null ? "" : guid;
	}

	/** {@link #getPaletteGuid}, under the name the consultation uses. */
	public static String getPaletteId(String skuType, String skuItemGuid, String skuSubItemGuid)
	{
		return getPaletteGuid(skuType, skuItemGuid, skuSubItemGuid);
	}

	/** {@link #getPatternGuid}, under the name the consultation uses. */
	public static String getPatternId(String skuType, String skuItemGuid, String skuSubItemGuid)
	{
		return getPatternGuid(skuType, skuItemGuid, skuSubItemGuid);
	}

	/**
	 * The position (as text) of the link's palette among those its pattern is worn with, "" when
	 * the link names no pattern or the palette is not one of them.
	 */
	public static String getPatternGuidIndex(String skuType, String skuItemGuid, String skuSubItemGuid)
	{
		final int index = PanelDataCenter.indexOf(getPatternGuid(skuType, skuItemGuid, skuSubItemGuid),
				getPaletteGuid(skuType, skuItemGuid, skuSubItemGuid));
		// A negative index means not found and becomes "".
		return index < 0 ? "" : String.valueOf(index);
	}

	/** The primary tag of a SKU link (what its item selects first): the pattern for pattern-first features, else the palette. */
	public static String getPrimaryTag(String skuType, String skuItemGuid, String skuSubItemGuid)
	{
		return isPatternFirst(getBeautyMode(skuType)) ? getPatternGuid(skuType, skuItemGuid, skuSubItemGuid)
				: getPaletteGuid(skuType, skuItemGuid, skuSubItemGuid);
	}

	/** The secondary tag of a SKU link (what its sub item selects): the other one of pattern and palette. */
	public static String getSecondaryTag(String skuType, String skuItemGuid, String skuSubItemGuid)
	{
		return isPatternFirst(getBeautyMode(skuType)) ? getPaletteGuid(skuType, skuItemGuid, skuSubItemGuid)
				: getPatternGuid(skuType, skuItemGuid, skuSubItemGuid);
	}

	/** Whether a SKU of the feature has to be loaded whole (its patterns too) rather than only prepared. */
	public static boolean isSupportedMode(BeautyMode beautyMode)
	{
		return beautyMode != null && hasPatterns(beautyMode);
	}

	/** Whether the feature is left out of the brand actions: the accessories. */
	public static boolean isExcludedMode(BeautyMode beautyMode)
	{
		return beautyMode == null || beautyMode.isAccessory();
	}

	/** Whether a selection of the feature may leave the pattern out (the palette-first features take their default one). */
	public static boolean isPatternOptional(BeautyMode beautyMode)
	{
		return beautyMode != null && !isPatternFirst(beautyMode);
	}

	/** Whether the template handed to the screen has been used (so it is not applied again). */
	private static volatile boolean templateUsed;

	/** Keeps whether the template handed to the screen has been used. */
	public static void setTemplateUsed(boolean used)
	{
		// Volatile, so a value set here is seen by the thread that runs loadTemplate's action.
		templateUsed = used;
	}

	/**
	 * Makes the template ready to apply for the feature: completes at once when there is none, it
	 * is of another feature, or it was already used.
	 */
	public static io.reactivex.Completable loadTemplate(final android.support.v4.app.FragmentActivity activity, final TemplateSetting template, final BeautyMode beautyMode)
	{
		return io.reactivex.Completable.fromAction(new io.reactivex.functions.Action()
		{
			@Override
			public void run()
			{
				// Read when the Completable is subscribed, not when it is built. Marking the
				// template used before subscribing keeps it from being applied.
				if (template == null || templateUsed || template.getBeautyMode() != beautyMode)
				{
					return;
				}
				applyTemplate(activity, template);
			}
		});
	}

	/**
	 * Takes the template's try-it link off the activity once the template is applied, so that it
	 * is not applied again when the screen comes back.
	 */
	public static void applyTemplate(android.support.v4.app.FragmentActivity activity, TemplateSetting template)
	{
		// Only templates whose source is a try-it link have extras to take off.
		if (activity == null || template == null || !(template.getSource() instanceof SkuTryItUrl))
		{
			return;
		}
		final Intent intent = activity.getIntent();
		if (intent != null)
		{
			// Both keys go: without the whole link and without SkuType, getSkuTryItUrl returns
			// null. The other deep-link extras stay but are no longer read.
			intent.removeExtra(EXTRA_TRY_IT_URL);
			intent.removeExtra("SkuType");
		}
	}

	/** {@link #applyTemplate}, under the name the camera panels call. */
	public static void applyTemplateSetting(android.support.v4.app.FragmentActivity activity, TemplateSetting template)
	{
		applyTemplate(activity, template);
	}

	/** The bundled room background of the built-in brand: {@link #getRoomPath}. */
	public static String getPerfectRoomImage(SkuBeautyMode.FeatureMode featureMode)
	{
		return getRoomPath(featureMode);
	}

	/** The GUID of the SKU that lists the item (palette or pattern), "" when none does. */
	public static String getSkuGuid(String itemGuid)
	{
		final SkuMetadata sku = PanelDataCenter.findSkuOfItem(itemGuid);
		return sku != null ? sku.getGuid() : "";
	}

	/** The item sub type (the template kind, e.g. mascara) of the SKU; null for an unknown SKU. */
	public static ItemSubType getTemplate(String skuGuid)
	{
		// A null GUID is not looked up and gives null.
		final SkuMetadata sku = skuGuid == null ? null : perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2.getDefaultSkuUnit().getSku(skuGuid, true);
		return sku == null ? null : ItemSubType.resolve(getBeautyMode(sku.getType()), sku.getSubType());
	}

	/** The path of a bundled SKU image. */
	public static String getAssetPath(String fileName)
	{
		return ASSET_FOLDER + fileName;
	}
}
