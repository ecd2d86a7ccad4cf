/*
 * Builds the ordered lists of pattern GUIDs that a beauty tool panel shows for one beauty mode,
 * palette and SKU. The constructor runs initItems once and fills three lists: special items,
 * default items and deletable items. Any exception during that step is logged and swallowed, so
 * the lists may be left partly filled. Built-in or default SKUs go through palette queries, the
 * current edit state and downloaded patterns, while other SKUs go through initItemsBySku.
 * getItemNames later joins the three lists and, for non-built-in SKUs, drops disabled,
 * purchase-excluded and out-of-SKU ids.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.a;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SkuCatalog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapConfig;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapPurchaseHelper;

@Deprecated
public final class BeautyToolPanelItemAdapter {
    private final BeautyMode beautyMode;
    private final String paletteGuid;
    private final SkuMetadata sku;
    private final String skuGuid;
    /**
     * Passed unchanged to PanelDataCenter.querySkuPatterns when a non-built-in SKU has a palette
     * other than NONE.
     */
    private final List<Integer> skuFilterIds;
    /**
     * Filled only for EYE_BROW on the built-in path, from TemplateConsts.EYE_BROW_SPECIAL_GUIDS.
     */
    private final List<PanelItem> specialItems = new ArrayList<>();
    private final List<PanelItem> defaultItems = new ArrayList<>();
    /**
     * Downloaded patterns (plus collection and premium ones for purchasers with no palette) that
     * have no SkuCatalog entry for the mode; rebuilt by refreshDeletableItems.
     */
    private final List<PanelItem> deletableItems = new ArrayList();
    /**
     * Set true by the non-original palette branch, by the SKU branch with a palette other than
     * NONE, and by the EYE_SHADOW palette branch of refreshDeletableItems; never reset.
     */
    private boolean customized;

    private BeautyToolPanelItemAdapter(BeautyMode beautyMode, String paletteGuid, SkuMetadata sku, String skuGuid, List<Integer> skuFilterIds) {
        this.beautyMode = beautyMode;
        this.paletteGuid = paletteGuid;
        this.sku = sku;
        this.skuGuid = skuGuid;
        this.skuFilterIds = skuFilterIds;
        final String logTag = "BeautyToolPanelItemAdapter";
        Log.debug(logTag, "[BeautyToolPanelItemAdapter] mBeautyMode={" + this.beautyMode + "}, mPaletteGUID='" + this.paletteGuid + "', mSku={" + this.sku + "}");
        // Catching Throwable lets construction always finish, so callers get an adapter even if a
        // lookup fails midway.
        try {
            this.initItems();
        } catch (Throwable throwable) {
            Log.error(logTag, throwable.getMessage(), throwable);
        }

        Log.debug(logTag, "[BeautyToolPanelItemAdapter] mSpecialItems={" + this.specialItems + "}");
        Log.debug(logTag, "[BeautyToolPanelItemAdapter] mDefaultItems={" + this.defaultItems + "}");
        Log.debug(logTag, "[BeautyToolPanelItemAdapter] mDeletableItems={" + this.deletableItems + "}");
    }

    @Deprecated
    public static BeautyToolPanelItemAdapter create(BeautyMode beautyMode, SkuController.ColorSku colorSku, SkuMetadata sku, List<Integer> skuFilterIds) {
        // With no colour SKU, the palette GUID is null and the SKU GUID is the empty string.
        String paletteGuid = colorSku != null ? colorSku.getId() : null;
        return new BeautyToolPanelItemAdapter(beautyMode, paletteGuid, sku, colorSku != null ? colorSku.getSkuGuid() : "", skuFilterIds);
    }

    /**
     * Names come out in the order special, deletable, default, and duplicates across the lists are
     * kept. Example for a non-built-in SKU: [a,b,c] loses b if SkuManager2 lists b under the SKU's
     * type, then loses c if the purchase config excludes c. If the SKU filter is on and the SKU's
     * ids are {a,x}, the result is [a].
     */
    public List<String> getItemNames(boolean lockFilter) {
        List<PanelItem> allItems = new ArrayList();
        allItems.addAll(this.specialItems);
        allItems.addAll(deletableItems);
        allItems.addAll(defaultItems);
        List<String> names = new ArrayList();
        Iterator itemIterator = allItems.iterator();

        while (itemIterator.hasNext()) {
            PanelItem panelItem = (PanelItem) itemIterator.next();
            // With the filter on, only items whose flag is set are kept
            if (!lockFilter || panelItem.isLocked) {
                names.add(panelItem.guid);
            }
        }

        // Built-in and default SKUs return the unfiltered list; only other SKUs go through the
        // three filters.
        if (!SkuManager2.isBuiltinSku(this.sku) && !SkuManager2.isDefaultSku(this.sku)) {
            names = this.filterDisabled(Lists.newArrayList(Collections2.filter(names, this::isNotDisabled)));
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isSkuFilterEnabled()) {
                Collection<String> skuItems = SkuManager2.getInstance().getSkuIdsForKey(this.sku.getGuid());
                // The restriction is skipped when the SKU has no ids, which otherwise would empty
                // the list.
                if (!CollectionUtils.isEmpty(skuItems)) {
                    names = Lists.newArrayList(Collections2.filter(names, this::isInPattern));
                }
            }

            return names;
        } else {
            return names;
        }
    }

    private boolean isNotDisabled(String id) {
        // True when SkuManager2 does not list the id for this SKU's type.
        return !SkuManager2.getInstance().containsItem(this.sku.getType(), id);
    }

    private boolean isInPattern(String id) {
        // Fetches the SKU's id collection again for every id tested.
        Collection<String> skuItems = SkuManager2.getInstance().getSkuIdsForKey(this.sku.getGuid());
        return skuItems.contains(id);
    }

    /**
     * Only the default items, with no lock or SKU filtering applied.
     */
    public List<String> getDefaultItemNames() {
        List<String> names = new ArrayList();
        Iterator itemIterator = this.defaultItems.iterator();

        while (itemIterator.hasNext()) {
            PanelItem item = (PanelItem) itemIterator.next();
            names.add(item.guid);
        }

        return names;
    }

    private List<String> filterDisabled(List<String> itemIds) {
        // When the purchase filter is off, the same list object is returned; otherwise a new
        // filtered copy is returned.
        if (!IapPurchaseHelper.isFilterEnabled()) {
            return itemIds;
        } else {
            Collection<String> filtered = Collections2.filter(itemIds, BeautyToolPanelItemAdapter::isNotExcluded);
            return Lists.newArrayList(filtered);
        }
    }

    private static boolean isNotExcluded(String id) {
        return !IapConfig.IapConfigHolder.getConfig().excludedIds.contains(id);
    }

    /**
     * Clears and rebuilds deletableItems. Both calls in this class pass the palette GUID as the
     * second argument, while the EYE_SHADOW palette lookup also reads the skuGuid field. The
     * EYE_SHADOW branch drops ids already in defaultItems, so the result depends on what
     * defaultItems holds when this runs.
     */
    private void refreshDeletableItems(BeautyMode beautyMode, String skuGuid) {
        final String logTag = "BeautyToolPanelItemAdapter";
        this.deletableItems.clear();
        List<String> patterns;

        // The EYE_SHADOW branch leaves this block with break, which skips the generic download
        // query at the end of the block.
        collectPatterns:
        {
            // Reached only for EYE_SHADOW with a non-null argument; every other case falls through
            // to the plain download query.
            if (skuGuid != null && beautyMode == BeautyMode.EYE_SHADOW) {
                Log.debug(logTag, "[refreshDeletableItems] EYE_SHADOW");
                this.customized = true;
                List<String> allItems;
                // A non-empty palette GUID selects that palette's SKU patterns with an empty
                // filter list; otherwise the patterns of the palette named by the argument are
                // used.
                if (!TextUtils.isEmpty(this.paletteGuid)) {
                    allItems = PanelDataCenter.getSkuPalettePatternIds(this.paletteGuid, this.skuGuid, Collections.emptyList(), SourceType.DOWNLOAD);
                } else {
                    allItems = PanelDataCenter.getPatternIdsForPalette(skuGuid, SourceType.DOWNLOAD);
                }

                patterns = new ArrayList();
                Iterator guidIterator = allItems.iterator();

                // The outer loop body runs only once and exits through the labelled break.
                while (true) {
                    while (guidIterator.hasNext()) {
                        String guid = (String) guidIterator.next();
                        boolean exists = false;
                        // Linear scan of defaultItems for each candidate, so the cost is
                        // candidates times default items.
                        Iterator defaultIterator = this.defaultItems.iterator();

                        while (defaultIterator.hasNext()) {
                            PanelItem defaultItem = (PanelItem) defaultIterator.next();
                            if (guid.equals(defaultItem.guid)) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            patterns.add(guid);
                        }
                    }
                    break collectPatterns;
                }
            }

            Log.debug(logTag, "[refreshDeletableItems] not EYE_SHADOW");
            // Reached for every mode except EYE_SHADOW, and for EYE_SHADOW when the argument is
            // null.
            patterns = PanelDataCenter.getPatternIds(beautyMode, SourceType.DOWNLOAD);
        }

        if (beautyMode != BeautyMode.EYE_SHADOW) {
            // Downloaded lists are reversed for every mode except EYE_SHADOW, before the purchased
            // extras are appended.
            Collections.reverse(patterns);
        }

        // Purchasers with no palette also get collection patterns and then premium patterns,
        // appended after the downloaded ones in query order.
        if (IAPInfo.getInstance().isPurchased() && TextUtils.isEmpty(this.paletteGuid)) {
            patterns.addAll(PanelDataCenter.getPatternIds(beautyMode, SourceType.MAKEUP_COLLECTION));
            patterns.addAll(PanelDataCenter.getPatternIds(beautyMode, SourceType.MAKEUP_PREMIUM));
        }

        Log.debug(logTag, "[refreshDeletableItems] patternGUIDs={" + patterns + "}");
        Iterator patternIterator = patterns.iterator();

        while (true) {
            while (patternIterator.hasNext()) {
                String patternGuid = (String) patternIterator.next();
                YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(patternGuid);
                if (pattern != null) {
                    // A pattern becomes deletable only if it resolves and SkuCatalog has no SKU
                    // for it in this mode; all others are dropped silently.
                    if (SkuCatalog.findSku(patternGuid, beautyMode) == null) {
                        this.deletableItems.add(new PanelItem(pattern));
                    }
                }
            }

            Log.debug(logTag, "[refreshDeletableItems] mDeletableItems={" + this.deletableItems + "}");
            return;
        }
    }

    public boolean hasCustomItems() {
        return this.customized;
    }

    private void initItems() {
        // Non-built-in, non-default SKUs are handled by initItemsBySku. Either path can still
        // reach the DEFAULT fallback at the end.
        if (!SkuManager2.isBuiltinSku(this.sku) && !SkuManager2.isDefaultSku(this.sku)) {
            Log.debug("BeautyToolPanelItemAdapter", "[initItems] !isBuiltin");
            this.initItemsBySku();
        } else {
            Log.debug("BeautyToolPanelItemAdapter", "[initItems] isBuiltin");
            Object patterns;
            // The original palette builds defaults from stock patterns; any other palette builds
            // them from colour-pattern rows for that palette.
            boolean isOriginal = YMKPrimitiveData.Palette.ORIGINAL.getGuid().equals(this.paletteGuid);
            if (isOriginal) {
                Log.debug("BeautyToolPanelItemAdapter", "[initItems] isOriginal");
                // EYE_LINES and EYE_LASHES start with their extra patterns, placing them before
                // the DEFAULT ones; other modes start from an empty list.
                if (this.beautyMode != BeautyMode.EYE_LINES && this.beautyMode != BeautyMode.EYE_LASHES) {
                    patterns = new ArrayList();
                } else {
                    patterns = PanelDataCenter.getExtraPatternIds(this.beautyMode);
                }

                Log.debug("BeautyToolPanelItemAdapter", "[initItems] isEyeLines::patternGUIDs={" + patterns + "}");
                ((List) patterns).addAll(PanelDataCenter.getPatternIds(this.beautyMode, SourceType.DEFAULT));
                Log.debug("BeautyToolPanelItemAdapter", "[initItems] getPatternIds::patternGUIDs={" + patterns + "}");

                // For EYE_CONTACT, the pattern applied in the current edit is appended when its
                // palette has a non-empty SKU GUID. The WIG case below does the same, but also
                // requires the applied pattern to have no colour GUID. If that pattern cannot be
                // found, requireNonNull throws and the constructor's catch logs it.
                if (this.beautyMode == BeautyMode.EYE_CONTACT &&
                        StatusManager.getCurrent().getDataEdit() != null
                        && StatusManager.getCurrent().getDataEdit().getEyeContact() != null
                        && PanelDataCenter.getPalette(StatusManager.getCurrent().getDataEdit().getEyeContact().getPaletteGuid(),
                        true).getSkuGuid() != null
                        && !"".equals(PanelDataCenter.getPalette(StatusManager.getCurrent().getDataEdit().getEyeContact().getPaletteGuid(),
                        true).getSkuGuid())) {
                    ((List) patterns).add(StatusManager.getCurrent().getDataEdit().getEyeContact().getPatternGuid());
                    Log.debug("BeautyToolPanelItemAdapter", "[initItems] isEyeColor::patternGUIDs={" + patterns + "}");
                } else if (this.beautyMode == BeautyMode.WIG &&
                        StatusManager.getCurrent().getDataEdit() != null
                        && StatusManager.getCurrent().getDataEdit().getWig() != null
                        && StatusManager.getCurrent().getDataEdit().getWig().getPaletteGuid() != null
                        && PanelDataCenter.getPalette(StatusManager.getCurrent().getDataEdit().getWig().getPaletteGuid(),
                        true).getSkuGuid() != null
                        && !PanelDataCenter.getPalette(StatusManager.getCurrent().getDataEdit().getWig().getPaletteGuid(),
                        true).getSkuGuid().isEmpty()
                        && (Objects.requireNonNull(PanelDataCenter.getPattern(StatusManager.getCurrent().getDataEdit()
                        .getWig().getPatternGuid())).getColorGuid() == null || Objects.requireNonNull(PanelDataCenter.getPattern(StatusManager.getCurrent().getDataEdit()
                        .getWig().getPatternGuid())).getColorGuid().isEmpty())) {

                    ((List) patterns).add(StatusManager.getCurrent().getDataEdit().getWig().getPatternGuid());
                    Log.debug("BeautyToolPanelItemAdapter", "[initItems] isWig::patternGUIDs={" + patterns + "}");
                }
            } else {
                Log.debug("BeautyToolPanelItemAdapter", "[initItems] !isOriginal");
                this.customized = true;
                // LIP_STICK gets an empty list here, so its defaults come from the DEFAULT
                // fallback at the end of this method.
                if (this.beautyMode != BeautyMode.LIP_STICK) {
                    // Custom patterns come first, then DEFAULT patterns not already present.
                    // Example: custom [p1,p2] and default [p2,p3] give [p1,p2,p3].
                    patterns = ColorPatternRepository.ColorPatternQuery.query(AppContextHolder.getReadableDatabase(), this.paletteGuid, SourceType.CUSTOM);
                    Log.debug("BeautyToolPanelItemAdapter", "[initItems] getPatternIds::patternGUIDs={" + patterns + "}");
                    SourceType[] sourceTypes = new SourceType[]{SourceType.DEFAULT};
                    int typeCount = sourceTypes.length;

                    for (int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
                        SourceType type = sourceTypes[typeIndex];
                        List<String> guids = ColorPatternRepository.ColorPatternQuery.query(AppContextHolder.getReadableDatabase(), this.paletteGuid, type);
                        Log.debug("BeautyToolPanelItemAdapter", "[initItems] sourceType=" + type + ", Guids={" + guids + "}");
                        Iterator guidIterator = guids.iterator();

                        while (guidIterator.hasNext()) {
                            String guid = (String) guidIterator.next();
                            if (!((List) patterns).contains(guid)) {
                                ((List) patterns).add(guid);
                            }
                        }

                        Log.debug("BeautyToolPanelItemAdapter", "[initItems] sourceType=" + type + ", patternGUIDs={" + patterns + "}");
                    }
                } else {
                    patterns = Collections.emptyList();
                }
            }

            int i;
            // GUIDs that do not resolve to a pattern are skipped, so defaultItems can be shorter
            // than the GUID list.
            for (i = 0; i < ((List) patterns).size(); ++i) {
                YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern((String) ((List) patterns).get(i));
                if (pattern != null) {
                    this.defaultItems.add(new PanelItem(pattern));
                }
            }

            Log.debug("BeautyToolPanelItemAdapter", "[initItems] mDefaultItems={" + this.defaultItems + "}");
            Iterator specialIterator;
            String guid;
            YMKPrimitiveData.Pattern pattern;
            // The switch has one case, so only EYE_BROW gets special items.
            switch (this.beautyMode) {
                case EYE_BROW:
                    specialIterator = TemplateConsts.EYE_BROW_SPECIAL_GUIDS.iterator();

                    while (specialIterator.hasNext()) {
                        guid = (String) specialIterator.next();
                        pattern = PanelDataCenter.getPattern(guid);
                        if (pattern != null) {
                            this.specialItems.add(new PanelItem(pattern));
                        }
                    }
            }

            // Runs after defaultItems is filled, so the EYE_SHADOW branch can exclude ids already
            // shown as defaults.
            this.refreshDeletableItems(this.beautyMode, this.paletteGuid);
        }

        // Runs after either path whenever no default item resolved, except for EYE_SHADOW.
        // EYE_BROW special GUIDs are kept out here, so they show only through specialItems.
        if (this.defaultItems.isEmpty() && this.beautyMode != BeautyMode.EYE_SHADOW) {
            Log.debug("BeautyToolPanelItemAdapter", "[initItems] mDefaultItems empty and not EYE_SHADOW");
            List<String> patterns = PanelDataCenter.getPatternIds(this.beautyMode, SourceType.DEFAULT);
            if (this.beautyMode == BeautyMode.EYE_LINES) {
                // In this fallback, EYE_LINES extras come after the DEFAULT patterns, the reverse
                // of the original-palette order.
                patterns.addAll(PanelDataCenter.getExtraPatternIds(this.beautyMode));
            }

            Log.debug("BeautyToolPanelItemAdapter", "[initItems] patterns={" + patterns + "}");
            Iterator patternIterator = patterns.iterator();

            while (patternIterator.hasNext()) {
                String guid = (String) patternIterator.next();
                YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(guid);
                if (pattern != null) {
                    switch (this.beautyMode) {
                        case EYE_BROW:
                            if (!TemplateConsts.EYE_BROW_SPECIAL_GUIDS.contains(pattern.getGuid())) {
                                this.defaultItems.add(new PanelItem(pattern));
                            }
                            break;
                        default:
                            this.defaultItems.add(new PanelItem(pattern));
                    }
                }
            }

            Log.debug("BeautyToolPanelItemAdapter", "[initItems] mDefaultItems={" + this.defaultItems + "}");
        }

    }

    /**
     * Runs only from initItems, before anything is added to defaultItems. A palette other than
     * NONE uses SKU-source patterns; NONE uses the SKU's own items.
     */
    private void initItemsBySku() {
        List<String> skuSubItems;
        // A null palette GUID, as create produces without a colour SKU, does not match NONE's id
        // and so takes this branch.
        if (!SkuController.ColorSku.NONE.getId().equals(this.paletteGuid)) {
            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] !isNull");
            this.customized = true;
            skuSubItems = new ArrayList<>();
            SourceType[] sourceTypes = new SourceType[]{SourceType.SKU};
            int typeCount = sourceTypes.length;

            for (int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
                SourceType type = sourceTypes[typeIndex];
                List<String> ret = PanelDataCenter.querySkuPatterns(this.paletteGuid, this.skuGuid, this.skuFilterIds, type).getGuids();
                Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] Guids={" + ret + "}");
                Iterator guidIterator = ret.iterator();

                while (guidIterator.hasNext()) {
                    String guid = (String) guidIterator.next();
                    // Keeps the first occurrence of each GUID while preserving query order.
                    if (!skuSubItems.contains(guid)) {
                        skuSubItems.add(guid);
                    }
                }
            }

            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] patternGUIDs={" + skuSubItems + "}");
            // With no SKU patterns, deletable items are rebuilt while defaultItems is still empty,
            // so the EYE_SHADOW exclusion removes nothing here. The defaults then fall back to the
            // mode's DEFAULT patterns.
            if (skuSubItems.isEmpty()) {
                this.refreshDeletableItems(this.beautyMode, this.paletteGuid);
                skuSubItems = PanelDataCenter.getPatternIds(this.beautyMode, SourceType.DEFAULT);
                Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] patternGUIDs#isEmpty()={" + skuSubItems + "}");
            }

            Iterator patternIterator = skuSubItems.iterator();

            while (patternIterator.hasNext()) {
                String guid = (String) patternIterator.next();
                YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(guid);
                if (pattern != null) {
                    this.defaultItems.add(new PanelItem(pattern));
                }
            }

            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] mDefaultItems={" + this.defaultItems + "}");
        } else {
            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] isNull");
            // NONE palette: the SKU's own item GUIDs become the defaults, in the order getItems
            // returns them.
            Collection<SkuMetadata.ItemInfo> skuItems = this.sku.getItems();
            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] skuItems={" + skuItems + "}");
            Iterator skuItemIterator = skuItems.iterator();

            YMKPrimitiveData.Pattern pattern;
            while (skuItemIterator.hasNext()) {
                SkuMetadata.ItemInfo skuItem = (SkuMetadata.ItemInfo) skuItemIterator.next();
                pattern = PanelDataCenter.getPattern(skuItem.getGuid());
                if (pattern != null) {
                    this.defaultItems.add(new PanelItem(pattern));
                }
            }

            Log.debug("BeautyToolPanelItemAdapter", "[initItemsBySku] mDefaultItems={" + this.defaultItems + "}");
            // If none of the SKU's items resolved, the template palette's patterns are used
            // instead.
            if (this.defaultItems.isEmpty()) {
                this.defaultItems.addAll(getTemplateItems());
            }

        }
    }

    /**
     * Returns an empty collection when the SKU type has no template palette. A null source type is
     * passed to the palette query.
     */
    private Collection<PanelItem> getTemplateItems() {
        Collection<PanelItem> desc = new ArrayList();
        String skuGuid = SkuTemplateUtils.getTemplatePaletteGuid(this.sku.getType(), new ItemSubType[0]);
        if (skuGuid == null) {
            return desc;
        } else {
            List<String> subItemIds = PanelDataCenter.getPatternIdsForPalette(skuGuid, (YMKPrimitiveData.SourceType) null);
            Iterator subItemIterator = subItemIds.iterator();

            while (subItemIterator.hasNext()) {
                String subItemId = (String) subItemIterator.next();
                YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(subItemId);
                if (pattern != null) {
                    desc.add(new PanelItem(pattern));
                }
            }

            return desc;
        }
    }

    /**
     * Holds a pattern's GUID and lock flag, read when the item is created; getItemNames reads both
     * fields.
     */
    private static final class PanelItem {
        public final String guid;
        public final boolean isLocked;

        public PanelItem(YMKPrimitiveData.Pattern pattern) {
            this.guid = pattern.getGuid();
            // Assumes getLockInfo returns a non-null value; a null here would throw inside
            // initItems and be logged by the constructor.
            this.isLocked = pattern.getLockInfo().isLocked();
        }
    }
}
