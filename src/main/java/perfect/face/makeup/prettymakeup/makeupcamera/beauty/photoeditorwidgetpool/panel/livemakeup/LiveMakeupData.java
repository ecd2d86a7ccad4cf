/*
 * Turns the live makeup state of the current MakeupCameraManager into a DataEditCenter snapshot.
 * buildMakeupData walks every beauty mode, skips the disabled ones, and hands each remaining mode
 * to a builder that fills one part of the snapshot. Most builders start from createItem, which
 * reads colors, pattern, palette and intensity from the manager and the chosen SKU from a static
 * cache. That cache is keyed by the manager object returned at call time. putSku must have stored
 * a SKU before a build for the item to carry one; otherwise the item's SKU is null. clearCurrent
 * and keepOnlyCurrent prune the cache in step with the managers. Deep-link SKUs live in a separate
 * map keyed only by mode.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.pf.common.check.Checks;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.EyeShadowLook;
import com.pf.makeupcam.camera.FaceContourParams;
import com.pf.makeupcam.camera.HairDyeParams;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

/**
 * Every member is static, so the caches below are shared by all callers rather than held per
 * object.
 */
public class LiveMakeupData {

    /**
     * Three levels: the manager object, then the beauty mode, then the item subtype. Face contour
     * stores HIGHLIGHT and CONTOUR SKUs side by side, while the putSku and getSku overloads
     * without a subtype use NONE.
     */
    private static final Map<MakeupCameraManager, Map<BeautyMode, Map<ItemSubType, SkuMetadata>>> skuCache = new HashMap<>();

    /** The SKU series a launch deep link picked, per beauty mode; a panel takes a mode's deep link once. */
    private static final Map<BeautyMode, SkuMetadata> deepLinkSkus = new EnumMap<>(BeautyMode.class);

    /** The series the deep link picked for the mode, or null when none was taken yet. */
    public static SkuMetadata getDeepLinkSku(BeautyMode mode) {
        return deepLinkSkus.get(mode);
    }

    /**
     * Replaces any earlier series for the mode. EnumMap accepts a null value, and getDeepLinkSku
     * then reports it the same as a mode never set.
     */
    public static void setDeepLinkSku(BeautyMode mode, SkuMetadata sku) {
        deepLinkSkus.put(mode, sku);
    }

    /**
     * Empties the SKU map of the current manager, which getSkuMap keeps registered, then resets
     * the manager, so later builds see neither old SKUs nor old makeup.
     */
    public static void clearCurrent() {
        getSkuMap().clear();
        MakeupCameraManager.getInstance().reset();
    }

    public static void keepOnlyCurrent() {
        // The main manager's map is read before the clear, which would otherwise lose it. If the
        // main manager had no entry, the cache ends empty.
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> bmMap = skuCache.get(MakeupCameraManager.getMainInstance());
        skuCache.clear();
        if (bmMap != null) {
            skuCache.put(MakeupCameraManager.getMainInstance(), bmMap);
        }
        // Releasing the other managers keeps the managers in line with the cache, which now only
        // has the main manager's entry.
        MakeupCameraManager.releaseOthers();
    }

    /**
     * Null comes back when the manager has no eye shadow colors or its params are not an
     * EyeShadowLook. The look's own color items, not getColors, feed the result.
     */
    public static DataEditCenter.EyeShadowItem getEyeShadow() {
        if (MakeupCameraManager.getInstance().getColors(BeautyMode.EYE_SHADOW)==null){
            return null;
        }
        if (!(MakeupCameraManager.getInstance().getParams(BeautyMode.EYE_SHADOW) instanceof EyeShadowLook)) {
            return null;
        }
        // Guava's Lists.transform returns a lazy view, so toShadowItem runs on each element
        // access, reading the look's color items at that moment rather than here.
        List<DataEditCenter.EyeShadowItem.EyeShadowColorMapper> colorItems = Lists.transform(
                ((EyeShadowLook)MakeupCameraManager.getInstance().getParams(BeautyMode.EYE_SHADOW)).getColorItems(),
                colorItem -> toShadowItem(colorItem));
        return new DataEditCenter.EyeShadowItem(getSku(BeautyMode.EYE_SHADOW), colorItems);
    }

    /**
     * Copies one look color into the mapper form DataEditCenter takes: the base color and
     * intensity, then the shimmer color, intensity and density.
     */
    private static DataEditCenter.EyeShadowItem.EyeShadowColorMapper toShadowItem(EyeShadowLook.EyeShadowColorItem colorItem) {
        Checks.checkNotNull(colorItem);
        return new DataEditCenter.EyeShadowItem.EyeShadowColorMapper(
                colorItem.getColor(),
                colorItem.getIntensity(),
                colorItem.getShimmerColor(),
                colorItem.getShimmerIntensity(),
                colorItem.getShimmerDensity()
        );
    }

    /**
     * Eye line, eye lash and blush are plain createItem results. Their lipstick style ID is always
     * null because the mode is not LIP_STICK.
     */
    public static DataEditCenter.DataEditItem getEyeLine() {
        return createItem(BeautyMode.EYE_LINES);
    }

    public static DataEditCenter.DataEditItem getEyeLash() {
        return createItem(BeautyMode.EYE_LASHES);
    }

    public static DataEditCenter.DataEditItem getBlush() {
        return createItem(BeautyMode.BLUSH);
    }

    public static DataEditCenter.LipstickItem getLipstick() {
        // The manager's list is copied so the item never shares it, and a null list becomes an
        // empty one.
        List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
        List<YMKPrimitiveData.MakeupColor> fxs = MakeupCameraManager.getInstance().getColors(BeautyMode.LIP_STICK);
        if (fxs != null) {
            colors.addAll(fxs);
        }
        // The first color's intensity stands for the whole lipstick. With colors of intensity 70
        // and 40 the strength is 70. With no colors it is the mode default, and a first intensity
        // of -1 is replaced by the default when the item is built.
        final int strength;
        if (!CollectionUtils.isEmpty(fxs)) {
            strength = fxs.get(0).getIntensity();
        } else {
            strength = MakeupCameraManager.getDefaultIntensity(BeautyMode.LIP_STICK);
        }
        final String lipstickId = MakeupCameraManager.getInstance().getPatternId(BeautyMode.LIP_STICK);
        final String styleId = MakeupCameraManager.getInstance().getPaletteId(BeautyMode.LIP_STICK);
        // Lipstick type and base color with gloss and shimmer come from the database row matched
        // by both the pattern ID and the palette ID.
        ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData cacheEntry = ColorPatternRepository.ColorPatternQuery.getLipstickData(AppContextHolder.getReadableDatabase(),
                        lipstickId, styleId);

        // The palette ID serves twice: as the style ID passed directly and as the key
        // getLipstickStyleId uses to look up the style's own ID.
        return new DataEditCenter.LipstickItem(
                getSku(BeautyMode.LIP_STICK),
                lipstickId,
                styleId,
                getLipstickStyleId(BeautyMode.LIP_STICK, MakeupCameraManager.getInstance().getPaletteId(BeautyMode.LIP_STICK)),
                colors,
                strength == -1 ? MakeupCameraManager.getDefaultIntensity(BeautyMode.LIP_STICK) : strength,
                cacheEntry.getLipstickType(),
                new DataEditCenter.LipstickColor(
                        cacheEntry.getColor(),
                        cacheEntry.getGlossIntensity(),
                        cacheEntry.getShimmerIntensity(),
                        cacheEntry.getShimmerDensity()
                        )
                );
    }

    /**
     * Shared builder for most modes. It copies the manager's colors, pattern, palette and sub
     * palette IDs, and the SKU stored for the mode under subtype NONE.
     */
    @SuppressWarnings("ConstantConditions")
    private static DataEditCenter.DataEditItem createItem(BeautyMode beautyMode) {
        // The copy keeps the item from aliasing the manager's list and turns a null list into an
        // empty one.
        List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
        List<YMKPrimitiveData.MakeupColor> fxs = MakeupCameraManager.getInstance().getColors(beautyMode);
        if (fxs != null) {
            colors.addAll(fxs);
        }
        // Strength comes from the first color. For example, colors with intensities 55 and 20 give
        // 55, no colors give the mode default, and a first intensity of -1 becomes the default in
        // the constructor call.
        final int strength;
        if (!CollectionUtils.isEmpty(fxs)) {
            strength = fxs.get(0).getIntensity();
        } else {
            strength = MakeupCameraManager.getDefaultIntensity(beautyMode);
        }
        // getLipstickStyleId returns null here for every mode except LIP_STICK.
        return new DataEditCenter.DataEditItem(
                getSku(beautyMode),
                MakeupCameraManager.getInstance().getPatternId(beautyMode),
                MakeupCameraManager.getInstance().getPaletteId(beautyMode),
                MakeupCameraManager.getInstance().getSubPaletteId(beautyMode),
                getLipstickStyleId(beautyMode, MakeupCameraManager.getInstance().getPaletteId(beautyMode)),
                colors,
                strength == -1 ? MakeupCameraManager.getDefaultIntensity(beautyMode) : strength
        );
    }

    /**
     * For LIP_STICK, looks up the PanelDataCenter style by the palette key and returns its ID, or
     * null when no style matches. Every other mode gets null without a lookup.
     */
    private static String getLipstickStyleId(BeautyMode mode, String styleKey) {
        if(mode != BeautyMode.LIP_STICK)
            return null;
        String styleId = null;
        YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(styleKey);
        if (style != null) {
            styleId = style.getId();
        }
        return styleId;
    }

    /**
     * Reuses the createItem fields except intensity and lipstick style ID, and adds the manager's
     * current eyebrow mode.
     */
    @SuppressWarnings("ConstantConditions")
    public static DataEditCenter.StyleDescriptor getEyeBrow() {
        DataEditCenter.DataEditItem source = createItem(BeautyMode.EYE_BROW);
        return new DataEditCenter.StyleDescriptor(
                source.getSku(),
                source.getPatternGuid(),
                source.getPaletteGuid(),
                source.getSubPaletteGuid(),
                source.getColors(),
                MakeupCameraManager.getInstance().getEyebrowMode()
        );
    }

    public static DataEditCenter.EyeContactItem getEyeContact() {
        DataEditCenter.DataEditItem source = createItem(BeautyMode.EYE_CONTACT);
        // This copy is taken from the list createItem built, so eye contact with no colors gets an
        // empty list here.
        return new DataEditCenter.EyeContactItem(
                source.getSku(),
                source.getPatternGuid(),
                source.getPaletteGuid(),
                new ArrayList<>(source.getColors()),
                source.getColors(),
                MakeupCameraManager.getInstance().getEyeContactMode()
        );
    }

    /**
     * Keeps the palette, sub palette and colors, drops the pattern ID and intensity, and always
     * sets the NORMAL foundation intensity mode.
     */
    public static DataEditCenter.SkinTonerItem getSkinToner() {
        DataEditCenter.DataEditItem source = createItem(BeautyMode.SKIN_TONER);
        return new DataEditCenter.SkinTonerItem(
                source.getSku(),
                source.getPaletteGuid(),
                source.getSubPaletteGuid(),
                source.getColors(),
                YMKPrimitiveData.FoundationIntensityMode.NORMAL
        );
    }

    /**
     * Adds one pattern ID per mode in the iteration order of types. buildMakeupData passes a
     * HashSet, so the order of the two face art layers is not fixed. Each mode it passes already
     * has a non-null pattern ID, because the loop skips art modes without one.
     */
    private static DataEditCenter.ItemSet createItemSet(Iterable<BeautyMode> types) {
        DataEditCenter.ItemSet itemSet = new DataEditCenter.ItemSet();
        for(final BeautyMode mode : types){
            itemSet.addPatternId(MakeupCameraManager.getInstance().getPatternId(mode));
        }
        return itemSet;
    }

    /**
     * This builder and the hair band, necklace, earrings and hat builders below take only the SKU
     * and pattern GUID from createItem. Every other argument is a fixed null or boolean.
     */
    private static DataEditCenter.EyeWearEditRequest getEyeWear() {
        DataEditCenter.DataEditItem source = createItem(BeautyMode.EYE_WEAR);
        return new DataEditCenter.EyeWearEditRequest(
                source.getSku(),
                source.getPatternGuid(),
                null,
                false
        );
    }

    private static DataEditCenter.HairBandEditRequest getHairBand() {
        DataEditCenter.DataEditItem source = createItem(BeautyMode.HAIR_BAND);
        return new DataEditCenter.HairBandEditRequest(
                source.getSku(),
                source.getPatternGuid(),
                null,
                false
        );
    }

    private static DataEditCenter.NecklaceEditRequest getNecklace() {
        DataEditCenter.DataEditItem source = createItem(BeautyMode.NECKLACE);
        return new DataEditCenter.NecklaceEditRequest(
                source.getSku(),
                source.getPatternGuid(),
                null,
                false
        );
    }

    /**
     * Earrings pass two nulls and four flags, unlike the single null and flag of the other
     * accessories.
     */
    private static DataEditCenter.EarringsEditRequest getEarrings() {
        DataEditCenter.DataEditItem source = createItem(BeautyMode.EARRINGS);
        return new DataEditCenter.EarringsEditRequest(
                source.getSku(),
                source.getPatternGuid(),
                null,
                null,
                false,
                false,
                true,
                true
        );
    }

    private static DataEditCenter.HatEditRequest getHat() {
        DataEditCenter.DataEditItem di = createItem(BeautyMode.HAT);
        return new DataEditCenter.HatEditRequest(
                di.getSku(),
                di.getPatternGuid(),
                null,
                false
        );
    }

    /**
     * createItem runs before the type check, then null is returned when the params are absent or
     * not HairDyeParams, since instanceof is false for null.
     */
    public static DataEditCenter.HairDyeItem getHairDye() {
        DataEditCenter.DataEditItem source = createItem(BeautyMode.HAIR_DYE);
        Object oo = MakeupCameraManager.getInstance().getParams(BeautyMode.HAIR_DYE);
        if(!(oo instanceof HairDyeParams)) {
            return null;
        }
        final HairDyeParams params = (HairDyeParams)oo;
        return new DataEditCenter.HairDyeItem(source, params);
    }

    /**
     * Builds either the highlight or the contour part of one FaceContourParams. It uses the SKU
     * stored under that subtype and falls back to SkuManager2.PERFECT_SKU when none is stored.
     */
    public static DataEditCenter.ColorItem getFaceContour(final ItemSubType subType) {
        DataEditCenter.DataEditItem source = createItem(BeautyMode.FACE_CONTOUR);
        Object oo = MakeupCameraManager.getInstance().getParams(BeautyMode.FACE_CONTOUR);
        if(!(oo instanceof FaceContourParams)) {
            return null;
        }
        final FaceContourParams params = (FaceContourParams)oo;

        // Any subtype other than HIGHLIGHT, NONE included, reads the contour part.
        final FaceContourParams.ColorItem colorItem =
                subType == ItemSubType.HIGHLIGHT ?
                params.getHighlight() : params.getContour();

        // A missing part gives null, so buildMakeupData can receive a highlight without a contour.
        // Worked indexes: a contour of two colors with index -1 gives 1, one color gives 0, a
        // highlight of three colors gives 0, and a set index such as 2 passes through unchanged.
        if(colorItem == null) {
            return null;
        }

        // An unset color index (-1) falls back to 1 for a multi-color contour, otherwise 0
        return new DataEditCenter.ColorItem(
                getSku(BeautyMode.FACE_CONTOUR, subType) == null ?
                        SkuManager2.PERFECT_SKU :
                getSku(BeautyMode.FACE_CONTOUR, subType),
                colorItem.getPatternId(),
                colorItem.getPaletteId(),
                colorItem.getColors(),
                source.getColors(),
                params.getIntensity(),
                colorItem.getPrimaryColorIndex() == -1 ? subType == ItemSubType.HIGHLIGHT || colorItem.getColors().size() == 1 ? 0 : 1 : colorItem.getPrimaryColorIndex(),
                colorItem.getSecondaryColorIndex() == -1 ? subType == ItemSubType.HIGHLIGHT || colorItem.getColors().size() == 1 ? 0 : 1 : colorItem.getSecondaryColorIndex()
        );
    }

    /**
     * The four modes here reach the builder switch in buildMakeupData even when the manager has no
     * pattern ID for them.
     */
    private static boolean isWarpMode(BeautyMode mode) {
        switch (mode) {
            case FACE_RESHAPER:
            case EYE_ENLARGER:
            case SKIN_TONER:
            case HAIR_DYE:
                return true;
            default:
                return false;
        }
    }

    public static DataEditCenter buildMakeupData() {
        DataEditCenter editCenter = new DataEditCenter();
        // The saved preference is applied first so it is still present when bypassMakeup returns
        // early. On the normal path the manager's level overwrites it.
        if (PreferenceHelper.hasSkinSmoothLevel()) {
            editCenter.setSkinSmooth((float)PreferenceHelper.getSkinSmoothLevel());
        }
        // With makeup bypassed, the snapshot holds at most the preferred skin smooth level.
        if (MakeupCameraManager.getInstance().bypassMakeup) {
            return editCenter;
        }

        // An empty or null look GUID leaves the snapshot's look GUID untouched.
        if (!TextUtils.isEmpty(MakeupCameraManager.getInstance().getLookGuid())) {
            editCenter.setLookGuid(MakeupCameraManager.getInstance().getLookGuid());
        }

        editCenter.setSkinSmooth(MakeupCameraManager.getInstance().getSkinSmoothLevel());
        editCenter.setSkinToneLevel(MakeupCameraManager.getInstance().getSkinToneLevel());

        editCenter.setMakeupModeEnabled(MakeupCameraManager.getInstance().getMakeupMode() != YMKPrimitiveData.MakeupMode.NONE);
        editCenter.setFaceTrackingMode( MakeupCameraManager.getInstance().getFaceTrackingMode());

        Collection<BeautyMode> artlayers = new HashSet<>();
        // Only enabled modes pass. An enabled BLUSH with a null pattern ID is skipped, while
        // SKIN_TONER or FACE_CONTOUR with a null pattern ID still go on.
        for (final BeautyMode mode : BeautyMode.values()) {
            if (!MakeupCameraManager.getInstance().isEnabled(mode)) {
                continue;
            }
            if(!isWarpMode(mode) && MakeupCameraManager.getInstance().getPatternId(mode) == null && mode != BeautyMode.FACE_CONTOUR) {
                continue;
            }
            // Modes not named in this switch add nothing. Builders that can return null, such as
            // eye shadow, hair dye and face contour, hand that null to the setter.
            switch (mode) {
                case FACE_RESHAPER:
                    editCenter.setFaceReshaper( MakeupCameraManager.getInstance().getIntensity(BeautyMode.FACE_RESHAPER));
                    break;
                case EYE_ENLARGER:
                    editCenter.setEyeEnlarger( MakeupCameraManager.getInstance().getIntensity(BeautyMode.EYE_ENLARGER));
                    break;
                case SKIN_TONER:
                    editCenter.setFoundationData(getSkinToner());
                    break;
                case HAIR_DYE:
                    editCenter.setHairDye(getHairDye());
                    break;
                case EYE_SHADOW:
                    editCenter.setEyeShadow( getEyeShadow());
                    break;
                case EYE_LINES:
                    editCenter.setEyeLiner( getEyeLine());
                    break;
                case EYE_LASHES:
                    editCenter.setEyelash( getEyeLash());
                    break;
                case BLUSH:
                    editCenter.setBlush( getBlush());
                    break;
                case LIP_STICK:
                    editCenter.setLipstick( getLipstick());
                    break;
                case EYE_BROW:
                    editCenter.setEyebrow( getEyeBrow());
                    break;
                case EYE_CONTACT:
                    editCenter.setColorInfo( getEyeContact());
                    break;
                case FACE_ART:
                case FACE_ART_LAYER_2:
                    // Both face art layers are gathered here and combined after the loop into one
                    // item set rather than set one by one.
                    artlayers.add(mode);
                    break;
                case EYE_WEAR:
                    editCenter.setEyeWearState(getEyeWear());
                    break;
                case HAIR_BAND:
                    editCenter.setHairBand(getHairBand());
                    break;
                case NECKLACE:
                    editCenter.setNecklace(getNecklace());
                    break;
                case EARRINGS:
                    editCenter.setEarringsState(getEarrings());
                    break;
                case HAT:
                    editCenter.setHatState(getHat());
                    break;
                case FACE_CONTOUR:
                    // Highlight and contour are built separately from the same params, so either
                    // can be null on its own.
                    editCenter.setHighlight(getFaceContour(ItemSubType.HIGHLIGHT));
                    editCenter.setContour(getFaceContour(ItemSubType.CONTOUR));
                    break;
            }
        }

        // The face art set is only built when at least one art layer was enabled and had a pattern
        // ID.
        if (!artlayers.isEmpty()) {
            editCenter.setFaceArt(createItemSet(artlayers));
        }

        return editCenter;
    }

    /**
     * The key is the manager object returned when this runs. A first access registers an empty
     * map, so even a getSku call adds an entry for a new manager.
     */
    private static Map<BeautyMode, Map<ItemSubType, SkuMetadata>> getSkuMap() {
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> map = skuCache.get(MakeupCameraManager.getInstance());
        if (map == null) {
            map = new EnumMap<>(BeautyMode.class);
            skuCache.put(MakeupCameraManager.getInstance(), map);
        }
        return map;
    }

    /**
     * Stores the SKU under subtype NONE, the slot getSku(BeautyMode) reads.
     */
    public static void putSku(BeautyMode mode, SkuMetadata sku) {
        putSku(mode, sku, ItemSubType.NONE);
    }

    public static void putSku(BeautyMode mode, SkuMetadata sku, ItemSubType subMode) {
        // A later put for the same mode and subtype overwrites the earlier SKU, while other
        // subtypes of the mode are kept.
        Map<ItemSubType, SkuMetadata> map = getSkuMap().get(mode);
        if (map == null) {
            map = new EnumMap<>(ItemSubType.class);
        }
        map.put(subMode, sku);
        // Putting the inner map back is what registers a newly created one. For an existing map it
        // stores the same object again.
        getSkuMap().put(mode, map);
    }

    /**
     * Reads only the NONE slot, so face contour SKUs stored under HIGHLIGHT or CONTOUR are not
     * visible through this overload.
     */
    public static SkuMetadata getSku(BeautyMode mode) {
        return getSku(mode, ItemSubType.NONE);
    }

    /** The SKU of the live makeup item of the mode and sub type; {@link #getSku(BeautyMode, ItemSubType)}. */
    public static SkuMetadata getMakeupItem(BeautyMode mode, ItemSubType subMode) {
        return getSku(mode, subMode);
    }

    /**
     * Null when nothing was stored for the mode or for that subtype of it under the current
     * manager.
     */
    public static SkuMetadata getSku(BeautyMode mode, ItemSubType subMode) {
        Map<ItemSubType, SkuMetadata> map =getSkuMap().get(mode);
        if (map == null) {
            return null;
        }
        return map.get(subMode);
    }
}
