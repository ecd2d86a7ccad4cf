/*
 * Manages the selection that one makeup feature's SKU panel shows: the chosen SKU plus its pattern
 * and palette. It also builds the lists the panel displays from that selection. SkuBuilder
 * collects options and picks a nested unit class from the panel's beauty mode. The base
 * constructor queries SkuManager2 once for the feature's SKUs, and the units override how patterns
 * and palettes are listed and how defaults are chosen. Applying a template first chooses a SKU,
 * then loads pattern and palette on io threads in the order the feature needs. Finally it commits
 * all three on the main thread under a shared read-write lock. Static white lists, shared by every
 * controller in the process, narrow SKUs, palettes and patterns in a consultation.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkConfig;
import com.cyberlink.youcammakeup.jniproxy.IntVector;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.ImmutableIntArray;
import com.pf.common.check.StringNormalizer;
import com.pf.common.concurrent.ThreadUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.ListUtil;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.engine.FaceInfo;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads.AdUnitBundle.Banner;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuFilterSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.MakeupAssetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ModifiedDateCacheUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PerfectColorProductHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerPrefs;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapPurchaseHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapSkuConfig;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.OneBrandBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.MultiBrandBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.pattern.PatternQuery;

public abstract class SkuController {
    private static final String filterSkuId = null;
    /**
     * Static lists shared by every controller, filled and emptied only through the static add and
     * clear methods further down. An empty palette or pattern list switches that filter off
     * entirely; see shouldSkipPalette and shouldSkipPattern.
     */
    private static final List<String> skuWhiteList = new ArrayList<>();
    private static final List<String> paletteWhiteList = new ArrayList<>();
    private static final List<String> patternWhiteList = new ArrayList<>();
    /**
     * Per-SKU memory of the last pattern and palette picked. onSkuSelected fills it for the
     * outgoing SKU when cacheSelection is on, and applySkuMetadata reads it back, so returning to
     * a SKU restores its picks. clearSelectionCache empties it.
     */
    private final SkuMetadataCache skuMetadataCache = new SkuMetadataCache();
    private final SkuPanel skuPanel;
    //-- Configuration --//
    private final boolean enableDefaultSku;
    /**
     * When set, a default SKU picked by pickItemAsync still loads its pattern and palette.
     * resolvePattern and resolvePalette pick defaults even when the template names neither id.
     * applySkuMetadata resets to defaults on every SKU switch, not just when something was
     * selected.
     */
    private final boolean forceSkuSelect;
    /**
     * Read only by applySkuMetadata: after a SKU switch has reset the selection, false leaves
     * pattern and palette at NONE instead of filling in defaults.
     */
    private final boolean applyAfterSelect;
    private final boolean cacheSelection;
    /**
     * Taken from the builder's showDefaultSku (enableShowDefault). When set, pickItemAsync never
     * reuses the template's SKU and always selects the default SKU, even for a session restore.
     */
    private final boolean keepFeatureSku;
    /**
     * Gates showing the current pick in lists that lack it (addDefaultPalette, addPatternIds,
     * EyeShadowUnit.getPalettes). It plays no part in the static white lists.
     */
    protected final boolean useWhiteList;
    /**
     * Preset ids; getDefaultPatternId and the built-in branch of getDefaultPalette prefer a
     * non-empty one over the first id PanelDataCenter lists.
     */
    protected final String defaultPatternId;
    protected final String defaultPaletteId;
    /**
     * Part of the SKU filter (constructor and buildFilter) and read by supportsThreeD.
     */
    private final Set<SupportedMode> supportedModes;
    /**
     * Read by NamedPatternUnit.getSkuThumbPath, where true returns the stored thumb path even for
     * a SKU that is not downloaded yet.
     */
    protected final boolean hideNonDeleted;
    protected final BeautyMode beautyMode;
    /**
     * String form of the beauty mode's feature type, computed once in the constructor; buildFilter
     * and logState use it.
     */
    protected final String featureType;
    /**
     * Consulted by canShowSku; the builder keeps ShowCondition.ALWAYS unless a non-null condition
     * is passed.
     */
    private final SkuController.ShowCondition showCondition;
    /**
     * Set by the builder's enableEditing. GeneralUnit uses it to limit pattern queries to the ALL
     * and THREE_D texture modes and to ask a PatternQuery for its edit-mode ids. isLocked and
     * isEditLocked report its inverse.
     */
    protected final boolean isEditing;
    /** Whether the panel shows the SKUs' names in the default language (set by enableDefaultLanguage). */
    private final boolean defaultLanguage;
    /**
     * Listener and callback slots filled by SkuBuilder.build() after construction. Each notify
     * method copies its field into a local and skips a null listener.
     */
    private SkuSeriesListener paletteCountListener;
    private ItemCountListener itemCountListener;
    private SkuSeriesChangeCallback seriesChangeCallback;
    private SkuSeriesUpdateCallback seriesCallback;
    private SkuItemChangeCallback itemCallback;
    /**
     * Sub types this controller serves. They are fixed by the builder, and containsSkuId requires
     * a SKU to match at least one of them.
     */
    protected List<ItemSubType> subTypes = Collections.emptyList();
    /**
     * Assigned only in the constructor (query result, block-list filtered, then optionally sliced
     * or emptied). No method here reassigns it, so getSkus, hasNoSkus and isLoaded all see that
     * one snapshot.
     */
    protected List<SkuMetadata> skus = Collections.emptyList();
    /**
     * Extra SKU ids from SkuBuilder.setSkuId, merged into the white list of every filter this
     * controller builds.
     */
    private List<String> extraSkuIds = Collections.emptyList();
    /**
     * Brand layout of the panel. setBrandUi stores it and then asks the panel to redraw brand
     * views and series; FaceContourUnit picks its own starting value.
     */
    protected SkuPanel.BrandUI brandUi = SkuPanel.BrandUI.NORMAL;
    //-- Data --//
    /**
     * The field is read-only except to changes from the UI thread
     */
    private SkuMetadata selectedSku = SkuManager2.NO_SKU;
    /**
     * The field is read-only except to changes from the UI thread
     */
    PatternData patternHolder = PatternData.NONE;
    /**
     * The field is read-only except to changes from the UI thread
     */
    ColorSku paletteHolder = ColorSku.NONE;
    /**
     * Guards selectedSku, patternHolder and paletteHolder. Because the lock is reentrant, a thread
     * holding the write lock may take it again (applySelectionLocked calls selectSku). It may also
     * take the read lock: setPatternHolder reads through getPatternHolder. So these nested calls
     * don't deadlock. Fair mode hands the lock to waiting threads in roughly arrival order.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    final Lock readLock = rwLock.readLock();
    final Lock writeLock = rwLock.writeLock();
    //-- Managers --//
    private SkuSetUnit skuSetUnit;
    /** Whether the panel shows the product info of the picked SKU; off in a consultation. */
    private boolean showProductInfo = true;
    /** Tells whether the panel lists single-color palettes; null when the panel has no categories. */
    private SkuController.ShowCondition singleColorChecker;

    public final boolean isProductInfoShown() {
        return showProductInfo;
    }

    /** Whether the panel lists single-color palettes: always, unless its two-color category is on. */
    public final boolean isSingleColorCategory() {
        return singleColorChecker == null || singleColorChecker.canShow();
    }

    /**
     * Private, so only the nested units created by SkuBuilder.createController can extend
     * SkuController. The constructor runs before the unit's own constructor body, yet overridable
     * calls such as hasSkus already reach the unit's override. That is how FaceContourUnit and
     * EyeShadowUnit keep their series container shown with no SKUs.
     */
    private SkuController(SkuController.SkuBuilder builder) {
        this.skuPanel = builder.panel;
        this.subTypes = builder.subTypes;
        this.enableDefaultSku = builder.enableDefaultSku;
        this.forceSkuSelect = builder.forceSkuSelect;
        this.applyAfterSelect = builder.applyAfterSelect;
        this.cacheSelection = builder.cacheSelection;
        this.keepFeatureSku = builder.showDefaultSku;
        this.useWhiteList = builder.useWhiteList;
        this.defaultPatternId = builder.defaultPatternId;
        this.defaultPaletteId = builder.defaultPaletteId;
        this.supportedModes = builder.supportedModes;
        this.hideNonDeleted = builder.hideNonDeleted;
        // The panel must report a beauty mode; featureType is derived from it right below, and a
        // null mode would fail there.
        this.beautyMode = skuPanel.getBeautyMode();
        this.featureType = this.beautyMode.getFeatureType().toString();
        this.extraSkuIds = builder.extraSkuIds;

        this.showCondition = builder.showCondition;
        this.isEditing = builder.isEditing;
        this.defaultLanguage = builder.defaultLanguage;

        // The filter white-lists the builder's extra ids plus the static and exclusive ids; in a
        // consultation with white listing on, only those SKUs come back. Hidden SKUs are included
        // only after a purchase. The query runs even with skipInitialLoad, because its result
        // still drives the series container.
        List<SkuMetadata> skuList = SkuManager2.getDefaultSkuUnit().getSkusWithFilter(
                new SkuFilterSetting.SkuFilterSettingBuilder()
                        .setType(beautyMode.getFeatureType().toString())
                        .setSubTypes(builder.subTypes)
                        .setSkuSupportedMode(builder.supportedModes)
                        .setWhiteList(ListUtil.merge(builder.extraSkuIds, skuWhiteListIds()))
                        .setIncludeNonDeletedSkus(shouldShowNonDeleted())
                        .setUseOnlyWhiteListSkus(isSkuWhiteListEnabled())
                        .setIncludeHidden(IAPInfo.getInstance().isPurchased())
                        .build()
        );
        // Block-list filtering comes first, then the builder may empty or slice the list. Example:
        // with 10 SKUs, setRange(3, 8) copies subList(3, 8), five SKUs. setRange(12, 20) clamps
        // both ends to 10 and gives an empty list. The default range of 0 to Integer.MAX_VALUE
        // skips the copy.
        skus = loadSkus(skuList);
        if (builder.skipInitialLoad) {
            skus = Collections.emptyList();
        } else if (builder.rangeFrom > 0 || builder.rangeTo < skus.size()) {
            skus = new ArrayList<>(skus.subList(Math.min(builder.rangeFrom, skus.size()), Math.min(builder.rangeTo, skus.size())));
        }
        // Uses the unfiltered query result, before block listing, slicing or skipInitialLoad, so
        // those don't hide the container by themselves. build() may still hide it later when
        // series switching is disabled.
        skuPanel.showSeriesContainer(hasSkus(skuList));
        // A panel that asked for its series panel keeps it shown even without SKUs.
        if (builder.showSeriesPanel) {
            skuPanel.showSeriesContainer(true);
        }
        // The builder's two-slot array goes to the panel as is, so an unset slot arrives as null.
        skuPanel.setSeekBars(builder.seekBars);

        // Defaults to SkuSetUnit.DEFAULT. pickItemWithSkuSet and the SKU_SET_SKU_ID branch of
        // onSkuSelected use it directly, so a null set through setSkuSetUnit fails there;
        // resetSkuSets checks for null.
        skuSetUnit = builder.skuSetUnit;
    }

    public SkuPanel.BrandUI getBrandUi() {
        return this.brandUi;
    }

    public void setBrandUi(SkuPanel.BrandUI brandUi) {
        this.brandUi = brandUi;
        skuPanel.updateBrandViews();
        skuPanel.refreshSeries();
    }

    public final boolean canApply() {
        return skuPanel.canApply(true);
    }

    public final int getPanelState() {
        return skuPanel.getState();
    }

    //-- UI Callbacks --//

    public final void setPaletteCountListener(SkuSeriesListener listener) {
        this.paletteCountListener = listener;
    }

    public final void setItemCountListener(ItemCountListener listener) {
        this.itemCountListener = listener;
    }

    public final void setSeriesChangeCallback(SkuSeriesChangeCallback seriesChangeCallback) {
        this.seriesChangeCallback = seriesChangeCallback;
    }

    private void setSeriesCallback(SkuSeriesUpdateCallback seriesCallback) {
        this.seriesCallback = seriesCallback;
    }

    public final void setItemCallback(SkuItemChangeCallback itemCallback) {
        this.itemCallback = itemCallback;
    }

    public boolean isEditable() {
        return isEditing;
    }

    public final SkuPanel getSkuPanel() {
        return skuPanel;
    }

    public final boolean isBuiltin() {
        return SkuManager2.isPerfectSku(this.getSelectedSku());
    }

    public final boolean hasSku() {
        return !SkuManager2.isNoSku(this.getSelectedSku());
    }

    /**
     * True when a brand SKU is selected, so the panel shows that SKU's patterns and palettes
     * rather than the built-in ones.
     */
    public final boolean isSkuMode() {
        return this.hasSku() && !this.isBuiltin();
    }

    /**
     * Declared to throw Exception so it fits Callable for callLocked.
     */
    private SkuMetadata readSelectedSku() throws Exception {
        return this.selectedSku;
    }

    public final SkuMetadata getSelectedSku() {
        // Read-locked, so the value returned is the one last written by a completed selectSku or
        // applySelection.
        return this.callLocked(this.readLock, this::readSelectedSku);
    }

    public void selectSku(final SkuMetadata sku) {
        // Main thread only; the assertion fails on any other thread. The write lock publishes the
        // change to readers on other threads.
        ThreadUtils.assertMainThread();
        this.runLocked(this.writeLock, () -> {
            this.setSelectedSku(sku);
        });
    }

    private void setSelectedSku(SkuMetadata sku) {
        this.selectedSku = sku;
    }

    void applySelection(SkuController.SkuSelection selection) {
        // Main thread only. The single write-lock hold commits SKU, pattern and palette together,
        // so a getSelection on another thread sees either the whole old triple or the whole new
        // one.
        ThreadUtils.assertMainThread();
        this.runLocked(this.writeLock, () -> {
            this.applySelectionLocked(selection);
        });
    }

    private void applySelectionLocked(SkuController.SkuSelection selection) {
        // The SKU is set first, so the debug view that the pattern and palette setters refresh
        // already shows the new SKU. Each setter takes the write lock again, which the reentrant
        // lock allows.
        this.selectSku(selection.sku);
        this.setPatternHolder(selection.pattern);
        this.setPaletteHolder(selection.palette);
    }

    private SkuController.SkuSelection readSelection() throws Exception {
        return new SkuController.SkuSelection(this.selectedSku,
                this.patternHolder,
                this.paletteHolder);
    }

    SkuController.SkuSelection getSelection() {
        // Reads the three fields under one read-lock hold, giving a consistent snapshot. The
        // lookups below and logState take their input from it.
        return this.callLocked(this.readLock, this::readSelection);
    }

    public void setSkuSetUnit(SkuSetUnit skuSetUnit) {
        this.skuSetUnit = skuSetUnit;
    }

    public SkuSetUnit getSkuSetUnit() {
        return this.skuSetUnit;
    }

    public void resetSkuSets() {
        // Reads the field into a local so the null check and the call use the same unit.
        SkuSetUnit unit = this.skuSetUnit;
        if (unit != null) {
            unit.reset();
        }
    }

    public void refreshPanel() {
        skuPanel.refreshSeries();
    }

    public void notifyPanelChanged() {
        skuPanel.notifyDataChanged();
    }

    public List<ItemSubType> getSubTypes() {
        return this.subTypes;
    }

    public void attachSeekBars(SeekBarUnit... bars) {
        this.skuPanel.setSeekBars(bars);
    }

    boolean containsSubType(ItemSubType type) {
        // Sub types are compared by identity, as enum constants.
        for (ItemSubType subType : this.getSubTypes()) {
            if (type == subType) {
                return true;
            }
        }

        return false;
    }

    SkuMetadata findFirstVendorSku() {
        // Sorts the vendors (when there are several) and returns the first SKU whose vendor equals
        // the first vendor's localized name. PERFECT_SKU comes back when none matches. At least
        // one vendor is expected, since the first entry is read. pickItemAsync uses it for the
        // default SKU in consultation mode.
        final List<SkuInfo3> vendorInfos = this.getVendorInfos();
        if (vendorInfos.size() > 1) {
            SkuVendorAdapter.sortVendors(vendorInfos);
        }
        final List<SkuMetadata> skuList = this.getSkus();
        SkuMetadata foundSku = SkuManager2.PERFECT_SKU;
        for (SkuMetadata sku : skuList) {
            if (vendorInfos.get(0).getLocalizedName().equals(sku.getVendor())) {
                return sku;
            }
        }
        return foundSku;
    }

    /**
     * An empty list yields PERFECT_SKU, and a single SKU is returned without drawing a random
     * number. Otherwise any index is equally likely: five SKUs draw nextInt(5), giving 0 to 4. A
     * new Random is created on each call.
     */
    SkuMetadata pickRandomSku() {
        final List<SkuMetadata> skuList = this.getSkus();
        if (filterSkuId != null) {
            List<SkuMetadata> targets = FluentIterable.from(skuList)
                    .filter(SkuController::matchesFilterSkuId)
                    .toList();
            if (!targets.isEmpty()) {
                return targets.get(0);
            }
        }
        return (skuList.isEmpty()) ? SkuManager2.PERFECT_SKU : skuList.get(skuList.size() > 1 ? new Random().nextInt(skuList.size()) : 0);
    }

    private static boolean matchesFilterSkuId(SkuMetadata sku) {
        return filterSkuId.equals(sku.getGuid());
    }

    private static List<SkuMetadata> loadSkus(List<SkuMetadata> skus) {
        // Normal flow
        if (!IapPurchaseHelper.isFilterEnabled()) {
            return skus;
        }

        final Collection<SkuMetadata> nonBlocked = Collections2.filter(skus, SkuController::isNotBlocked);
        return Lists.newArrayList(nonBlocked);
    }

    private static boolean isNotBlocked(SkuMetadata sku) {
        return
                sku != null &&
                        !IapSkuConfig.Cache.get().blockedSkuIds.contains(sku.getGuid())
                ;
    }

    /**
     * Chooses the SKU named by the first banner set up for this feature and panel kind. It falls
     * back on pickRandomSku when no banner map is stored or the mode has no banners. It also falls
     * back when the first banner's end time in milliseconds has passed, or when no listed SKU has
     * that banner's GUID. Banners after the first are never looked at.
     */
    private SkuMetadata findBannerSku() {
        final List<SkuMetadata> skuList = this.getSkus();
        final Map<String, List<Banner>> bannerMap = BannerPrefs.loadDefaultLandingBrands();
        if (bannerMap == null) return this.pickRandomSku();

        // Select first banner always
        List<Banner> bannerList = getBannersForMode(bannerMap);

        if (CollectionUtils.isEmpty(bannerList) ||
                bannerList.get(0).getEndDate() < System.currentTimeMillis()
                ) {
            return this.pickRandomSku();
        }

        List<SkuMetadata> targets = FluentIterable.from(skuList).filter(s -> isBannerMatch(bannerList, s))
                .toList();

        if (CollectionUtils.isEmpty(targets)) {
            return this.pickRandomSku();
        } else {
            // When banner sku found in sku list, then select it first
            return targets.get(0);
        }
    }

    private static boolean isBannerMatch(List<Banner> bannerList, SkuMetadata s) {
        return s != null && bannerList.get(0).getSKUGUID().equals(s.getGuid());
    }

    /**
     * Maps the beauty mode to an ad-unit id key. Most modes use the photo-edit key for a
     * SkuPanel.Editing panel and the live-camera key otherwise: a blush editing panel reads
     * PHOTO_EDIT_BLUSH, any other panel LIVE_CAM_BLUSH. FACE_CONTOUR, HAIR_DYE, WIG, EYE_WEAR,
     * HAIR_BAND, NECKLACE, EARRINGS and HAT use their photo-edit key for every panel. Any other
     * mode, or a key missing from the map, gives null.
     */
    List<Banner> getBannersForMode(final Map<String, List<Banner>> bannerMap) {
        List<Banner> bannerList = null;
        switch (beautyMode) {
            case SKIN_TONER:
                if (getSkuPanel() instanceof SkuPanel.Editing) {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_FOUNDATION.getAdUnitId());
                } else {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_FOUNDATION.getAdUnitId());
                }
                break;
            case BLUSH:
                if (getSkuPanel() instanceof SkuPanel.Editing) {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_BLUSH.getAdUnitId());
                } else {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_BLUSH.getAdUnitId());
                }
                break;
            case LIP_STICK:
                if (getSkuPanel() instanceof SkuPanel.Editing) {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_LIPSTICK.getAdUnitId());
                } else {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_LIPSTICK.getAdUnitId());
                }
                break;
            case EYE_LINES:
                if (getSkuPanel() instanceof SkuPanel.Editing) {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_LINER.getAdUnitId());
                } else {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_LINER.getAdUnitId());
                }
                break;
            case EYE_LASHES:
                if (getSkuPanel() instanceof SkuPanel.Editing) {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYELASHES.getAdUnitId());
                } else {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYELASHES.getAdUnitId());
                }
                break;
            case EYE_SHADOW:
                if (getSkuPanel() instanceof SkuPanel.Editing) {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_SHADOW.getAdUnitId());
                } else {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_SHADOW.getAdUnitId());
                }
                break;
            case EYE_CONTACT:
                if (getSkuPanel() instanceof SkuPanel.Editing) {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_COLOR.getAdUnitId());
                } else {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_COLOR.getAdUnitId());
                }
                break;
            case FACE_CONTOUR:
                bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_CONTOUR.getAdUnitId());
                break;
            case EYE_BROW:
                if (getSkuPanel() instanceof SkuPanel.Editing) {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_BROWS.getAdUnitId());
                } else {
                    bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_BROW.getAdUnitId());
                }
                break;
            case HAIR_DYE:
                bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAIR_COLOR.getAdUnitId());
                break;
            case WIG:
                bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAIR_STYLE.getAdUnitId());
                break;
            case EYE_WEAR:
                bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_WEAR.getAdUnitId());
                break;
            case HAIR_BAND:
                bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HEADBAND.getAdUnitId());
                break;
            case NECKLACE:
                bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_NECKLACE.getAdUnitId());
                break;
            case EARRINGS:
                bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EARRING.getAdUnitId());
                break;
            case HAT:
                bannerList = bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAT.getAdUnitId());
        }
        return bannerList;
    }

    /**
     * Determines if current mode has banner sku or not
     */
    public boolean hasBannerSkus() {
        // Repeats findBannerSku's checks: true exactly when findBannerSku would return the
        // banner's SKU instead of falling back on pickRandomSku.
        final List<SkuMetadata> skuList = this.getSkus();
        final Map<String, List<Banner>> bannerMap = BannerPrefs.loadDefaultLandingBrands();
        if (bannerMap == null) return false;

        // Select first banner always
        List<Banner> bannerList = getBannersForMode(bannerMap);

        if (CollectionUtils.isEmpty(bannerList) ||
                bannerList.get(0).getEndDate() < System.currentTimeMillis()
                ) {
            return false;
        }

        List<SkuMetadata> targets = FluentIterable.from(skuList).filter(s -> isBannerMatchFor(bannerList, s))
                .toList();

        if (CollectionUtils.isEmpty(targets)) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean isBannerMatchFor(List<Banner> bannerList, SkuMetadata s) {
        return s != null && bannerList.get(0).getSKUGUID().equals(s.getGuid());
    }

    List<SkuMetadata> getSkus() {
        // Logs on every call, and logState reads the selection under the read lock, so each call
        // briefly takes that lock. A thread already holding the write lock can still call it.
        logState("SkuUnit", "[getSkus]", "mSkus.size() = " + skus.size());
        return this.skus;
    }

    /**
     * Rebuilds the constructor's filter from the stored fields. The purchase state and white lists
     * are read at call time, so vendor lists reflect purchases or white-list changes made after
     * construction; the skus field does not.
     */
    private SkuFilterSetting buildFilter() {
        return new SkuFilterSetting.SkuFilterSettingBuilder()
                .setType(this.featureType)
                .setSubTypes(this.subTypes)
                .setSkuSupportedMode(this.supportedModes)
                .setWhiteList(ListUtil.merge(extraSkuIds, skuWhiteListIds()))
                .setIncludeNonDeletedSkus(shouldShowNonDeleted())
                .setUseOnlyWhiteListSkus(isSkuWhiteListEnabled())
                .setIncludeHidden(IAPInfo.getInstance().isPurchased())
                .build();
    }

    public List<SkuInfo3> getVendorInfos() {
        // getSkuVendors here and getSkuVendorsUnique below run the same filter through two
        // different SkuManager2 vendor queries.
        return SkuManager2.getDefaultSkuUnit().getSkuVendors(this.buildFilter());
    }

    public List<SkuInfo3> getVendorInfosAll() {
        return SkuManager2.getDefaultSkuUnit().getSkuVendorsUnique(this.buildFilter());
    }

    /**
     * Overridable: FaceContourUnit and EyeShadowUnit always return true, which keeps their series
     * container shown from the constructor on.
     */
    boolean hasSkus(Collection<SkuMetadata> skus) {
        return !skus.isEmpty();
    }

    public boolean hasNoSkus() {
        return skus.isEmpty();
    }

    public final Single<Boolean> applyTemplate(TemplateSetting setting) {
        return this.applyTemplate(setting, false);
    }

    //-- Selection --//
    public final Single<Boolean> applyTemplate(TemplateSetting setting, boolean isEncyrpt) {
        // Nothing runs until subscription, when flatMap calls applyTemplateResult on the
        // subscribing thread. The resulting pick stream is moved to the main thread and passed
        // through RxHangUpSingle, bound to the permission checker of the panel's root view.
        // finishApply then runs on the main thread and tells the panel an item was picked. The
        // emitted flag is whatever the pick step decided.
        return Single.just(true)
                .flatMap(s -> applyTemplateResult(setting, isEncyrpt, s))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxHangUpSingle.create(PermissionChecker.forView(this.getSkuPanel().getRootView())))
                .map(this::finishApply);
    }

    /**
     * A template for the built-in SKU, or one naming no SKU set, goes through pickItemAsync. A
     * brand SKU with a set GUID goes through pickItemWithSkuSet, which ignores the template's
     * pattern and palette ids. isEncyrpt only affects the first path.
     */
    private SingleSource<Boolean> applyTemplateResult(TemplateSetting setting, boolean isEncyrpt, Boolean s) throws Exception {
        logState("SkuUnit", "[onPickItem] before initItems, ", "pickItem={" + setting + "}");

        if (SkuManager2.isPerfectSkuId(setting.getSkuId()) ||
                TextUtils.isEmpty(setting.getSkuSetGuid())
                ) {
            return this.pickItemAsync(setting, isEncyrpt);
        } else {
            return this.pickItemWithSkuSet(setting);
        }
    }

    private Boolean finishApply(Boolean apply) throws Exception {
        logState("SkuUnit", "[onPickItem]", "apply=" + apply);
        this.skuPanel.onItemPicked();
        this.refreshDebugInfo();
        return apply;
    }

    public final Completable applySessionState(SessionState session) {
        // Passes isEncyrpt as true, which in pickItemAsync rules out the enableDefaultSku
        // fallback. A session naming no usable SKU therefore clears the selection, unless
        // keepFeatureSku is set.
        final TemplateSetting template = TemplateSetting.fromSession(session, beautyMode);
        return this.applyTemplate(template, true).ignoreElement();
    }

    public final Completable applySessionState(SessionState session, ItemSubType t) {
        final TemplateSetting template = TemplateSetting.fromSessionWithSubType(session, beautyMode, t);
        return this.applyTemplate(template, true).ignoreElement();
    }

    /**
     * Main thread only. The check is by identity, so an equal but different instance still counts
     * as a change. validateItemSafe only reports a null item or id and doesn't stop the store, so
     * a null holder is stored as well. After the store, the panel's seek bars and the debug view
     * are refreshed.
     */
    public final void setPatternHolder(PatternData patternHolder) {
        ThreadUtils.assertMainThread();

        // Skip duplicate updates even for the same instance
        if (this.getPatternHolder() != patternHolder) {
            validateItemSafe(patternHolder);
            this.callLocked(this.writeLock, () -> this.storePatternHolder(patternHolder));
            skuPanel.updateSeekBar();
            refreshDebugInfo();
        }
    }

    private PatternData storePatternHolder(PatternData patternHolder) throws Exception {
        this.patternHolder = patternHolder;
        return patternHolder;
    }

    /**
     * Same steps as setPatternHolder, for the palette.
     */
    public final void setPaletteHolder(ColorSku paletteHolder) {
        ThreadUtils.assertMainThread();

        // Skip duplicate updates even for the same instance
        if (this.getPaletteHolder() != paletteHolder) {
            validateItemSafe(paletteHolder);
            this.callLocked(this.writeLock, () -> this.storePaletteHolder(paletteHolder));
            skuPanel.updateSeekBar();
            refreshDebugInfo();
        }
    }

    private ColorSku storePaletteHolder(ColorSku paletteHolder) throws Exception {
        this.paletteHolder = paletteHolder;
        return paletteHolder;
    }

    public final void refreshSkuPanel() {
        skuPanel.updateSeekBar();
    }

    /**
     * Compares with the NONE constants by identity, so only a real pick counts as custom.
     */
    boolean hasCustomSelection() {
        final SkuController.SkuSelection selection = this.getSelection();
        return selection.pattern != PatternData.NONE || selection.palette != ColorSku.NONE;
    }

    boolean canShowSku() {
        return this.showCondition.canShow();
    }

    /**
     * Resets the pattern and palette selection to empty
     */
    public void resetSelection() {
        // Main thread only, because both setters assert it. The outer write lock keeps other
        // threads from seeing the pattern cleared while the old palette is still set. A holder
        // already at NONE is left alone by its setter.
        this.runLocked(this.writeLock, () -> {
            this.resetSelectionLocked();
        });
    }

    private void resetSelectionLocked() {
        this.setPatternHolder(PatternData.NONE);
        this.setPaletteHolder(ColorSku.NONE);
    }

    /**
     * Chooses the SKU in one of three ways. Case one reuses the template's SKU when keepFeatureSku
     * is off, the template's feature matches and the SKU suits the sub types. It also requires
     * that the SKU is not the bare built-in one: a built-in id with neither pattern nor palette id
     * falls through. Case two selects a default SKU. Otherwise the selection and SKU sets are
     * cleared and false is emitted. Pattern and palette are then loaded on io threads and
     * committed on the main thread.
     */
    private Single<Boolean> pickItemAsync(final TemplateSetting setting, boolean isEncyrpt) {
        final String skuId = setting.getSkuId();
        final String patternId = setting.getPatternId();
        final String paletteId = setting.getPaletteId();
        Log.d("SkuUnit", "PickItem skuId: " + skuId + ", patternId: " + patternId + ", paletteId: " + paletteId);

        // keepFeatureSku disables reuse altogether, and a template made for another feature never
        // reuses its SKU here.
        final boolean sameFeature = (!keepFeatureSku) && (setting.getBeautyMode() == this.beautyMode);
        final SkuMetadata sku;
        final boolean autoSelect;

        SkuMetadata skuMetadata;
        if (sameFeature && this.containsSkuId(skuId) &&
                    (!SkuManager2.isPerfectSkuId(skuId) || !TextUtils.isEmpty(patternId) || !TextUtils.isEmpty(paletteId))
        ) {
            // Load an existing SKU
            skuMetadata = SkuManager2.getDefaultSkuUnit().getSku(skuId, SkuController.isInWhiteList(skuId));
            // getSku may return a SKU with a different GUID than the one asked for; that is only
            // logged, and the returned SKU is used.
            if (!skuMetadata.getGuid().equals(skuId)) {
                Log.w("SkuUnit", "sku " + skuMetadata.getGuid() + " doesn't match the PickItem sku " + skuId, new Throwable());
            }

            // In consultation mode a brand SKU with no items is not applied: the pattern and
            // palette are cleared and false is emitted. The selected SKU and the SKU sets are left
            // as they were.
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && !SkuManager2.isPerfectSkuId(skuId) && CollectionUtils.isEmpty(skuMetadata.getItems())) {
                resetSelection();
                return Single.just(false);
            }
            autoSelect = false;

        } else if (keepFeatureSku || (enableDefaultSku && !isEncyrpt)) {
            // Load the default SKU
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                skuMetadata = findFirstVendorSku();
            } else {
                skuMetadata = findBannerSku();
            }
            autoSelect = true;
        } else {
            this.resetSelection();
            this.resetSkuSets();
            return Single.just(false);
        }

        sku = skuMetadata;

        skuPanel.setSkipFlag(setting.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);
        // The pipeline is a Completable and carries no values. So the io-side task leaves its
        // findings in these holders, and the main-thread step reads them after the Completable has
        // finished.
        final AtomicReference<SkuMetadata> foundSku = new AtomicReference<>();
        final AtomicReference<PatternData> foundPattern = new AtomicReference<>();
        final AtomicReference<ColorSku> foundPalette = new AtomicReference<>();
        // canApply is false only for a default SKU with forceSkuSelect off. In that case only the
        // SKU is committed, with NONE pattern and palette. subscribeOn(io) runs pickItemTask on an
        // io thread; applyResults must run on the main thread because applySelection asserts it.
        // The flag is true for a forced default pick, for a template not built from a
        // SessionState, or for a template that forces apply. A session restoring a matching SKU
        // without force emits false.
        return Single.just((!autoSelect || forceSkuSelect))
                .flatMapCompletable(canApply ->
                        this.pickItemTask(foundSku, sku, foundPattern, foundPalette, setting, autoSelect, canApply)
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.fromRunnable(() -> this.applyResults(foundSku, foundPattern, foundPalette)))
                .toSingleDefault((autoSelect && forceSkuSelect) || !(setting.getSource() instanceof SessionState) || setting.isForceApply());
    }

    /**
     * The pick step as a function of the apply flag (the body that SkuControllerFunction runs); a
     * failure comes back as a failed completable.
     */
    @SuppressWarnings("unchecked")
    static CompletableSource onResult(SkuController controller, AtomicReference foundSku, SkuMetadata sku,
                                      AtomicReference foundPattern, AtomicReference foundPalette,
                                      TemplateSetting setting, boolean autoSelect, Boolean canApply) {
        // Takes raw AtomicReference parameters, hence the unchecked suppression. A checked
        // exception thrown by pickItemTask becomes Completable.error instead of escaping the
        // caller.
        try {
            return controller.pickItemTask(foundSku, sku, foundPattern, foundPalette, setting, autoSelect, canApply);
        } catch (Exception e) {
            return Completable.error(e);
        }
    }

    private CompletableSource pickItemTask(AtomicReference<SkuMetadata> foundSku, SkuMetadata sku, AtomicReference<PatternData> foundPattern, AtomicReference<ColorSku> foundPalette, TemplateSetting setting, boolean autoSelect, Boolean canApply) throws Exception {
        // The holders are seeded with the SKU and NONE pattern and palette, so an early return
        // still commits a consistent triple. SKU sets are cleared before any loading.
        foundSku.set(sku);
        foundPattern.set(PatternData.NONE);
        foundPalette.set(ColorSku.NONE);
        resetSkuSets();

        if (!canApply) {
            // Avoid redundant workload if it is not necessary to apply
            return Completable.complete();
        }

        // The feature's rule or the template can ask for the pattern first. The second load is
        // given the first one's result in its selection, so it can choose a matching palette for
        // the pattern, or the reverse.
        if (SkuTemplateUtils.isPatternFirst(beautyMode) || setting.isPatternFirst()) {
            return this.loadPatternAsync(autoSelect, setting,
                    new SkuController.SkuSelection(sku, this.getPatternHolder(), this.getPaletteHolder()))
                    .flatMap(pattern -> this.storePatternAndApply(foundPattern, autoSelect, setting, sku, pattern))
                    .map(palette -> storePalette(foundPalette, palette))
                    .ignoreElement();
        } else {
            return this.loadPaletteAsync(autoSelect, setting,
                    new SkuController.SkuSelection(sku, this.getPatternHolder(), this.getPaletteHolder()))
                    .flatMap(palette -> this.storePaletteAndApply(foundPalette, autoSelect, setting, sku, palette))
                    .map(pattern -> storePattern(foundPattern, pattern))
                    .ignoreElement();
        }
    }

    /**
     * Records the palette, then chains the pattern load with a selection holding the new palette
     * and the current pattern holder. Nothing is applied at this point.
     */
    private SingleSource<PatternData> storePaletteAndApply(AtomicReference<ColorSku> foundPalette, boolean autoSelect, TemplateSetting setting, SkuMetadata sku, ColorSku palette) throws Exception {
        foundPalette.set(palette);
        return this.loadPatternAsync(autoSelect, setting,
                new SkuController.SkuSelection(sku,
                        this.getPatternHolder(),
                        palette));
    }

    private static PatternData storePattern(AtomicReference<PatternData> foundPattern, PatternData pattern) throws Exception {
        foundPattern.set(pattern);
        return pattern;
    }

    /**
     * Runs on the main thread at the end of pickItemAsync and commits the SKU, pattern and palette
     * left in the holders as one selection.
     */
    private void applyResults(AtomicReference<SkuMetadata> foundSku, AtomicReference<PatternData> foundPattern, AtomicReference<ColorSku> foundPalette) {
        final SkuController.SkuSelection selection = new SkuController.SkuSelection(
                foundSku.get(),
                foundPattern.get(),
                foundPalette.get());
        this.applySelection(selection);
    }

    private static ColorSku storePalette(AtomicReference<ColorSku> foundPalette, ColorSku palette) throws Exception {
        foundPalette.set(palette);
        return palette;
    }

    /**
     * Records the pattern, then chains the palette load with the new pattern and the current
     * palette holder; nothing is applied yet.
     */
    private SingleSource<ColorSku> storePatternAndApply(AtomicReference<PatternData> foundPattern, boolean autoSelect, TemplateSetting setting, SkuMetadata sku, PatternData pattern) throws Exception {
        foundPattern.set(pattern);
        final SkuController.SkuSelection selection = new SkuController.SkuSelection(sku,
                pattern,
                this.getPaletteHolder());
        return this.loadPaletteAsync(autoSelect, setting,
                selection);
    }

    /**
     * Runs when the user switches SKU, after selecting it. A cached pick for the SKU takes
     * priority. Otherwise, if forceSkuSelect is on or a pattern or palette is set, both are reset.
     * Then, when applyAfterSelect allows, defaults are filled in the feature's order, the second
     * one derived from the first. If neither holds, pattern and palette are already NONE and stay
     * so.
     */
    private void applySkuMetadata(SkuMetadata sku) {
        this.selectSku(sku);
        if (this.skuMetadataCache.contains(sku)) {
            this.setPatternHolder(this.skuMetadataCache.getFirst(sku));
            this.setPaletteHolder(this.skuMetadataCache.getSecond(sku));
        } else if (this.forceSkuSelect || this.hasCustomSelection()) {

            this.resetSelection();

            // Set default options
            if (!this.applyAfterSelect) {
                return;
            }

            if (SkuTemplateUtils.isPatternFirst(this.beautyMode)) {
                PatternData pattern = getDefaultPattern(this.getSelection());
                this.setPatternHolder(pattern);
                this.setPaletteHolder(this.getPalette(false));
            } else {
                final ColorSku palette = this.getDefaultPalette(this.getSelection());
                this.setPaletteHolder(palette);
                this.setPatternHolder(this.getPattern(false));
            }
        }
    }

    /**
     * Waits for the SKU-set source to complete, then takes the set's first palette SKU on an io
     * thread. On the main thread that SKU is committed with NONE pattern and palette. A missing
     * set, or one with no palette SKUs, leaves NO_SKU, and NO_SKU is what gets committed. The flag
     * is true unless the template comes from a SessionState without force.
     */
    private Single<Boolean> pickItemWithSkuSet(TemplateSetting setting) {
        final String skuId = setting.getSkuId();
        final String skuSetId = setting.getSkuSetGuid();
        Log.d("SkuUnit", "PickItem skuId: " + skuId + ", skuSetId: " + skuSetId);

        skuPanel.setSkipFlag(setting.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);
        final AtomicReference<SkuMetadata> foundSkuProdct = new AtomicReference<>();
        foundSkuProdct.set(SkuManager2.NO_SKU);

        return skuSetUnit.getSkuSetObservable()
                .andThen(Completable.fromAction(() -> loadSkuSetPalette(skuSetId, foundSkuProdct)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.fromRunnable(() -> applyCleared(foundSkuProdct)))
                .toSingleDefault(!(setting.getSource() instanceof SessionState) || setting.isForceApply());
    }

    /**
     * The current set data is recorded only when a palette SKU was found; the early returns leave
     * the unit's current set untouched.
     */
    private void loadSkuSetPalette(String skuSetId, AtomicReference<SkuMetadata> foundSkuProdct) throws Exception {
        final SkuSetUnit.SkuSetData skuSetData = this.skuSetUnit.getSkuSetData(skuSetId);
        if (skuSetData == null) {
            return;
        }

        // SkuSet palette
        final List<SkuMetadata> paletteProduct = this.skuSetUnit.getSkus(skuSetData.getPaletteSkuGuids());
        if (CollectionUtils.isEmpty(paletteProduct)) {
            return;
        }

        foundSkuProdct.set(paletteProduct.get(0));
        skuSetUnit.setCurrentSkuSetData(skuSetUnit.getSkuSetData(skuSetId));
    }

    /**
     * Commits the set's SKU with both holders cleared, so no pattern or palette from the previous
     * SKU carries over.
     */
    private void applyCleared(AtomicReference<SkuMetadata> foundSkuProdct) {
        final SkuController.SkuSelection selection = new SkuController.SkuSelection(
                foundSkuProdct.get(),
                PatternData.NONE,
                ColorSku.NONE);
        this.applySelection(selection);
    }

    private Single<PatternData> loadPatternAsync(boolean autoSelect, TemplateSetting setting,
                                                   SkuController.SkuSelection selection) {
        // fromCallable defers resolvePattern until subscription, and subscribeOn runs it on an io
        // thread.
        return Single.fromCallable(() -> this.resolvePattern(setting, autoSelect, selection))
                .subscribeOn(Schedulers.io());
    }

    /**
     * With forceSkuSelect off and neither id given, the result is NONE. An explicit pattern id
     * wins unless the SKU was auto-selected. Otherwise the result is a pattern matching the
     * selection's palette, or the default pattern when no palette is set. In pattern-first order
     * the selection's palette is the holder from before the pick; in palette-first order it is the
     * palette just resolved.
     */
    private PatternData resolvePattern(TemplateSetting setting, boolean autoSelect, SkuController.SkuSelection selection) throws Exception {
        if (!forceSkuSelect &&
                TextUtils.isEmpty(setting.getPatternId()) &&
                TextUtils.isEmpty(setting.getPaletteId())) {
            return PatternData.NONE;
        }
        if (!autoSelect && !TextUtils.isEmpty(setting.getPatternId())) {
            // patternId has been provided
            return new PatternData(selection.sku, setting.getPatternId());
        }
        return selection.palette != ColorSku.NONE ?
                this.getPatternFor(selection, false) :
                this.getDefaultPattern(selection);
    }

    private Single<ColorSku> loadPaletteAsync(boolean autoSelect, TemplateSetting setting,
                                                   SkuController.SkuSelection selection) {
        return Single.fromCallable(() -> this.resolvePalette(setting, autoSelect, selection))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same order of rules as resolvePattern, with the roles swapped. Eye shadow has extra rules
     * below for which colors of the palette (its sub pattern) are used.
     */
    private ColorSku resolvePalette(TemplateSetting setting, boolean autoSelect, SkuController.SkuSelection selection) throws Exception {
        if (!forceSkuSelect &&
                TextUtils.isEmpty(setting.getPaletteId()) &&
                TextUtils.isEmpty(setting.getPatternId())) {
            return ColorSku.NONE;
        }
        if (!autoSelect && !TextUtils.isEmpty(setting.getPaletteId())) {
            // paletteId has been provided
            if (setting.getBeautyMode() == BeautyMode.EYE_SHADOW && !TextUtils.isEmpty(setting.getShadeId())
                    && VideoConsultationUtility.isEnabled()) {
                List<String> paletteIds = PanelDataCenter.queryPatternIds(setting.getPaletteId(), setting.getShadeId(), Collections.emptyList(), null).get();
                return new ColorSku(PatternData.NONE, selection.sku, setting.getPaletteId(),
                        paletteIds.isEmpty() ? "" : setting.getShadeId());
            }
            // Eye shadow with no shade id takes the palette's first sub pattern id when there is
            // one. Otherwise it drops to the plain palette below, whose null or empty shade reads
            // back as "" through getSubPatternId.
            if (setting.getBeautyMode() == BeautyMode.EYE_SHADOW && TextUtils.isEmpty(setting.getShadeId())) {
                List<String> paletteIds = PanelDataCenter.getSubPatternIds(setting.getPaletteId(), (List<Integer>) null).get();
                if (!CollectionUtils.isEmpty(paletteIds)) {
                    return new ColorSku(PatternData.NONE, selection.sku, setting.getPaletteId(), paletteIds.get(0));
                }
            }
            return new ColorSku(PatternData.NONE, selection.sku, setting.getPaletteId(), setting.getShadeId());
        }
        // A pattern already chosen decides the palette through getPaletteFor; with no pattern the
        // feature's default palette is used.
        return (selection.pattern != PatternData.NONE) ? this.getPaletteFor(selection, false) : this.getDefaultPalette(selection);
    }

    /**
     * For a brand SKU, returns the first of its items that PanelDataCenter knows as a pattern.
     * Failing that, it keeps the current pattern if it is a real built-in one. Otherwise it makes
     * a new pattern from getDefaultPatternId, which also covers a brand SKU with no known item.
     */
    protected PatternData getDefaultPattern(SkuController.SkuSelection selection) {
        final SkuMetadata sku = selection.sku;
        if (!selection.isBuiltin()) {
            for (SkuMetadata.ItemInfo pattern : sku.getItems()) {
                // Use the first available pattern of the sku
                if (pattern != null && PanelDataCenter.hasPattern(pattern.getGuid())) {
                    return new PatternData(sku, pattern.getGuid());
                }
            }
        }
        final PatternData ap = selection.pattern;
        if (ap.isBuiltin() && ap != PatternData.NONE) {
            return ap;
        } else {
            return new PatternData(sku, this.getDefaultPatternId());
        }
    }

    protected String getDefaultPatternId() {
        // Used to support quick launch style id
        if (!TextUtils.isEmpty(defaultPatternId)) {
            return defaultPatternId;
        }

        final List<String> ids = PanelDataCenter.getPatternIds(this.beautyMode);
        return (!ids.isEmpty()) ? ids.get(0) : PatternData.NONE.getId();
    }

    /**
     * Built-in SKU: keep a real built-in current palette, else use the preset id, paired with the
     * selected SKU. Else take the mode's first DEFAULT-source single-color palette, else NONE.
     * Brand SKU: use SkuTemplateUtils' default palette id; a null id is reported as an error and
     * yields NONE.
     */
    protected ColorSku getDefaultPalette(SkuController.SkuSelection selection) {
        if (selection.isBuiltin()) {
            // Local built-in brand
            final ColorSku ap = selection.palette;
            if (ap.isBuiltin() && ap != ColorSku.NONE) {
                return ap;
            }
            // Quick Launch ID
            if (!TextUtils.isEmpty(defaultPaletteId)) {
                return new ColorSku(this.getSelectedSku(), defaultPaletteId);
            }
            String paletteId = PanelDataCenter.getFirstPaletteId(this.beautyMode, YMKPrimitiveData.SourceType.DEFAULT, 1);
            return (paletteId != null) ? new ColorSku(selection.sku, paletteId) : ColorSku.NONE;
        } else {
            final SkuMetadata sku = selection.sku;
            final String paletteGUID = SkuTemplateUtils.getDefaultPaletteId(sku.getGuid(), new ItemSubType[0]);
            if (paletteGUID == null) {
                Globals.reportError();
                Log.report("SkuUnit", new NullPointerException("getDefaultPalette: paletteGUID == null, skuGUID = " + sku.getGuid()));
                return ColorSku.NONE;
            } else {
                Log.d("SkuUnit", "getDefaultPalette: paletteGUID = " + paletteGUID);
                return new ColorSku(sku, paletteGUID);
            }
        }
    }

    public SkuBeautyMode.FeatureMode getFeatureMode() {
        // Only the first sub type counts; with none, the name of ItemSubType.NONE is passed.
        final String subType = ((!this.subTypes.isEmpty()) ? this.subTypes.get(0) : ItemSubType.NONE).getName();
        return SkuTemplateUtils.getFeatureMode(this.beautyMode.getFeatureType().toString(), subType);
    }

    /**
     * @return The room background URI of the selected sku
     */
    protected String getSkuRoomPath() {
        return this.getSkuPath(this.getSelectedSku());
    }

    /**
     * @return The thumbnail URI of the selected sku
     */
    protected String getSkuThumb() {
        return this.getSkuPreviewPath();
    }

    protected String getSkuImagePath() {
        final SkuMetadata sku = this.getSelectedSku();
        return this.getSkuImagePath(sku);
    }

    protected String getSkuImagePath(SkuMetadata sku) {
        if (SkuManager2.isPerfectSku(sku)) {
            return SkuTemplateUtils.getImagePath(this.getFeatureMode());
        } else {
            return SkuManager2.getDefaultSkuUnit().getImagePath(sku.getGuid(), SkuController.isInWhiteList(sku.getGuid()));
        }
    }

    protected String getSkuPreviewPath() {
        final SkuMetadata sku = this.getSelectedSku();
        return this.getSkuThumbPath(sku);
    }

    protected String getSkuThumbPath(SkuMetadata sku) {
        // The image path is compared with the built-in room asset string exactly; only that one
        // path yields an empty thumb.
        if ("assets://sku/PERFECT_room.png".equals(getSkuImagePath(sku))) {
            // Leave an empty thumb path when the image path is the Perfect room image
            return "";
        } else {
            return SkuManager2.getDefaultSkuUnit().getThumbPath(sku.getGuid(), SkuController.isInWhiteList(sku.getGuid()));
        }
    }

    /**
     * The name a SKU is listed under: the built-in style's name for the Perfect SKU, else the
     * SKU's best (localized) name.
     */
    String getSkuLabel(SkuMetadata sku) {
        if (SkuManager2.isPerfectSku(sku)) {
            return SkuInfo3.DEFAULT.getLocalizedName();
        }
        return SkuManager2.getDefaultSkuUnit().getBestName(sku.getGuid(), SkuController.isInWhiteList(sku.getGuid()));
    }

    static boolean isDownloadComplete(SkuMetadata sku) {
        return SkuManager2.getDefaultSkuUnit().isDownloaded(sku.getGuid(), SkuController.isInWhiteList(sku.getGuid()));
    }

    protected String getSkuPath(SkuMetadata sku) {
        if (SkuManager2.isPerfectSku(sku)) {
            return SkuTemplateUtils.getRoomPath(this.getFeatureMode());
        } else {
            return SkuManager2.getDefaultSkuUnit().getRoomPath(sku.getGuid(), SkuController.isInWhiteList(sku.getGuid()));
        }
    }

    protected String getSkuOverlayPath(SkuMetadata sku) {
        return SkuManager2.getDefaultSkuUnit().getOverlayPath(sku.getGuid(), SkuController.isInWhiteList(sku.getGuid()));
    }

    /**
     * The built-in id always counts as contained and a standard id never does. Any other id is
     * looked up (white-list aware) and must match at least one of this controller's sub types.
     */
    private boolean containsSkuId(String skuId) {
        if (SkuManager2.isPerfectSkuId(skuId)) {
            return true;
        }
        if (SkuManager2.isStandardSkuId(skuId)) {
            return false;
        }
        final SkuMetadata sku = SkuManager2.getDefaultSkuUnit().getSku(skuId, SkuController.isInWhiteList(skuId));
        return SkuManager2.matchesAnySubType(sku, this.subTypes);
    }

    public final void selectDefaultSku(boolean showPanel, SkuUpdate update) {
        // The panel receives the built-in SKU to apply; the selection is not changed here.
        this.skuPanel.applySku(SkuManager2.PERFECT_SKU,
                showPanel,
                true,
                update
        );
    }

    public final void selectBannerSku(boolean showPanel, SkuUpdate update) {
        // Same as selectDefaultSku, but the SKU comes from findBannerSku, which may pick a random
        // listed SKU.
        this.skuPanel.applySku(this.findBannerSku(),
                showPanel,
                true,
                update
        );
    }

    public final void showSku(SkuMetadata sku) {
        this.skuPanel.showSeries(sku);
    }

    //-- UI Events --//

    public void setBrandNormal() {
        this.setBrandUi(SkuPanel.BrandUI.NORMAL);
    }

    public void setBrandMore() {
        this.setBrandUi(SkuPanel.BrandUI.MORE);
    }

    public void setBrandCustom() {
        this.setBrandUi(SkuPanel.BrandUI.CUSTOM);
    }

    public void clearSkuSelection() {
        // Redraws the built-in SKU's series entry and the list; the stored selection is not
        // touched. EyeShadowUnit overrides it with a no-op.
        this.skuPanel.refreshSeriesItem(SkuManager2.PERFECT_SKU);
        this.skuPanel.notifyDataChanged();
    }

    //-- UI State --//

    protected void notifySkuSelected(SkuMetadata sku) {
        // EyelashUnit extends this to refresh the panel as well; the base only forwards to the
        // item callback when one is set.
        SkuItemChangeCallback callback = this.itemCallback;
        if (callback != null) {
            callback.onItemChanged(this, sku);
        }
    }

    /**
     * The SKU_SET_SKU_ID pseudo SKU only becomes the selection and is handed to the SKU-set unit:
     * no caching, no defaults, no series callbacks. For a real SKU, the outgoing SKU's pick is
     * cached before applySkuMetadata replaces it. The other order would store the new SKU's
     * defaults under the old SKU. The change callback then runs before the update callback.
     */
    protected void onSkuSelected(SkuMetadata sku, boolean showPanel, SkuUpdate update) {
        if ("SKU_SET_SKU_ID".equals(sku.getGuid())) {
            // Skuset is selected
            this.selectSku(sku);
            skuSetUnit.notifySeriesChange(sku, showPanel);
            return;
        }
        YMKApplyBaseEvent.resetSource();
        final SkuController.SkuSelection selection = this.getSelection();
        if (this.cacheSelection) {
            skuMetadataCache.put(selection.sku,
                    new SkuMetadataCache.CacheEntry(selection.pattern,
                            selection.palette));
        }
        this.applySkuMetadata(sku);
        SkuSeriesChangeCallback changeCallback = this.seriesChangeCallback;
        if (changeCallback != null) {
            changeCallback.onSeriesChange(this, sku, showPanel);
        }
        SkuSeriesUpdateCallback updateCallback = this.seriesCallback;
        if (updateCallback != null) {
            updateCallback.onSeriesChange(this, sku, showPanel, update);
        }
    }

    protected void notifyItemCount(int items) {
        ItemCountListener listener = this.itemCountListener;
        if (listener != null) {
            listener.onItemCountChanged(this, items);
        }
    }

    protected void notifyPaletteCount(int paletteCount) {
        SkuSeriesListener listener = this.paletteCountListener;
        if (listener != null) {
            listener.onPaletteCountChanged(this, paletteCount);
        }
    }

    public final void showSkuPanel() {
        this.skuPanel.show();
    }

    public final void setSkuTitle(String title) {
        this.skuPanel.setTitle(title);
    }

    public final void hideSkuPanel() {
        this.skuPanel.hide();
    }

    @SneakyThrows
    public static int indexOfSku(List<? extends SkuProduct<?>> productList,
                                 String skuGuidOrItemId) {
        int size = productList.size();
        try (final DebugTrace.TraceSpan trace = DebugTrace.begin("SkuUnit", "indexOf(ID)")) {
            for (int index = 0; index < size; index++) {
                final boolean equals = productList.get(index).getId().equals(skuGuidOrItemId);
                if (equals) {
                    return index;
                }
            }
            return -1;
        }
    }

    /**
     * Id and sub pattern must both match. getSubPatternId reports a missing sub pattern as "", so
     * such a palette matches a subPatternId of "".
     */
    @SneakyThrows
    public static int indexOfPalette(List<ColorSku> products,
                                     String paletteId,
                                     String subPatternId) {
        int size = products.size();
        try (final DebugTrace.TraceSpan trace = DebugTrace.begin("SkuUnit", "indexOf(ID)")) {
            for (int index = 0; index < size; index++) {
                ColorSku palette = products.get(index);
                if (palette.getId().equals(paletteId) && palette.getSubPatternId().equals(subPatternId)) {
                    return index;
                }
            }
            return -1;
        }
    }

    @SneakyThrows
    public static int indexOfPaletteHolder(List<ColorSku> products,
                                           ColorSku find) {
        // Three attempts. With a sub pattern, only an exact id and sub pattern match counts, with
        // no fallback. Without one, the first entry with the same id wins, and failing that the
        // first entry with the same colors. Example: a holder with id X matches entry X at index 2
        // even when entries 0 and 1 have the same colors.
        if (!TextUtils.isEmpty(find.getSubPatternId())) {
            return indexOfPalette(products, find.getId(), find.getSubPatternId());
        }
        // 1. Find first matched palette
        int index = indexOfSku(products, find.getId());
        if (index >= 0) {
            return index;
        }
        // 2. Find matched palette by color data
        int size = products.size();
        try (final DebugTrace.TraceSpan trace = DebugTrace.begin("SkuUnit", "indexOf(List<YMKPrimitiveData.MakeupColor>)")) {
            for (int i = 0; i < size; i++) {
                final YMKPrimitiveData.Palette paletteData = products.get(i).getData();
                final boolean match =
                        SkuController.isSameColors(
                                PanelDataCenter.getColors(paletteData),
                                paletteData.getColorCount(),
                                PanelDataCenter.getColors(find.getData()),
                                find.getData().getColorCount()
                        );
                if (match) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Compare this palette (list of makeup colors and color count) with other palette
     * (list of other makeup colors and other color count)
     *
     * @param thisMakeupColors  makeup colors of this palette
     * @param thisColorCount    count of makeup colors of this palette
     * @param otherMakeupColors makeup colors of other palette
     * @param otherColorCount   count of makeup colors of other palette
     * @return true if this palette is same with other palette, false otherwise
     */
    public static boolean isSameColors(
            List<? extends YMKPrimitiveData.Color> thisMakeupColors,
            int thisColorCount,
            List<? extends YMKPrimitiveData.Color> otherMakeupColors,
            int otherColorCount) {
        // Both counts must agree and be positive, and both lists must be non-empty. Then
        // List.equals compares element by element in order, so [red, blue] against [blue, red] is
        // false. Counts 2 and 2 with equal lists give true; counts 0 and 0 give false even for
        // equal lists.
        if (thisColorCount != otherColorCount ||
                thisColorCount <= 0 ||
                otherColorCount <= 0 ||
                thisMakeupColors.isEmpty() ||
                otherMakeupColors.isEmpty()) {
            return false;
        }
        return thisMakeupColors.equals(otherMakeupColors);
    }

    private static SkuProduct<?> validateItem(SkuProduct<?> item) {
        // Fails on a null item or a null id; the setters reach this only through validateItemSafe.
        StringNormalizer.checkNotNull(item, "item is null");
        StringNormalizer.checkNotNull(item.getId(), "item.getID() is null");
        return item;
    }

    private static void validateItemSafe(SkuProduct<?> item) {
        // Any Throwable from validation is reported and swallowed, so a bad item never stops the
        // setter that asked.
        try {
            SkuController.validateItem(item);
        } catch (Throwable e) {
            Globals.reportError();
            Log.report("SkuUnit", e);
        }
    }

    private static void logEmptyItems(Collection<? extends Selectable<?>> items) {
        // Only reports; the caller still returns the empty list.
        if (items.isEmpty()) {
            Globals.reportError();
            Log.report("SkuUnit",
                    new IllegalStateException("items is empty"));
        }
    }

    /**
     * Appends the current palette so the list shows the selection, when all of these hold. A
     * palette is set, and its color count, or its number of sub-pattern indexes, equals columns.
     * The default SKU unit does not hold it for the selected SKU's type. useWhiteList is on, and
     * the list lacks it. Example: for two columns, a two-color palette unknown to the unit is
     * added at the end.
     */
    protected void addDefaultPalette(List<ColorSku> products, final int columns) {
        final ColorSku ap = this.getPaletteHolder();
        if (ap != ColorSku.NONE &&
                (ap.getData().getColorCount() == columns || ap.getSubPatternIndices().size() == columns) &&
                !SkuManager2.getDefaultSkuUnit().containsPalette(this.getSelectedSku().getType(), ap.getId())) {
            // Show the Recommend Palette of the selection when it is not available in the panel
            if (this.useWhiteList && indexOfPaletteHolder(products, ap) == -1) {
                products.add(ap);
            }
        }
    }

    final void logState(String tag, String prefix, String extra) {
        // Takes the read lock through getSelection, so it works inside a write-locked section of
        // the same thread but waits while another thread writes.
        final SkuController.SkuSelection selection = this.getSelection();
        final String state = " mBeautyMode=" + beautyMode + ", mSku={" + selection.sku + "}, mPattern={" + selection.pattern
                + "}, mPalette={" + selection.palette + "}, mType={" + featureType + "}, mSubTypes={" + subTypes + "}";
        Log.d(tag, prefix + state + (TextUtils.isEmpty(extra) ? "" : ", " + extra));
    }

    public final void clearSkuPanel() {
        skuPanel.clear();
    }

    public final void clearSelectionCache() {
        skuMetadataCache.clear();
    }

    void runLocked(Lock lock, Runnable runnable) {
        // Adapts a Runnable to callLocked by having it return null.
        callLocked(lock, () -> runAndReturnNull(runnable));
    }

    private static Void runAndReturnNull(Runnable runnable) throws Exception {
        runnable.run();
        return null;
    }

    <T> T callLocked(Lock lock, Callable<T> callable) {
        // Any Throwable, checked or not, goes to ExceptionUtils.propagate, and what it returns is
        // thrown. The finally block unlocks on every path out of the call.
        try {
            lock.lock();
            return callable.call();
        } catch (Throwable e) {
            throw ExceptionUtils.propagate(e);
        } finally {
            lock.unlock();
        }
    }

    /** Whether the SKU's customer is a luxury brand; {@link #isLuxuryBrand}. */
    public static boolean isLuxury(SkuMetadata sku) {
        return isLuxuryBrand(sku);
    }

    /**
     * Reads the cached luxury-status JSON; with no cache the answer is false. Ids are compared as
     * longs, so a cached "0042" or 42 matches a SKU customer id of "42". A missing
     * luxuryCustomerIds key makes getJSONArray throw JSONException, which is logged and gives
     * false. A SKU with an empty customer id never matches.
     */
    public static boolean isLuxuryBrand(SkuMetadata sku) {
        JSONObject object = ModifiedDateCacheUtils.LUXURY_STATUS.loadCache();
        if (object == null) {
            return false;
        }
        try {
            JSONArray jsonArray = object.getJSONArray("luxuryCustomerIds");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String customerId = jsonArray.get(i).toString();
                    if (!TextUtils.isEmpty(sku.getCustomerId()) && Long.parseLong(sku.getCustomerId()) == Long.parseLong(customerId)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("SkuPanel getLuxuryBrands", "error: " + e);
        }
        return false;
    }

    private void refreshDebugInfo() {
        // Does nothing unless the SKU debug option is on. Then the panel's root view is expected
        // to contain the debug text view, which is shown and given the SKU, pattern and palette
        // ids, plus the pattern and palette names in consultation mode.
        if (!TestConfigHelper.getInstance().isSkuDebugInfoEnabled()) {
            return;
        }
        TextView view = (TextView) getSkuPanel().getRootView().findViewById(R.id.sku_debug_info_text);
        view.setVisibility(View.VISIBLE);
        final SkuController.SkuSelection selection = this.getSelection();
        String info = "sku id: " + selection.sku.getGuid() + "\npattern id: " + selection.pattern.getId() + "\npalette id: " + selection.palette.getId();
        view.setText(QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()
                ? info + "\npattern name: " + ConsultationModeUnit.getPatternName(selection.pattern) + "\npalette name: "
                + ConsultationModeUnit.getPaletteName(beautyMode, selection.palette) : info);
    }

    public static List<String> skuWhiteListIds() {
        // Rebuilt on every call, so isInWhiteList and every white-list flag below recompute it.
        // Exclusive mode's loaded SKUs take precedence over video-consultation ids, and outside
        // both modes only the static list counts.
        return ListUtil.merge(skuWhiteList, getExclusiveSkuIds());
    }

    public static boolean isInWhiteList(String skuId) {
        return skuWhiteListIds().contains(skuId);
    }

    public static void clearWhiteList() {
        ConsultationModeUnit.log("SkuUnit", "clearWhiteList");
        skuWhiteList.clear();
    }

    public static void addSkuIdToWhiteList(String skuId) {
        // An id already among the exclusive ids is not added, since skuWhiteListIds merges those
        // in anyway. Any other id is appended, even if it is already in the list.
        ConsultationModeUnit.log("SkuUnit", "addSkuIdToWhiteList " + skuId);
        if (!getExclusiveSkuIds().contains(skuId)) {
            skuWhiteList.add(skuId);
        }
    }

    public static boolean isInPaletteWhiteList(String guid) {
        return paletteWhiteList.contains(guid);
    }

    public static void clearPaletteWhiteList() {
        ConsultationModeUnit.log("SkuUnit", "clearPaletteWhiteList");
        paletteWhiteList.clear();
    }

    public static void addToPaletteWhiteList(String guid) {
        ConsultationModeUnit.log("SkuUnit", "addSkuItemGuidToPaletteWhiteList " + guid);
        paletteWhiteList.add(guid);
    }

    /**
     * Skips only in a white-listed consultation with a non-empty palette list. Then every built-in
     * palette is skipped, and a SKU palette only when it is not listed. Example: with the list
     * {"p1"}, a built-in palette is skipped, "p1" is kept and "p2" is skipped. With an empty list
     * nothing is skipped.
     */
    public static boolean shouldSkipPalette(String guid, boolean builtin) {
        return isSkuWhiteListEnabled() && !paletteWhiteList.isEmpty() && (builtin || !isInPaletteWhiteList(guid));
    }

    public static boolean isInPatternWhiteList(String guid) {
        return patternWhiteList.contains(guid);
    }

    public static void clearPatternWhiteList() {
        ConsultationModeUnit.log("SkuUnit", "clearPatternWhiteList");
        patternWhiteList.clear();
    }

    public static void addToPatternWhiteList(String guid) {
        ConsultationModeUnit.log("SkuUnit", "addSkuItemGuidToPatternWhiteList " + guid);
        patternWhiteList.add(guid);
    }

    /**
     * Same rule as shouldSkipPalette, applied to the pattern white list.
     */
    private static boolean shouldSkipPattern(String guid, boolean builtin) {
        return isSkuWhiteListEnabled() && !patternWhiteList.isEmpty() && (builtin || !isInPatternWhiteList(guid));
    }

    public static List<String> getExclusiveSkuIds() {
        // Returns a new list each time; exclusive mode's SKUs take precedence over
        // video-consultation SKUs, and outside both modes the list is empty.
        List<String> ids = new ArrayList<>();
        if (ExclusiveModeUnit.isActive()) {
            ids.addAll(ExclusiveModeUnit.getLoadedSkuGuids());
        } else if (VideoConsultationUtility.isEnabled()) {
            ids.addAll(VideoConsultationUtility.getInstance().getSkuIds());
        }
        return ids;
    }

    public static boolean shouldShowNonDeleted() {
        ConsultationModeUnit.log("SkuUnit",
                "check is need to show NonDeletedSku ExclusiveModeUnit enable " + ExclusiveModeUnit.isActive()
                + " VideoConsultationUtility enable " + VideoConsultationUtility.isEnabled());
        // False in exclusive mode or a video consultation, true otherwise; it fills the filter's
        // include-non-deleted flag.
        return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isEnabled();
    }

    public static boolean isSkuWhiteListEnabled() {
        // True in consultation mode when either a quick-launch style id is set or the consultation
        // unit is enabled.
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()
                && (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getStyleId()) || ConsultationModeUnit.isEnabled());
    }

    /**
     * Overridden: FaceContourUnit and EyeShadowUnit require at least one listed SKU, and
     * HairDyeUnit reads a stored preference.
     */
    boolean isDefaultEnabled() {
        return true;
    }

    /**
     * Empty hooks reached through onPanelShown, onColorTabShown, onStyleTabShown and pause; no
     * unit here overrides them.
     */
    protected void onShow() {}

    protected void onHide() {}

    //-- Names other panels use for the selection --//

    /** The selected palette; {@link #getPaletteHolder()}. */
    public final ColorSku getSelectedPalette() {
        return getPaletteHolder();
    }

    public final ColorSku getColorSku() {
        return getPaletteHolder();
    }

    public final ColorSku getSelectedColorSku() {
        return getPaletteHolder();
    }

    /** The selected product (its palette); {@link #getPaletteHolder()}. */
    public final ColorSku getCurrentProduct() {
        return getPaletteHolder();
    }

    /** The selected pattern; {@link #getPatternHolder()}. */
    public final PatternData getSelectedPattern() {
        return getPatternHolder();
    }

    public final void setSelectedPalette(ColorSku palette) {
        setPaletteHolder(palette);
    }

    public final void setColor(ColorSku palette) {
        setPaletteHolder(palette);
    }

    public final void selectPattern(PatternData pattern) {
        setPatternHolder(pattern);
    }

    public final void setPattern(PatternData pattern) {
        setPatternHolder(pattern);
    }

    public final void setColorSku(ColorSku palette) {
        setPaletteHolder(palette);
    }

    /** The selected colour (palette); {@link #getPaletteHolder()}. */
    public final ColorSku getSelectedColor() {
        return getPaletteHolder();
    }

    /** The controller itself, for callers that hold it through a wrapper. */
    public final SkuController getController() {
        return this;
    }

    public final void setSelectedPattern(PatternData pattern) {
        setPatternHolder(pattern);
    }

    /** The selected SKU; {@link #getSelectedSku()}. */
    public final SkuMetadata getCurrentSku() {
        return getSelectedSku();
    }

    public final SkuMetadata getSku() {
        return getSelectedSku();
    }

    public final SkuMetadata getSkuItem() {
        return getSelectedSku();
    }

    public final SkuMetadata getSkuInfo() {
        return getSelectedSku();
    }

    public final void setSku(SkuMetadata sku) {
        selectSku(sku);
    }

    /** Selects the palette (NONE clears it); {@link #setPaletteHolder(ColorSku)}. */
    public final void setSku(ColorSku palette) {
        setPaletteHolder(palette);
    }

    /** The selected SKU, as the pattern and palette holders are made with it. */
    public final SkuMetadata getSkuId() {
        return getSelectedSku();
    }

    /** The GUID of the selected SKU. */
    public final String getGuid() {
        return getSelectedSku().getGuid();
    }

    /** The palettes of the SKU with the GUID, as the panel lists them (one column). */
    public final List<ColorSku> getPatternData(String skuGuid) {
        // Looks the SKU up by GUID (white-list aware) and asks getPalettesForSku for its
        // one-column palettes, which only EyeShadowUnit implements.
        return getPalettesForSku(SkuManager2.getDefaultSkuUnit().getSku(skuGuid, isInWhiteList(skuGuid)), 1);
    }

    /** The brand of the selected SKU: its brand name, order and texts. */
    public final SkuInfo3 getBrandInfo() {
        final SkuMetadata sku = getSelectedSku();
        // A new SkuInfo3 built from the selected SKU's brand name, order, description and
        // alternate name on every call.
        return new SkuInfo3(sku.getBrandName(), sku.getOrder(), sku.getDescription(), sku.getAltName());
    }

    public final SkuInfo3 getBrand() {
        return getBrandInfo();
    }

    /** Whether the SKUs' names are shown in the default language. */
    public final boolean usesDefaultLanguage() {
        return defaultLanguage;
    }

    /** Whether the built-in (Perfect) style is selected; {@link #isBuiltin()}. */
    public final boolean isPerfectStyle() {
        return isBuiltin();
    }

    /** Whether a brand SKU is selected; {@link #isSkuMode()}. */
    public final boolean isSkuSelected() {
        return isSkuMode();
    }

    /** Whether the feature has brand SKUs to offer. */
    public final boolean isSkuAvailable() {
        return !hasNoSkus();
    }

    /** Clears the pattern and palette selection; {@link #resetSelection()}. */
    public final void clearSelection() {
        resetSelection();
    }

    public final void reset() {
        resetSelection();
    }

    /** Whether the selected palette holds more than one colour. */
    public final boolean isMultiColorSku() {
        final ColorSku palette = getPaletteHolder();
        return palette != ColorSku.NONE && palette.getData().getColorCount() > 1;
    }

    /** Whether the panel lists palettes first (rather than patterns first). */
    public final boolean isPaletteMode() {
        return !SkuTemplateUtils.isPatternFirst(beautyMode);
    }

    /** The SKU feature type of the controller's feature. */
    public final SkuBeautyMode.FeatureType getFeatureType() {
        return beautyMode.getFeatureType();
    }

    /** Hands the panel its two seek bars; {@link #attachSeekBars}. */
    public final void bindSeekBars(SeekBarUnit first, SeekBarUnit second) {
        attachSeekBars(first, second);
    }

    /** The palettes of the panel; {@link #getPalettes()}. */
    public final List<ColorSku> getColorSkus() {
        return getPalettes();
    }

    public final List<ColorSku> getColorSkus(int columns) {
        return getPalettes(columns);
    }

    /** The palettes of the colour count in the lipstick style; {@link #getPalettesWithStyle}. */
    public final List<ColorSku> getColorSkus(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
        return getPalettesWithStyle(colorCount, style);
    }

    //-- Abstract Methods --//

    public abstract List<ColorSku> getPalettes(int columns);

    /**
     * Only LipstickUnit implements this; every other unit inherits GeneralUnit's
     * UnsupportedOperationException.
     */
    public abstract List<ColorSku> getPalettesWithStyle(int columns, YMKPrimitiveData.LipstickStyle.Style style);

    /**
     * Only EyeShadowUnit implements this. Every other unit throws UnsupportedOperationException,
     * and so do getPatternData, getSkusByColorCount and getPaletteItems(SkuMetadata), which call
     * it.
     */
    public abstract List<ColorSku> getPalettesForSku(SkuMetadata sku, int columns);

    public abstract ColorQuery buildColorQuery(ColorQuery query);

    /**
     * GeneralUnit reads the holder under the read lock; every unit inherits that.
     */
    public abstract PatternData getPatternHolder();

    /**
     * Chooses a pattern to go with the selection's palette; with withSet true the result also
     * becomes the holder.
     */
    public abstract PatternData getPatternFor(SkuController.SkuSelection selection, boolean withSet);

    public abstract PatternData getPattern(boolean withSet);

    /**
     * The selected pattern; same as {@link #getPatternHolder()}.
     */
    public final PatternData getPattern() {
        return getPatternHolder();
    }

    public abstract ColorSku getPaletteHolder();

    /**
     * Chooses a palette to go with the selection's pattern; with withSet true the result also
     * becomes the holder.
     */
    public abstract ColorSku getPaletteFor(SkuController.SkuSelection selection, boolean withSet);

    public abstract ColorSku getPalette(boolean withSet);

    /**
     * The selected palette; same as {@link #getPaletteHolder()}.
     */
    public final ColorSku getPalette() {
        return getPaletteHolder();
    }

    public abstract List<PatternData> getPatterns();

    public abstract List<ColorSku> getPalettes();

    /**
     * Only EyeShadowUnit implements this; elsewhere it throws UnsupportedOperationException.
     */
    public abstract List<ColorSku> getUserPalettes();

    /**
     * Only LipstickUnit implements this; elsewhere it throws UnsupportedOperationException.
     */
    public abstract int getPaletteCount();

    // Names the panels call on a controller. Each one forwards to the member above that does the work.
    private boolean modified;

    /**
     * A plain field with no lock and no thread check. Every setter below writes this one flag, so
     * pattern, palette and selection changes can't be told apart.
     */
    public final void setModified(boolean modified) { this.modified = modified; }
    public final void setChanged(boolean changed) { setModified(changed); }
    public final void setPatternChanged(boolean changed) { setModified(changed); }
    public final void setPaletteModified(boolean changed) { setModified(changed); }
    public final void setPaletteChanged(boolean changed) { setModified(changed); }
    public final void setSelectionChanged(boolean changed) { setModified(changed); }
    public final void setUserSelected(boolean selected) { setModified(selected); }
    /** The user's pick is to be applied: the selection counts as changed. */
    public final void setAutoApply(boolean apply) { setModified(apply); }
    public final boolean isModified() { return modified; }

    /**
     * isReady and isActive mean a SKU other than NO_SKU is selected. isLoaded means the
     * constructor kept at least one SKU.
     */
    public final boolean isReady() { return hasSku(); }
    public final boolean isLoaded() { return !skus.isEmpty(); }
    public final boolean isActive() { return hasSku(); }
    /**
     * False when the panel has no root view yet; INVISIBLE and GONE both count as not showing.
     */
    public final boolean isShowing() { return skuPanel.getRootView() != null && skuPanel.getRootView().getVisibility() == android.view.View.VISIBLE; }
    public final boolean isRecommendEnabled() { return hasBannerSkus(); }
    public final boolean isDefaultSeries() { return isBuiltin(); }
    public final boolean isPerfect() { return isBuiltin(); }
    public final boolean isLocalSku() { return isBuiltin(); }
    public final boolean isLocked() { return !isEditable(); }
    public final boolean isEditLocked() { return !isEditable(); }

    public final void show() { showSkuPanel(); }
    public final void hide() { hideSkuPanel(); }
    public final void collapse() { hideSkuPanel(); }
    public final void goBack() { hideSkuPanel(); }
    public final void navigateBack() { hideSkuPanel(); }
    public final void showColorPanel() { showSkuPanel(); }
    public final void showPatternPanel() { showSkuPanel(); }
    public final void showRecommendPanel() { showSkuPanel(); }
    public final void showSkuSeriesPanel() { skuPanel.showSeriesContainer(true); }
    public final void setSkuVisible(boolean visible) { if (visible) showSkuPanel(); else hideSkuPanel(); }

    /**
     * Calls update.onSuccess synchronously after the redraw, not onStart or onFinish; the update
     * must not be null.
     */
    public final void refresh(boolean showPanel, SkuUpdate update) {
        refreshSkuPanel();
        if (showPanel) showSkuPanel();
        update.onSuccess();
    }

    public final void updateSelection() { notifyPanelChanged(); }
    public final void updateSelection(boolean refresh) { notifyPanelChanged(); }
    public final void refreshSelection() { notifyPanelChanged(); }
    public final void syncSelection() { notifyPanelChanged(); }
    public final void restoreSelection() { notifyPanelChanged(); }
    public final void updateSelectedState() { notifyPanelChanged(); }
    public final void notifySelectionChanged() { notifyPanelChanged(); }
    public final void notifyChanged() { notifyPanelChanged(); }
    public final void notifySeriesChanged() { refreshPanel(); }
    public final void notifyCategoryChanged() { notifyPanelChanged(); }

    public final List<PatternData> getDefaultPatterns() { return getPatterns(); }
    public final List<ColorSku> getDefaultColors() { return getPalettes(); }
    public final List<ColorSku> getColors() { return getPalettes(); }
    public final List<ColorSku> getFavoritePalettes() { return getUserPalettes(); }
    public final List<ColorSku> queryPalettes(int columns) { return getPalettes(columns); }
    public final List<ItemSubType> getItemSubTypes() { return getSubTypes(); }
    public final BeautyMode getBeautyMode() { return beautyMode; }
    public final SkuPanel getPanel() { return getSkuPanel(); }

    public final ColorSku getSelectedItem() { return getSelectedPalette(); }
    public final ColorSku getCurrentItem() { return getSelectedPalette(); }
    /** The palettes of the selected SKU, as the panels load them into their palette list. */
    public final List<ColorSku> getDefaultIndex() { return getPalettes(); }

    public final SkuMetadata getSkuType() { return getSelectedSku(); }
    public final SkuMetadata getSkuSource() { return getSelectedSku(); }
    public final SkuMetadata getSkuMetadata() { return getSelectedSku(); }
    public final SkuMetadata getSkuGuid() { return getSelectedSku(); }
    public final SkuMetadata getCurrentSeries() { return getSelectedSku(); }

    public final ColorQuery applyActiveValues(ColorQuery query) { return buildColorQuery(query); }
    public final ColorQuery query(ColorQuery query) { return buildColorQuery(query); }
    public final ColorQuery queryColor(ColorQuery query) { return buildColorQuery(query); }

    public final Completable restoreState(SessionState state) { return applySessionState(state); }
    public final Completable restore(SessionState state) { return applySessionState(state); }
    public final Completable restoreFromState(SessionState state) { return applySessionState(state); }
    public final Completable reloadState(SessionState state) { return applySessionState(state); }
    public final Completable syncState(SessionState state) { return applySessionState(state); }
    public final Completable loadFor(SessionState state) { return applySessionState(state); }
    public final Completable onSessionStateChanged(SessionState state) { return applySessionState(state); }
    public final Completable restoreSession(SessionState state, ItemSubType type) { return applySessionState(state, type); }
    public final Single<Boolean> load(TemplateSetting setting) { return applyTemplate(setting); }

    public final void selectPalette(ColorSku palette) { setSelectedPalette(palette); }
    public final void setSelectedColorSku(ColorSku palette) { setSelectedPalette(palette); }
    public final void setSelectedItem(ColorSku palette) { setSelectedPalette(palette); }
    public final void applySkuItem(ColorSku palette) { setSelectedPalette(palette); }
    public final void selectColor(ColorSku palette) { setSelectedPalette(palette); }
    public final void selectColorSku(ColorSku palette) { setSelectedPalette(palette); }
    public final void select(ColorSku palette) { setSelectedPalette(palette); }
    public final void select(PatternData pattern) { selectPattern(pattern); }
    public final void setPatternData(PatternData pattern) { selectPattern(pattern); }
    public final PatternData findSelectedPattern(boolean withSet) { return getPattern(withSet); }
    public final PatternData findPattern(boolean withSet) { return getPattern(withSet); }

    public final void setSeekBars(SeekBarUnit first, SeekBarUnit second) { bindSeekBars(first, second); }
    public final void updateSeekBars(SeekBarUnit first, SeekBarUnit second) { bindSeekBars(first, second); }

    public final void clear() { clearSkuPanel(); }
    public final void clearSku() { clearSelection(); }
    public final void clearSelectedSku() { clearSelection(); }
    /**
     * Passing NONE clears only the palette; the SKU and pattern stay.
     */
    public final void clearPaletteSelection() { setSelectedPalette(ColorSku.NONE); }
    public final void clearColorSelection() { setSelectedPalette(ColorSku.NONE); }
    public final void clearSkuSetSelection() { resetSkuSets(); }
    public final void selectNone() { clearSelection(); }
    /**
     * Passes SkuUpdate.NONE, whose callbacks do nothing.
     */
    public final void selectDefault() { selectDefaultSku(false, SkuUpdate.NONE); }
    public final void applyDefaultSku() { selectDefaultSku(false, SkuUpdate.NONE); }

    /** Fills the series list of the panel once the controller is built. */
    public final SkuController init() {
        refreshPanel();
        return this;
    }

    public final List<SkuInfo3> getSkuList() { return getVendorInfos(); }
    public final boolean isMascara() { return containsSubType(ItemSubType.MASCARA); }
    /**
     * A set lookup: true only when the builder's supported modes include EYEBROW_3D.
     */
    public final boolean supportsThreeD() { return supportedModes.contains(SupportedMode.EYEBROW_3D); }
    /**
     * Asks the selected palette's canShop, which for the NONE palette refers to the built-in SKU.
     */
    public final boolean hasStore() { return getSelectedPalette().canShop(); }
    public final String getSelectedPaletteGuid() { return getSelectedPalette().getGuid(); }
    public final void onPanelShown() { onShow(); }
    public final void onColorTabShown() { onShow(); }
    public final void onStyleTabShown() { onShow(); }
    public final void pause() { onHide(); }

    /**
     * Selects the first pattern of getPatterns with that id; an unknown id changes nothing.
     * getPatterns builds a fresh list on each call.
     */
    public final void setPatternGuid(String patternGuid) {
        for (PatternData pattern : getPatterns()) {
            if (pattern.getId().equals(patternGuid)) {
                selectPattern(pattern);
                return;
            }
        }
    }

    public final List<ColorSku> getPalettesByColorCount(int colorCount) {
        return filterByColorCount(getPalettes(), colorCount);
    }

    public final List<ColorSku> getSkusByColorCount(SkuMetadata sku, int colorCount) {
        return filterByColorCount(getPalettesForSku(sku, 1), colorCount);
    }

    /**
     * Keeps palettes whose resolved colors (getColors, possibly the SKU's own hex list) number
     * exactly colorCount, in their original order.
     */
    private static List<ColorSku> filterByColorCount(List<ColorSku> palettes, int colorCount) {
        List<ColorSku> result = new ArrayList<>();
        for (ColorSku palette : palettes) {
            if (palette.getColors().size() == colorCount) {
                result.add(palette);
            }
        }
        return result;
    }

    public final void setOrientation(int orientation) { skuPanel.setSeriesOrientation(orientation); }
    public final void showSkuSetViews() { skuPanel.showSeriesContainer(true); }
    /** The patterns of the selected SKU, as the panels load them into their pattern list. */
    public final List<PatternData> getCount() { return getPatterns(); }

    /**
     * The color the controller's current palette gives for a beauty mode. A controller serves
     * one beauty mode, so the query resolves the stored palette values of this controller.
     */
    public final ColorQuery query(Query query) {
        // Builds from a fresh empty ColorQuery, whose color and both values are -1. So wherever no
        // preset or stored value is found, the result carries -1.
        return buildColorQuery(new ColorQuery.ColorQueryBuilder().build());
    }

    /**
     * Holds one beauty id, -1 when the builder never set it.
     */
    public static final class Query {
        final int beautyId;

        private Query(Builder builder) {
            beautyId = builder.beautyId;
        }

        public int getBeautyId() {
            return beautyId;
        }

        public static final class Builder {
            private int beautyId = -1;

            public Builder setBeautyId(int beautyId) {
                this.beautyId = beautyId;
                return this;
            }

            public Query build() {
                return new Query(this);
            }
        }
    }

    /** Puts back the pattern that belongs to the current selection and returns it. */
    public final PatternData resetPattern(boolean withSet) {
        // With withSet true, getPattern may already store the pattern, and selectPattern then sees
        // the same instance and does nothing.
        PatternData pattern = getPattern(withSet);
        selectPattern(pattern);
        return pattern;
    }

    // The user has not changed the values since the SKU was picked, so the defaults apply.
    public final boolean hasDefaultIntensity() { return !isModified(); }
    public final boolean shouldResetIntensity() { return !isModified(); }
    public final boolean usesDefaultValues() { return !isModified(); }
    public final boolean useMaskDefaults() { return !isModified(); }

    public final void setPatternSelected(boolean selected) { setModified(selected); }
    public final boolean isPaletteFixed() { return isPaletteMode(); }
    public final boolean isColorAdjustable() { return isEditable(); }
    public final void updateSliders() { refreshSkuPanel(); }
    public final void updateSkuInfo() { refreshPanel(); }

    public final PatternData getMainSku() { return getSelectedPattern(); }
    // The two items a selection holds: its palette and its pattern.
    public final ColorSku getFirstItem() { return getSelectedPalette(); }
    public final PatternData getSecondItem() { return getSelectedPattern(); }

    /** Position of the color with the same GUID in the list, -1 when it is not there. */
    public static int indexOfColor(List<ColorSku> colors, ColorSku color) {
        // Matches by GUID; the first equal entry wins, so duplicates after it are not reported.
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i).getGuid().equals(color.getGuid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears only the SKU white list; clearCache below also empties the palette and pattern lists.
     */
    public static void resetSkuCache() { clearWhiteList(); }
    public static void prioritizeSku(String skuGuid) { addSkuIdToWhiteList(skuGuid); }
    public static boolean isExcluded(String paletteGuid, boolean builtin) { return shouldSkipPalette(paletteGuid, builtin); }

    public static boolean isLuxurySeries(String skuGuid) {
        return isLuxury(SkuManager2.getInstance().getSku(skuGuid, isInWhiteList(skuGuid)));
    }

    public final ColorSku getColor() { return getSelectedPalette(); }
    public final ColorSku resolveColor(boolean withSet) { return getPalette(withSet); }
    public final ColorSku getDefaultColor() { return getPalette(false); }
    public final void a(ColorSku palette) { setSelectedPalette(palette); }
    public final void a(PatternData pattern) { selectPattern(pattern); }
    /** The selected pattern; {@link #getPatternHolder()}. */
    public final PatternData a() { return getPatternHolder(); }
    /** The selected palette; {@link #getPaletteHolder()}. */
    public final ColorSku b() { return getPaletteHolder(); }
    /** The patterns of the selected SKU; {@link #getPatterns()}. */
    public final List<PatternData> c() { return getPatterns(); }
    /** The palettes of the selected SKU; {@link #getPalettes()}. */
    public final List<ColorSku> d() { return getPalettes(); }
    /** Whether the built-in SKU is selected; {@link #isBuiltin()}. */
    public final boolean l() { return isBuiltin(); }
    /** The user picked (true) or the pick was reset (false); {@link #setModified}. */
    public final void a(boolean modified) { setModified(modified); }
    /** Nothing is picked any more; {@link #resetSelection()}. */
    public final void F() { resetSelection(); }
    /** After a reset the intensities are the defaults again and the seek bars show them. */
    public final void V() {
        setModified(false);
        refreshSkuPanel();
    }
    public final void updateSku(boolean showPanel, SkuUpdate update) { refresh(showPanel, update); }
    public final void setSeriesSelected(boolean showPanel, SkuUpdate update) { refresh(showPanel, update); }

    public final List<ColorSku> getItems() { return getPalettes(); }
    public final List<ColorSku> getSkuItems() { return getPalettes(); }
    /** The palette becomes the selected one (the skin toner panel selects its palette under this name). */
    public final void selectSku(ColorSku palette) { setSelectedPalette(palette); }
    /** The look's color becomes the selected palette. */
    public final void applyStatus(ColorSku palette) { setSelectedPalette(palette); }
    public final List<ColorSku> getColorItems() { return getPalettes(); }
    public final List<ColorSku> getPaletteItems() { return getPalettes(); }
    public final List<ColorSku> getColorList() { return getPalettes(); }
    public final List<ColorSku> getPaletteItems(SkuMetadata sku) { return getPalettesForSku(sku, 1); }
    public final List<PatternData> getPatternItems() { return getPatterns(); }
    public final List<PatternData> getPatternList() { return getPatterns(); }

    public final SkuPanel getSkuContext() { return skuPanel; }
    public final SkuPanel getConfig() { return skuPanel; }
    public final SkuPanel getHostActivity() { return skuPanel; }
    public final SkuPanel getOwner() { return skuPanel; }
    public final SkuPanel getItemType() { return skuPanel; }
    public final SkuPanel getSkuView() { return skuPanel; }
    /** The panel the controller serves (the panels pass it to a SkuUnit under this name). */
    public final SkuPanel isInWhiteList() { return skuPanel; }

    // Panels pass these as the "include deleted SKUs" / white-list argument of the SKU queries.
    public static boolean getSkuTypes(String skuGuid) { return isInWhiteList(skuGuid); }
    public static boolean findSkuType(String skuGuid) { return isInWhiteList(skuGuid); }
    public static boolean getImageKey(String skuGuid) { return isInWhiteList(skuGuid); }
    public static boolean getMetadataOption(String skuGuid) { return isInWhiteList(skuGuid); }
    public static List<String> getQueryOption() { return skuWhiteListIds(); }
    public static List<String> getSeriesListener() { return skuWhiteListIds(); }
    public static void addSkuGuid(String skuGuid) { addSkuIdToWhiteList(skuGuid); }
    public static void setCurrentSku(String skuGuid) { addSkuIdToWhiteList(skuGuid); }
    public static void setFocusSku(String skuGuid) { addSkuIdToWhiteList(skuGuid); }
    public static void markSkuUsed(String skuGuid) { addSkuIdToWhiteList(skuGuid); }

    /**
     * Empties the three static lists. The exclusive ids that skuWhiteListIds merges in come from
     * their own units and are not affected.
     */
    public static void clearCache() {
        clearWhiteList();
        clearPaletteWhiteList();
        clearPatternWhiteList();
    }

    // Products recommended by the consultation service: their images, names and the SKUs made ready.
    private static final Set<String> recommendedImages = Collections.synchronizedSet(new java.util.LinkedHashSet<>());
    /**
     * Concurrent containers. The image set keeps insertion order, while the two id sets below are
     * unordered hash sets.
     */
    private static final Map<String, List<String>> recommendedSkuNames = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Set<String> loadedSkus = Collections.synchronizedSet(new java.util.HashSet<>());
    private static final Set<String> preparedSkus = Collections.synchronizedSet(new java.util.HashSet<>());

    public static void clearRecommendedSkus() { loadedSkus.clear(); preparedSkus.clear(); }
    public static void clearRecommendedItems() { recommendedSkuNames.clear(); }
    public static void clearRecommendedImages() { recommendedImages.clear(); }
    public static boolean hasImage(String imageUrl) { return recommendedImages.contains(imageUrl); }
    public static void addImage(String imageUrl) { recommendedImages.add(imageUrl); }
    /**
     * Returns a copy in insertion order, so changes by the caller don't reach the set.
     */
    public static List<String> getRecommendedImages() { return new ArrayList<>(recommendedImages); }

    public static void addRecommendedSkuName(String skuType, String skuName) {
        // computeIfAbsent creates at most one list per type even when calls race.
        // CopyOnWriteArrayList lets names be added while others iterate. Duplicate names are kept.
        recommendedSkuNames.computeIfAbsent(skuType, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(skuName);
    }

    public static List<String> getRecommendedSkuNames(String skuType) {
        // Returns the live list, which later additions will show; an unknown type gets an
        // immutable empty list.
        List<String> names = recommendedSkuNames.get(skuType);
        return names != null ? names : Collections.emptyList();
    }

    public static boolean isLoaded(String skuId) { return loadedSkus.contains(skuId); }
    /**
     * True when either loadSku or prepareSku has recorded the id; isLoaded accepts only loadSku.
     */
    public static boolean isReady(String skuId) { return preparedSkus.contains(skuId) || loadedSkus.contains(skuId); }

    /** Makes the SKU usable by the panels: white-listed so it shows even when hidden from the store. */
    public static void loadSku(String skuId) {
        // Both loadSku and prepareSku white-list the id; they differ only in which set records it.
        addSkuIdToWhiteList(skuId);
        loadedSkus.add(skuId);
    }

    /** Whether the SKU panel shows a brand number: it does when more than one brand is offered. */
    public final boolean hasBrandNumber() {
        // Queries the vendors afresh on each call through getBrandNumber.
        return getBrandNumber() > 1;
    }

    /** The number of brands (vendors) the controller's SKUs come from. */
    public final int getBrandNumber() {
        return getVendorInfos().size();
    }

    /** Whether the deleted SKUs of skuId still count when names are looked up: white-listed SKUs stay usable. */
    public static boolean getSkuSet(String skuId) {
        return isInWhiteList(skuId);
    }

    /** The patterns the controller offers; same as {@link #getPatterns()}. */
    public final List<PatternData> getItemSet() {
        return getPatterns();
    }

    /** Takes the SKU panel off the screen; showSkuPanel brings it back. */
    public final void detachViewEngine() {
        hideSkuPanel();
    }

    /** Forgets the cached SKU data, so the next reads come fresh from the store. */
    public final void resetBuffer() {
        clearSelectionCache();
    }

    /** Restores the controller's selection from the session; same as {@link #applySessionState(SessionState)}. */
    public final Completable requestSession(SessionState state) {
        return applySessionState(state);
    }

    /** Clears the selection, then selects the default SKU. */
    public final void reset(boolean showPanel, SkuUpdate update) {
        resetSelection();
        selectDefaultSku(showPanel, update);
    }

    /** Commits the controller's current SKU, pattern and palette again, so listeners hear of them. */
    public final void applySelection() {
        applySelection(getSelection());
    }

    /** Logs that the user opened the category with the given event name. */
    public final void logCategoryClick(String eventName) {
        new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFeatureRoomOperationEvent.Builder(
                perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)
                .setTab(eventName).send();
    }

    /** The GUID of the first item (shade) of the SKU, "" when the SKU is unknown or has none. */
    public static String getSkuItemGuid(String skuGuid) {
        // Looks the SKU up with the white-list flag forced to true. A null GUID, an unknown SKU or
        // a SKU with no items gives "".
        final SkuMetadata sku = skuGuid == null ? null : SkuManager2.getInstance().getSku(skuGuid, true);
        return sku == null || sku.getItems().isEmpty() ? "" : sku.getItems().get(0).getGuid();
    }

    public static void prepareSku(String skuId) {
        addSkuIdToWhiteList(skuId);
        preparedSkus.add(skuId);
    }

    /**
     * Collects the options for one controller. The controller's constructor and build() read them,
     * so everything must be set before build(). Each constructor wraps the host panel in the
     * matching SkuPanel kind and registers the host as the count listener it implements.
     */
    public static class SkuBuilder {
        private SkuSeriesChangeCallback seriesChangeCallback;
        private SkuSeriesUpdateCallback seriesCallback;
        private SkuItemChangeCallback itemCallback;
        private boolean cacheSelection;
        private boolean showDefaultSku;
        private boolean hideNonDeleted;
        private boolean isEditing;
        private String defaultPatternId;
        private String defaultPaletteId;
        private SkuController.ShowCondition showCondition = SkuController.ShowCondition.ALWAYS;
        private List<ItemSubType> subTypes = Collections.emptyList();
        /**
         * Two slots, indexes 0 and 1; any other index in setSeekBar throws
         * ArrayIndexOutOfBoundsException.
         */
        private final SeekBarUnit[] seekBars = new SeekBarUnit[2];
        /**
         * These four start true, so the builder's disable and set methods mostly turn them off;
         * setupDefaults turns the first back on.
         */
        private boolean enableDefaultSku = true;
        private boolean forceSkuSelect = true;
        private boolean applyAfterSelect = true;
        private boolean useWhiteList = true;
        private Set<SupportedMode> supportedModes = SupportedMode.DEFAULT_MODES;
        private List<String> extraSkuIds = Collections.emptyList();
        private SkuSetUnit skuSetUnit = SkuSetUnit.DEFAULT;
        private boolean showSeriesPanel;
        private boolean defaultLanguage;
        private final SkuPanel panel;
        private SkuSeriesListener paletteCountListener;
        private ItemCountListener itemCountListener;
        private boolean showProductInfo = true;
        private boolean seriesSwitchEnabled = true;
        private SkuController.ShowCondition singleColorChecker;
        /**
         * The default range of 0 to Integer.MAX_VALUE keeps the whole list.
         */
        private int rangeFrom;
        private int rangeTo = Integer.MAX_VALUE;
        private boolean skipInitialLoad;

        public SkuBuilder(EditingSessionPanel panel) {
            this(panel, panel.getView());
        }

        public SkuBuilder(EditingSessionPanel panel, View container) {
            // An editing panel is told item counts; the camera and brand panels below get palette
            // counts instead.
            this.panel = new SkuPanel.Editing(panel, container);
            this.itemCountListener = panel;
        }

        public SkuBuilder(CameraBasePanel panel) {
            this.panel = new SkuPanel.LivePanel(panel);
            // The listener reports true while the camera gesture is active and not paused.
            this.panel.setTouchListener((v, e) -> SkuController.SkuBuilder.isCameraGestureConsumed(panel, v, e));
            this.paletteCountListener = panel;
        }

        public SkuBuilder(OneBrandBasePanel panel) {
            this.panel = new SkuPanel.OneBrandPanel(panel);
            this.paletteCountListener = panel;
        }

        public SkuBuilder(MultiBrandBasePanel owner) {
            this.panel = new SkuPanel.MultiBrandPanel(owner);
            this.paletteCountListener = owner;
        }

        private static boolean isCameraGestureConsumed(CameraBasePanel panel, View v, MotionEvent e) {
            return panel.cameraGesture.isActive() && !panel.cameraGesture.isPaused();
        }

        public SkuController.SkuBuilder setSeriesChangeCallback(SkuController.SkuSeriesChangeCallback seriesCallback) {
            this.seriesChangeCallback = seriesCallback;
            return this;
        }

        public SkuController.SkuBuilder setSeriesCallback(SkuController.SkuSeriesUpdateCallback seriesCallback) {
            this.seriesCallback = seriesCallback;
            return this;
        }

        public SkuController.SkuBuilder setItemCallback(SkuController.SkuItemChangeCallback itemCallback) {
            this.itemCallback = itemCallback;
            return this;
        }

        public SkuController.SkuBuilder setShowCondition(SkuController.ShowCondition showCondition) {
            // A null condition is ignored, keeping the previous one (ALWAYS by default).
            if (showCondition != null) {
                this.showCondition = showCondition;
            }
            return this;
        }

        public SkuController.SkuBuilder disableDefault() {
            this.enableDefaultSku = false;
            return this;
        }

        public SkuController.SkuBuilder disableForceSelect() {
            this.forceSkuSelect = false;
            return this;
        }

        public SkuController.SkuBuilder disableApplyAfterSelect() {
            this.applyAfterSelect = false;
            return this;
        }

        public SkuController.SkuBuilder setPanelFlag(boolean val) {
            // Applied to the panel at once, not at build().
            panel.setAltLayout(val);
            return this;
        }

        /**
         * Shows default sku
         */
        public SkuController.SkuBuilder enableShowDefault() {
            showDefaultSku = true;
            return this;
        }

        /**
         * Hides non-deleted sku
         */
        public SkuController.SkuBuilder setHideNonDeleted(boolean hide) {
            hideNonDeleted = hide;
            return this;
        }

        public SkuController.SkuBuilder setUseWhiteList(boolean val) {
            useWhiteList = val;
            return this;
        }

        public SkuController.SkuBuilder enableEditing() {
            isEditing = true;
            return this;
        }

        public SkuController.SkuBuilder setSubTypes(ItemSubType... subTypes) {
            // ImmutableList.copyOf copies the varargs and throws NullPointerException on a null
            // element; later changes to the caller's array don't reach the builder.
            this.subTypes = ImmutableList.copyOf(subTypes);
            return this;
        }

        /**
         * The controller also lists the SKU with this id (one its panel always uses), whether or
         * not the white list names it.
         */
        public SkuController.SkuBuilder setSkuId(String skuId) {
            // Copies first because the initial value is the immutable Collections.emptyList(),
            // which would throw on add. An id already present is not added twice.
            final List<String> ids = new ArrayList<>(extraSkuIds);
            if (!ids.contains(skuId)) {
                ids.add(skuId);
            }
            extraSkuIds = ids;
            return this;
        }

        public SkuController.SkuBuilder setSeekBar(int pos, SeekBarUnit seekBar) {
            // The array belongs to the builder and is handed to the panel whole in the
            // constructor; setting a slot after build() has no effect there.
            seekBars[pos] = seekBar;
            return this;
        }

        // Quick Launch Design
        public SkuController.SkuBuilder setDefaultPatternId(String id) {
            defaultPatternId = id;
            return this;
        }

        public SkuController.SkuBuilder setSupportedModes(Set<SupportedMode> supportedModes) {
            this.supportedModes = supportedModes;
            return this;
        }

        // Names the panels call on the builder; each forwards to the setter above.
        public SkuController.SkuBuilder setSupportedMode(SupportedMode mode) {
            // Collections.singleton yields an immutable one-element set, replacing any set given
            // before.
            return setSupportedModes(Collections.singleton(mode));
        }

        public SkuController.SkuBuilder setMode(SupportedMode mode) {
            return setSupportedMode(mode);
        }

        public SkuController.SkuBuilder setItemSubTypes(ItemSubType... subTypes) {
            return setSubTypes(subTypes);
        }

        public SkuController.SkuBuilder setSubItems(ItemSubType... subTypes) {
            return setSubTypes(subTypes);
        }

        public SkuController.SkuBuilder addSeekBar(int pos, SeekBarUnit seekBar) {
            return setSeekBar(pos, seekBar);
        }

        public SkuController.SkuBuilder setEnabledCondition(SkuController.ShowCondition condition) {
            return setShowCondition(condition);
        }

        public SkuController.SkuBuilder skipDefaultSelection() {
            return disableDefault();
        }

        public SkuController.SkuBuilder setDefaultGuid(String patternGuid) {
            return setDefaultPatternId(patternGuid);
        }

        public SkuController.SkuBuilder setSlider(int pos, SeekBarUnit seekBar) {
            return setSeekBar(pos, seekBar);
        }

        public SkuController.SkuBuilder withDefaults() {
            return enableShowDefault();
        }

        public SkuController.SkuBuilder useDefaults() {
            return enableShowDefault();
        }

        public SkuController.SkuBuilder enableDefaults() {
            return enableShowDefault();
        }

        public SkuController.SkuBuilder setOnSkuChangedListener(SkuController.SkuSeriesChangeCallback callback) {
            return setSeriesChangeCallback(callback);
        }

        public SkuController.SkuBuilder setOnSkuSelectedListener(SkuController.SkuSeriesChangeCallback callback) {
            return setSeriesChangeCallback(callback);
        }

        public SkuController.SkuBuilder setOnSkuAppliedListener(SkuController.SkuSeriesChangeCallback callback) {
            return setSeriesChangeCallback(callback);
        }

        public SkuController.SkuBuilder onChange(SkuController.SkuSeriesChangeCallback callback) {
            return setSeriesChangeCallback(callback);
        }

        public SkuController.SkuBuilder setUpdateListener(SkuController.SkuSeriesUpdateCallback callback) {
            return setSeriesCallback(callback);
        }

        /** Keeps the series panel shown, even when the feature has no SKUs. */
        public SkuController.SkuBuilder showSeriesPanel() {
            this.showSeriesPanel = true;
            return this;
        }

        /** The SKUs' names are shown in the default language (the app runs in it). */
        public SkuController.SkuBuilder enableDefaultLanguage() {
            this.defaultLanguage = true;
            return this;
        }

        /**
         * The panel's SKU is fixed: the default SKU is not selected over it (as for a deep-link
         * launch).
         */
        public SkuController.SkuBuilder lockSku() {
            return disableDefault();
        }

        public SkuController.SkuBuilder setSkuSetUnit(SkuSetUnit unit) {
            this.skuSetUnit = unit;
            return this;
        }

        /** The SKU modes the camera shows; {@link #setSupportedModes(Set)}. */
        public SkuController.SkuBuilder setConfiguration(Set<SupportedMode> supportedModes) {
            return setSupportedModes(supportedModes);
        }

        /**
         * A pick that names none of the panel's SKUs falls back on the default SKU (the default;
         * undoes {@link #disableDefault()}).
         */
        public SkuController.SkuBuilder setupDefaults() {
            this.enableDefaultSku = true;
            return this;
        }

        /**
         * A panel embedded in the store's live preview shows the one product it was opened for, so
         * its series can't be switched.
         */
        public SkuController.SkuBuilder setEmbeddedMode(boolean embedded) {
            // false leaves switching as it was; it doesn't undo an earlier disableSeriesSwitch.
            return embedded ? disableSeriesSwitch() : this;
        }

        /** Whether the panel shows the product info of the picked SKU (off in a consultation). */
        public SkuController.SkuBuilder setShowProductInfo(boolean show) {
            this.showProductInfo = show;
            return this;
        }

        public SkuController.SkuBuilder setSeriesChangeListener(SkuController.SkuSeriesChangeCallback callback) {
            return setSeriesChangeCallback(callback);
        }

        /** The options of the SKU selection, which this builder holds. */
        public SkuController.SkuBuilder options() {
            return this;
        }

        /** Hides the series list, so the user can't switch to another SKU. */
        public SkuController.SkuBuilder disableSeriesSwitch() {
            this.seriesSwitchEnabled = false;
            return this;
        }

        /** The user may switch between the SKU series (the default; undoes {@link #disableSeriesSwitch()}). */
        public SkuController.SkuBuilder enableSeries() {
            this.seriesSwitchEnabled = true;
            return this;
        }

        /** The SKUs are loaded when the controller is built (the default; undoes {@link #skipInitialLoad()}). */
        public SkuController.SkuBuilder load() {
            this.skipInitialLoad = false;
            return this;
        }

        /** Same as {@link #setSeriesChangeCallback}. */
        public SkuController.SkuBuilder setSeriesCallback(SkuController.SkuSeriesChangeCallback seriesCallback) {
            return setSeriesChangeCallback(seriesCallback);
        }

        /** The perfect (built-in) SKU of a consultation is kept; {@link #lockSku()}. */
        public SkuController.SkuBuilder usePerfectSku() {
            return lockSku();
        }

        /**
         * In a video consultation the adviser picks the SKU, so the series can't be switched and
         * no product info is shown.
         */
        public SkuController.SkuBuilder useVideoConsultation() {
            return disableSeriesSwitch().setShowProductInfo(false);
        }

        /** The SKU panel shows only while the host allows it; {@link #setShowCondition}. */
        public SkuController.SkuBuilder setSkuPanelHost(SkuController.ShowCondition host) {
            return setShowCondition(host);
        }

        /** Tells whether the panel lists single-color palettes (true) or two-color ones. */
        public SkuController.SkuBuilder setSingleColorChecker(SkuController.ShowCondition checker) {
            this.singleColorChecker = checker;
            return this;
        }

        /** Keeps only the SKUs from position from (inclusive) to to (exclusive) of the store's list. */
        public SkuController.SkuBuilder setRange(int from, int to) {
            // Clamped so that 0 <= rangeFrom <= rangeTo: setRange(-3, 2) stores 0 and 2, and
            // setRange(5, 1) stores 5 and 5, an empty range. The constructor clamps both ends
            // again to the list size.
            this.rangeFrom = Math.max(0, from);
            this.rangeTo = Math.max(this.rangeFrom, to);
            return this;
        }

        /** The controller starts with no SKUs listed (isLoaded() is false) instead of querying the store. */
        public SkuController.SkuBuilder skipInitialLoad() {
            this.skipInitialLoad = true;
            return this;
        }

        /** The SKU panel is shown only while the checker says yes; same as {@link #setShowCondition}. */
        public SkuController.SkuBuilder setSelectionChecker(SkuController.ShowCondition checker) {
            return setShowCondition(checker);
        }

        /** Uses the panel's normal layout, not the alternative one; same as setPanelFlag(false). */
        public SkuController.SkuBuilder useDefaultLayout() {
            return setPanelFlag(false);
        }

        /** The seek bars set on this builder edit the look; same as {@link #enableEditing}. */
        public SkuController.SkuBuilder enableSeekBars() {
            return enableEditing();
        }

        /** The panel edits the colours of its items; same as {@link #enableEditing}. */
        public SkuController.SkuBuilder withColors() {
            return enableEditing();
        }

        public SkuController build() {
            // The controller's constructor runs inside createController and may already show the
            // series container. build then wires the callbacks and copies showProductInfo and
            // singleColorChecker. It binds the controller to the panel and, last, hides the series
            // container when switching is disabled, which overrides showSeriesPanel. No callback
            // is set yet during construction.
            SkuController unit = this.createController(this.panel.getBeautyMode());
            unit.setSeriesChangeCallback(this.seriesChangeCallback);
            unit.setSeriesCallback(this.seriesCallback);
            unit.setItemCallback(this.itemCallback);
            unit.setPaletteCountListener(this.paletteCountListener);
            unit.setItemCountListener(this.itemCountListener);
            unit.showProductInfo = this.showProductInfo;
            unit.singleColorChecker = this.singleColorChecker;
            this.panel.setController(unit);
            if (!this.seriesSwitchEnabled) {
                this.panel.showSeriesContainer(false);
            }
            return unit;
        }

        private SkuController createController(BeautyMode mode) {
            // Checked before the switch, so any accessory mode gets AccessoryUnit whatever case it
            // would otherwise match.
            if (mode.isAccessory()) {
                return new SkuController.AccessoryUnit(this);
            }
            switch (mode) {
                case SKIN_TONER:
                    return new SkuController.SkinTonerUnit(this);
                case BLUSH:
                    return new SkuController.BlushUnit(this);
                case LIP_STICK:
                    return new SkuController.LipstickUnit(this);
                case EYE_LASHES:
                    return new SkuController.EyelashUnit(this);
                case EYE_SHADOW:
                    return new SkuController.EyeShadowUnit(this);
                case EYE_CONTACT:
                    return new SkuController.EyeContactUnit(this);
                case FACE_CONTOUR:
                    return new SkuController.FaceContourUnit(this);
                case EYE_BROW:
                    return new SkuController.EyeBrowUnit(this);
                case HAIR_DYE:
                    return new SkuController.HairDyeUnit(this);
                case WIG:
                    return new SkuController.WigUnit(this);
                // Every mode without its own case gets the plain GeneralUnit behavior.
                default:
                    return new SkuController.GeneralUnit(this);
            }
        }
    }

    private static class BlushUnit extends GeneralUnit {
        BlushUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        public List<PatternData> getPatterns() {
            // Builds the blush pattern ids from the palette's SKU source, narrowed further in
            // consultation mode. When that comes up empty, it falls back on the built-in lists. It
            // then adds the current pattern and applies the pattern white list.
            final SkuController.SkuSelection selection = this.getSelection();
            final List<PatternData> patterns = new ArrayList<>();
            // For a brand SKU, this starts with the pattern ids PanelDataCenter lists for the
            // current palette from the SKU source, keeping those that containsItem reports false
            // for.
            List<String> patternIds = new ArrayList<>();

            // Non-user sku
            if (!SkuManager2.isPerfectSku(selection.sku) &&
                    !SkuManager2.isNoSku(selection.sku)) {
                // Disable hidden patterns
                patternIds.addAll(Collections2.filter(PanelDataCenter.getPatternIdsForPalette(
                        selection.palette.getId(),
                        YMKPrimitiveData.SourceType.SKU), patternId ->
                        !SkuManager2.getInstance()
                                .containsItem(selection.sku.getGuid(), patternId)));
            }

            // In consultation mode, when saved pattern ids exist for the SKU's type, only ids in
            // that saved list survive.
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() &&
                    !CollectionUtils.isEmpty(SkuManager2.getDefaultSkuUnit().getSavedPatternIds(selection.sku.getType()))) {
                patternIds = Lists.newArrayList(Collections2.filter(patternIds, s -> isSkuInList(selection, s)));
            }

            // Built-in pattern
            if (patternIds.isEmpty()) {
                // Reached for the built-in SKU and whenever the brand list came out empty. It
                // lists default patterns, then downloaded ones in reverse order, then collection
                // and premium ones after a purchase.
                patternIds.addAll(PanelDataCenter.getPatternIds(this.beautyMode, YMKPrimitiveData.SourceType.DEFAULT));

                final List<String> downloadIds = PanelDataCenter.getPatternIds(this.beautyMode, YMKPrimitiveData.SourceType.DOWNLOAD);
                Collections.reverse(downloadIds);
                patternIds.addAll(downloadIds);

                if (IAPInfo.getInstance().isPurchased()) {
                    final List<String> cBloggerPaletteIds = PanelDataCenter.getPatternIds(this.beautyMode, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION);
                    final List<String> cIAPTestPaletteIds = PanelDataCenter.getPatternIds(this.beautyMode, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);
                    patternIds.addAll(cBloggerPaletteIds);
                    patternIds.addAll(cIAPTestPaletteIds);
                }
            }

            // Include the current pattern to display the selection of the sku
            this.addPatternIds(patternIds, selection.pattern);
            // Each surviving id becomes a pattern paired with the current palette, after the
            // pattern white list is applied.
            for (String id : patternIds) {
                if (SkuController.shouldSkipPattern(id, this.isBuiltin())) {
                    continue;
                }
                patterns.add(new PatternData(
                        selection.palette,
                        selection.sku,
                        id,
                        this.beautyMode));
            }

            SkuController.logEmptyItems(patterns);
            return patterns;
        }

        /**
         * Re-reads the saved ids for each candidate id.
         */
        private static boolean isSkuInList(SkuController.SkuSelection s, String each) {
            return SkuManager2.getDefaultSkuUnit().getSavedPatternIds(s.sku.getType())
                    .contains(each);
        }
    }

    private static class SkinTonerUnit extends GeneralUnit {
        SkinTonerUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        protected ColorSku getDefaultPalette(SkuController.SkuSelection selection) {
            // Only an editing panel gets the face-based recommendation; the camera panels use the
            // shared default.
            return getSkuPanel() instanceof SkuPanel.Editing ? this.getRecommendedPalette() : super.getDefaultPalette(selection);
        }

        private ColorSku getRecommendedPalette() {
            // Each one-column palette contributes its first color, in list order.
            // recommendFoundation returns an index into that list, or -1, which gives NONE.
            final List<ColorSku> palettes = this.getPaletteList(1);

            // Get all foundation palette colors
            List<YMKPrimitiveData.MakeupColor> paletteColors = new ArrayList<>();
            for (int index = 0; index < palettes.size(); index++) {
                paletteColors.add(palettes.get(index).getColors().get(0));
            }

            final int recommendIndex = VenusHelper.getInstance().recommendFoundation(paletteColors);
            Log.d("SkuUnit#Foundation", "getDefaultFoundationPalette, recommendIndex: " + recommendIndex);
            return (recommendIndex != -1) ? palettes.get(recommendIndex) : ColorSku.NONE;
        }

        @Override
        public List<SkuController.PatternData> getPatterns() {
            // Foundation lists no patterns.
            return Collections.emptyList();
        }
    }

    private static class EyeBrowUnit extends GeneralUnit {
        EyeBrowUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        protected ColorSku getDefaultPalette(SkuController.SkuSelection selection) {
            // Only the built-in SKU in an editing panel uses the face-based pick; brand SKUs and
            // camera panels use the shared default.
            if (this.isBuiltin() &&
                    this.getSkuPanel() instanceof SkuPanel.Editing) {
                return this.getRecommendedPalette();
            }
            return super.getDefaultPalette(selection);
        }

        private ColorSku getRecommendedPalette() {
            // Candidates are the mode's one-color palettes, all tied to the selected SKU.
            final List<String> pids = PanelDataCenter.getPaletteIds(this.beautyMode, 1);
            final List<ColorSku> palettes = new ArrayList<>();
            for (String pid : pids) {
                palettes.add(new ColorSku(PatternData.NONE, this.getSelectedSku(), pid));
            }
            // Needs the current image's state and its selected face. A missing state or layer list
            // fails the null checks, and the layer at selectedIndex is cast to FaceInfo to read
            // its landmarks.
            final long imageId = StatusManager.getCurrent().getImageId();
            final ImageStateInfo state = StatusManager.getCurrent().getStatusInfo(imageId);
            StringNormalizer.checkNotNull(state, "current image state is null, imageID = " + imageId);
            StringNormalizer.checkNotNull(state.getLayers(), "faceInfo is null, face index = " + state.selectedIndex);
            final IntVector landmarks = ((FaceInfo) state.getLayers().get(state.selectedIndex)).getFaceModel().getLandmarks();
            // Landmark values 0, 1 and 2 are read below, so at least three are needed; otherwise
            // NONE is returned.
            if (landmarks.size() > 2L) {
                int recommendIndex = 0;
                // Only a palette closer than this starting bound can replace index 0. If none is,
                // the first palette is still returned when the list is non-empty.
                float distance = 442.0F;
                for (int index = 0; index < palettes.size(); index++) {
                    if (palettes.get(index).getData() == YMKPrimitiveData.Palette.NULL) {
                        Log.report("SkuUnit#EyeBrow",
                                new IllegalArgumentException("palette is the NULL object"));
                    }
                    final YMKPrimitiveData.MakeupColor color = palettes.get(index).getColors().get(0);
                    final int red = color.getRed();
                    final int green = color.getGreen();
                    final int blue = color.getBlue();
                    final int point2 = landmarks.get(2);
                    final int point1 = landmarks.get(1);
                    final int point0 = landmarks.get(0);
                    final int diffFirst = green - red - (point1 - point2);
                    final int diffSecond = green - point1;
                    final int diffThird = green - blue - (point1 - point0);
                    // Example: color (100, 80, 60) with landmark values 70, 90, 110 gives a first
                    // difference of (80-100)-(90-110) = 0. The second is 80-90 = -10 and the third
                    // (80-60)-(90-70) = 0. The distance is sqrt(0.1*100), about 3.16; the smallest
                    // distance wins.
                    final float dis = (float) Math.sqrt((float) (diffFirst * diffFirst + diffThird * diffThird + diffSecond * diffSecond * 0.1));
                    if (distance > dis) {
                        recommendIndex = index;
                        distance = dis;
                    }
                }
                if (!palettes.isEmpty()) {
                    return palettes.get(recommendIndex);
                }
            }
            return ColorSku.NONE;
        }
    }

    private static class EyelashUnit extends GeneralUnit {
        EyelashUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        protected void notifySkuSelected(SkuMetadata sku) {
            // The base notification runs first, then eyelash-specific panel updates.
            super.notifySkuSelected(sku);

            // In eyelash mode the chosen SKU's entry, brand views and list are redrawn. Otherwise
            // a brand SKU sets the panel to mode 0 and the built-in SKU changes nothing.
            if (this.isEyelashMode()) {
                this.getSkuPanel().refreshSeriesItem(sku);
                this.getSkuPanel().updateBrandViews();
                this.notifyPanelChanged();
            } else if (!SkuManager2.isPerfectSku(sku)) {
                this.getSkuPanel().setMode(0);
            }
        }

        private boolean isEyelashMode() {
            // True only for the EYELASHES sub type in a one-column panel; the room and thumb
            // overrides below depend on it too.
            return this.containsSubType(ItemSubType.EYELASHES) &&
                    this.getSkuPanel().getColumnCount() == 1;
        }

        @Override
        protected String getSkuRoomPath() {
            // In eyelash mode the SKU's image and preview paths stand in for the room and thumb
            // paths.
            return this.isEyelashMode() ?
                    this.getSkuImagePath() :
                    super.getSkuRoomPath();
        }

        @Override
        protected String getSkuThumb() {
            return this.isEyelashMode() ?
                    this.getSkuPreviewPath() :
                    super.getSkuThumb();
        }
    }

    private static class FaceContourUnit extends NamedPatternUnit {
        private SkuController.SkuSelection selection;

        FaceContourUnit(SkuController.SkuBuilder builder) {
            super(builder);
            // Reads the skus the base constructor just loaded. No SKUs gives the MORE layout, an
            // editing panel CUSTOM, any other panel NORMAL.
            if (this.hasNoSkus()) {
                brandUi = SkuPanel.BrandUI.MORE;
            } else if (getSkuPanel() instanceof SkuPanel.Editing) {
                brandUi = SkuPanel.BrandUI.CUSTOM;
            } else {
                brandUi = SkuPanel.BrandUI.NORMAL;
            }
        }

        @Override
        public List<ColorSku> getPalettes() {
            // Contour palettes are listed as two-color palettes by default.
            return this.getPalettes(2);
        }

        /**
         * Builds a flat list of face colors and a parallel list of the palettes they came from. It
         * asks VenusHelper for a pick with one or two layers per palette and maps the pick's first
         * index back to the full list. tmpPalettes can be shorter than palettes, hence the
         * indexOf. localSeries gives the layers: highlight then contour, or the single one the sub
         * type asks for.
         */
        private static int indexOfContour(List<ColorSku> palettes, boolean isHighlight) {
            if (palettes.isEmpty()) {
                return -1;
            }

            final boolean hasHighlightLayer = hasBothLayers(palettes);
            final List<YMKPrimitiveData.MakeupColor> faceColors = new ArrayList<>();
            final List<ColorSku> tmpPalettes = new ArrayList<>();
            final List<Integer> localSeries = new ArrayList<>();
            if (hasHighlightLayer) {
                localSeries.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
                localSeries.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
            } else {
                if (isHighlight) {
                    localSeries.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
                } else {
                    localSeries.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
                }
            }
            collectContourColors(palettes, faceColors, tmpPalettes, hasHighlightLayer);

            final List<Integer> indices = VenusHelper.getInstance().recommendContour(
                    tmpPalettes.size(),
                    hasHighlightLayer ? 2 : 1,
                    faceColors,
                    localSeries
            );
            return palettes.indexOf(tmpPalettes.get(indices.get(0)));
        }

        /**
         * Throws IllegalArgumentException for a palette with no colors. In two-layer mode, a
         * palette with a two-index sub pattern gives the colors at those indexes, skipping indexes
         * past its list. Any other palette gives its first two colors. Palettes with fewer than
         * two colors and no such sub pattern are left out. In one-layer mode each palette gives
         * its first color.
         */
        private static void collectContourColors(List<ColorSku> palettes, List<YMKPrimitiveData.MakeupColor> faceColors, List<ColorSku> out, boolean hasHighlightLayer) {
            for (ColorSku palette : palettes) {
                final List<YMKPrimitiveData.MakeupColor> skuColors = palette.getColors();
                if (skuColors.isEmpty()) {
                    throw new IllegalArgumentException("sku palette makeup color is empty");
                }
                if (hasHighlightLayer) {
                    if (!TextUtils.isEmpty(palette.getSubPatternId()) && palette.getSubPatternIndices().size() == 2) {
                        for (int index : palette.getSubPatternIndices()) {
                            if (skuColors.size() > index) {
                                faceColors.add(skuColors.get(index));
                            }
                        }
                        out.add(palette);
                    } else if (skuColors.size() >= 2) {
                        faceColors.add(skuColors.get(0));
                        faceColors.add(skuColors.get(1));
                        out.add(palette);
                    }
                } else {
                    faceColors.add(skuColors.get(0));
                    out.add(palette);
                }
            }
        }

        @Override
        protected ColorSku getDefaultPalette(SkuController.SkuSelection selection) {
            logState("SkuUnit#FaceContourPattern", "[getDefaultPalette]", "");
            // Kept so getPalettes can fall back on this SKU while no SKU is selected (NO_SKU).
            this.selection = selection;

            final List<ColorSku> palettes = this.getPalettesOf(selection.sku, this.isBuiltin(), 2);
            // The built-in SKU takes the first palette listed, or NONE when there is none.
            if (this.isBuiltin()) {
                return (!CollectionUtils.isEmpty(palettes)) ? palettes.get(0) : ColorSku.NONE;
            }

            int selectedIndex = 0;
            // Only an editing panel uses the face-based pick; otherwise index 0. A -1 or
            // out-of-range index gives NONE.
            if (this.getSkuPanel() instanceof SkuPanel.Editing) {
                selectedIndex = indexOfContour(palettes, this.getSubTypes().contains(ItemSubType.HIGHLIGHT));
            }

            return (!CollectionUtils.isEmpty(palettes) && selectedIndex < palettes.size() && selectedIndex > -1)
                    ? palettes.get(selectedIndex)
                    : ColorSku.NONE;
        }

        @Override
        public List<PatternData> getPatterns() {
            // Like GeneralUnit.getPatterns, but the query passes the contour positions and takes
            // all ids of the result whatever the editing mode. The current pattern is not added,
            // because addPatternIds is a no-op here.
            final SkuController.SkuSelection selection = this.getSelection();
            final ColorSku palette = this.hasPaletteSelection()
                    ? selection.palette
                    : ColorSku.NONE;
            final PatternData pattern = selection.pattern;
            logState("SkuUnit#FaceContourPattern", "[getPatterns]", "fetchByPalette=" + this.hasPaletteSelection() +
                    ", palette={" + palette + "}, owner={" + this.getSkuPanel() + "}");
            final PatternQuery result = PatternQuery.query(getSkuPanel().getBeautyMode(), palette, selection.sku, getContourPositions());

            final List<String> patternIds = this.getPatternIds(result);

            this.addPatternIds(patternIds, pattern);
            logState("SkuUnit#FaceContourPattern", "[getPatterns]", "fromPalette=" + result.isFromPalette() + ", ids={" + patternIds + "}");

            final List<PatternData> patterns = new ArrayList<>();
            for (int i = 0; i < patternIds.size(); i++) {
                final String patternId = patternIds.get(i);
                if (SkuController.shouldSkipPattern(patternId, this.isBuiltin())) {
                    continue;
                }
                patterns.add(new PatternData((result.isFromPalette()) ? selection.palette : ColorSku.NONE,
                        selection.sku,
                        patternId, this.beautyMode));
            }

            return patterns;
        }

        @Override
        public List<ColorSku> getPalettes(final int columns) {
            // Falls back on the SKU saved by getDefaultPalette while the selection is NO_SKU.
            final SkuMetadata sku = (this.getSelectedSku() == SkuManager2.NO_SKU) ?
                    this.selection.sku :
                    this.getSelectedSku();
            return this.getPalettesOf(sku, this.isBuiltin(), columns);
        }

        private List<ColorSku> getPalettesOf(SkuMetadata sku, boolean builtin, final int columns) {
            logState("SkuUnit#FaceContourPattern", "[getPalettes]", "isBuiltin=" + builtin + ", mSubTypes={" + subTypes + "}, colorCount=" + columns);
            final List<String> paletteIds;
            // Each palette id becomes one entry per sub pattern id for the contour positions; a
            // palette with none adds nothing. Outside consultation the sub pattern ids are sorted
            // by length, stably: ["0,1", "1", "0"] becomes ["1", "0", "0,1"].
            if (!builtin) {
                paletteIds = PanelDataCenter.getSkuPaletteIds(sku.getGuid(), new ItemSubType[0]);
            } else {
                // Local built-in palette
                paletteIds = PanelDataCenter.getPaletteIds(this.beautyMode, 1);
                paletteIds.addAll(PanelDataCenter.getPaletteIds(this.beautyMode, 2));
            }
            final List<ColorSku> palettes = new ArrayList<>();
            for (String paletteId : paletteIds) {
                if (SkuController.shouldSkipPalette(paletteId, builtin)) {
                    continue;
                }

                final List<String> patternIds = PanelDataCenter.getSubPatternIds(paletteId, this.getContourPositions()).get();
                if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                    // sort by id lengths
                    Collections.sort(patternIds, (p1, p2) -> compareByLength(p1, p2));
                }
                if (!CollectionUtils.isEmpty(patternIds)) {
                    for (String patternId : patternIds) {
                        palettes.add(new ColorSku(PatternData.NONE, sku, paletteId, patternId));
                    }
                }
            }

            return palettes;
        }

        private static int compareByLength(String srcId, String dstId) {
            return Integer.compare(srcId.length(), dstId.length());
        }

        @Override
        public PatternData getPattern(boolean withSet) {
            // A pattern is produced only when a palette is set. The current pattern is kept if
            // PanelDataCenter lists it for that palette and sub pattern; otherwise the first
            // listed id is used. An empty list falls back on getDefaultPattern.
            final SkuController.SkuSelection selection = this.getSelection();
            if (selection.palette == ColorSku.NONE) {
                return PatternData.NONE;
            }
            final List<String> ids = PanelDataCenter.queryPatternIds(
                    selection.palette.getId(),
                    selection.palette.getSubPatternId(),
                    getContourPositions(),
                    null).get();
            logState("SkuUnit#FaceContourPattern", "[getPatternByPalette]", "IDs={" + ids + "}, withSet=" + withSet);
            PatternData result;
            if (ids.isEmpty()) {
                result = this.getDefaultPattern(selection);
            } else {
                final boolean isSelectedIdValid = selection.pattern != null && ids.contains(selection.pattern.getId());
                result = new PatternData(selection.palette,
                        selection.sku,
                        isSelectedIdValid ? selection.pattern.getId() : ids.get(0),
                        this.beautyMode);
            }

            // With withSet true the result also becomes the holder, through the main-thread-only
            // setter.
            if (withSet) {
                this.setPatternHolder(result);
            }
            return result;
        }

        @Override
        public PatternData getPatternFor(SkuController.SkuSelection selection, boolean withSet) {
            // Same rules as getPattern, but applied to the given selection's palette and pattern.
            final List<String> ids = PanelDataCenter.queryPatternIds(
                    selection.palette.getId(),
                    selection.palette.getSubPatternId(),
                    getContourPositions(),
                    null).get();
            logState("SkuUnit#FaceContourPattern", "[getPatternByPalette]", "IDs={" + ids + "}, withSet=" + withSet);

            final PatternData selectedPatternHolder = selection.pattern;

            PatternData result;
            if (ids.isEmpty()) {
                result = this.getDefaultPattern(selection);
            } else {
                final boolean isSelectedIdValid = selectedPatternHolder != null && ids.contains(selectedPatternHolder.getId());
                result = new PatternData(selection.palette,
                        selection.sku,
                        isSelectedIdValid ? selectedPatternHolder.getId() : ids.get(0),
                        this.beautyMode);
            }

            if (withSet) {
                this.setPatternHolder(result);
            }
            return result;
        }

        @Override
        List<String> getPatternIds(PatternQuery result) {
            return result.getIds();
        }

        @Override
        protected boolean isDefaultEnabled() {
            return !this.hasNoSkus();
        }

        private List<Integer> getContourPositions() {
            // The first value is the single layer the sub types name: HIGHLIGHT when that sub type
            // is present, otherwise CONTOUR. The second is the combined contour and highlight
            // value.
            final int firstLayerType = (this.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
                    TemplateConsts.PatternPosition.HIGHLIGHT :
                    TemplateConsts.PatternPosition.CONTOUR).getValue();
            final int secondLayerType = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR,
                    TemplateConsts.PatternPosition.HIGHLIGHT);
            return Arrays.asList(firstLayerType, secondLayerType);
        }

        /*
        * The layer display order: highlight(2nd layer)-shading(1st layer).
        * If both layers' colors exist in the palette object, return true.*/
        private static boolean hasBothLayers(Iterable<ColorSku> palettes) {
            // True as soon as one palette has at least two colors and either no sub pattern or at
            // least two sub-pattern indexes. Example: a palette with sub pattern "1" and three
            // colors does not count, but the same palette without a sub pattern does.
            for (ColorSku paletteHolder : palettes) {
                if ((TextUtils.isEmpty(paletteHolder.getSubPatternId()) || paletteHolder.getSubPatternIndices().size() >= 2)
                        && paletteHolder.getColors().size() >= 2)
                    return true;
            }
            return false;
        }

        /**
         * Overrides the base, which would add the current pattern id to the list.
         */
        @Override
        void addPatternIds(List<String> patternIds, PatternData pattern) {
            // No Defaults!
        }

        @Override
        protected boolean hasSkus(Collection<SkuMetadata> skus) {
            return true;
        }
    }

    private static class HairDyeUnit extends GeneralUnit {
        HairDyeUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        protected boolean isDefaultEnabled() {
            // False until the stored preference has been set to true.
            return PreferenceHelper.getBoolean("HAS_SHOW_TRY_FINE_TUNE", false);
        }

        @Override
        public List<ColorSku> getPaletteList(int columns) {
            final List<String> paletteIds;
            // The built-in SKU lists the mode's palettes for the column count; a brand SKU lists
            // its own palettes for the sub types.
            if (isBuiltin()) {
                paletteIds = PanelDataCenter.getPaletteIds(this.beautyMode, columns);
            } else {
                paletteIds = PanelDataCenter.getSkuPaletteIdsOf(this.getSelectedSku().getGuid(), this.subTypes);
            }
            // NONE's id is put first so the list opens with a no-color entry; it goes through the
            // same skip check as the others.
            paletteIds.add(0, ColorSku.NONE.getId());
            logState("SkuUnit#HairDye", "[getPalettes]", "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + columns + ", paletteIds.size()=" + paletteIds.size());
            // Only for the built-in SKU with more than one column. There each palette expands into
            // one entry per secondary id, and a palette without secondary ids adds nothing.
            final boolean showSecondaryOptions = isBuiltin() && columns > 1;
            final List<ColorSku> palettes = new ArrayList<>();
            for (String id : paletteIds) {
                if (SkuController.shouldSkipPalette(id, this.isBuiltin())) {
                    continue;
                }
                if (showSecondaryOptions) {
                    final List<String> list = PanelDataCenter.getSecondaryIds(id).get();
                    if (!CollectionUtils.isEmpty(list)) {
                        for (final String s : list) {
                            palettes.add(new ColorSku(PatternData.NONE, this.getSelectedSku(), id, s));
                        }
                    }
                } else {
                    palettes.add(new ColorSku(PatternData.NONE, this.getSelectedSku(), id));
                }
            }
            return palettes;
        }

        @Override
        public List<SkuController.PatternData> getPatterns() {
            return Collections.emptyList();
        }
    }

    private static class EyeContactUnit extends PaletteOnlyUnit {
        EyeContactUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        public ColorSku getPalette(boolean withSet) {
            // Brand SKUs use the pattern-linked lookup of GeneralUnit.
            if (!this.isBuiltin()) {
                return super.getPalette(withSet);
            }

            final SkuController.SkuSelection selection = this.getSelection();
            // For the built-in SKU, the palette is the one PanelDataCenter pairs with the current
            // pattern. It is stored as the holder on every call, whatever withSet says.
            final ColorSku result = new ColorSku(selection.pattern,
                    selection.sku,
                    PanelDataCenter.getPaletteIdOfPattern(selection.pattern.getId()));
            this.setPaletteHolder(result);
            return result;
        }

        @Override
        protected void addDefaultPalette(List<ColorSku> palettes, final int columns) {
            // Unlike the base version, any set palette with colors is added when missing, whatever
            // the column count, white-list flag or default unit's contents.
            final ColorSku ap = this.getPaletteHolder();
            if (ap != ColorSku.NONE &&
                    ap.getData().getColorCount() != 0) {
                if (SkuController.indexOfPaletteHolder(palettes, ap) == -1) {
                    palettes.add(ap);
                }
            }
        }
    }

    private static class WigUnit extends PaletteOnlyUnit {
        WigUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        public ColorSku getPalette(boolean withSet) {
            // The palette always follows the current pattern: no pattern means no palette.
            final SkuController.SkuSelection selection = this.getSelection();
            final ColorSku result;
            // Empty pattern doesn't have a corresponding palette
            if (selection.pattern.getId().equals(PatternData.NONE.getId())) {
                result = ColorSku.NONE;
            } else {
                // Stylist maps the pattern id to a palette id, and the GUID of the palette
                // PanelDataCenter returns is used.
                final YMKPrimitiveData.Palette pd = PanelDataCenter.getPalette(Stylist.getInstance().getPaletteId(selection.pattern.getId()));
                result = new ColorSku(selection.pattern, selection.sku, pd.getGuid());
            }
            logState("SkuUnit#Wig", "[getPaletteByPattern]", "paletteId={" + result.getId() +
                    "}, data={" + String.valueOf(result.getData()) +
                    "}, palette={" + result + "}, withSet=" + withSet);
            if (withSet) {
                this.setPaletteHolder(result);
            }
            return result;
        }
    }

    private static class AccessoryUnit extends PaletteOnlyUnit {
        AccessoryUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        protected ColorSku getDefaultPalette(SkuController.SkuSelection selection) {
            return ColorSku.NONE;
        }
    }

    private static class PaletteOnlyUnit extends GeneralUnit {
        PaletteOnlyUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        public List<ColorSku> getPalettes() {
            // Built-in SKUs use the GeneralUnit list, which also adds the current palette when it
            // is missing.
            if (this.isBuiltin()) {
                return super.getPalettes();
            }

            final SkuController.SkuSelection selection = this.getSelection();
            final List<ColorSku> palettes = new ArrayList<>();
            // For a brand SKU, the palettes are the ones linked in the database to the current
            // pattern's GUID, each paired with that pattern. With no link, the built-in one- and
            // two-color palettes are listed unpaired.
            List<String> policy = ColorPatternRepository.ColorPatternQuery.findPaletteIds(AppContextHolder.getReadableDatabase(),
                    selection.pattern.getData().getGuid(),
                    null);
            boolean downloadFeature = !policy.isEmpty();
            if (policy.isEmpty()) {
                policy = PanelDataCenter.getPaletteIds(this.beautyMode, 1);
                policy.addAll(PanelDataCenter.getPaletteIds(this.beautyMode, 2));
            }

            for (String id : policy) {
                if (SkuController.shouldSkipPalette(id, this.isBuiltin())) {
                    continue;
                }

                palettes.add(new ColorSku(
                        downloadFeature ? selection.pattern : PatternData.NONE,
                        selection.sku,
                        id));
            }
            SkuController.logEmptyItems(palettes);
            return palettes;
        }

        @Override
        protected ColorSku getDefaultPalette(SkuController.SkuSelection selection) {
            // For the built-in SKU the current palette is kept; with none, the palette paired with
            // the current pattern is used.
            if (!this.isBuiltin()) {
                return super.getDefaultPalette(selection);
            }
            return (selection.palette != ColorSku.NONE) ?
                    selection.palette :
                    new ColorSku(selection.sku, PanelDataCenter.getPaletteIdOfPattern(selection.pattern.getId()));
        }

        @Override
        public boolean hasPaletteSelection() {
            return false;
        }
    }

    private static class EyeShadowUnit extends NamedPatternUnit {
        /**
         * The order in which the built-in list groups palettes by color count: three, four, five,
         * two, then one.
         */
        private static final ImmutableIntArray COLUMN_ORDER =
                ImmutableIntArray.of(3, 4, 5, 2, 1);

        EyeShadowUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        public List<ColorSku> getPalettes() {
            logState("SkuUnit#EyeShadow", "[getPalettes]", "isBuiltin=" + isBuiltin());
            // Brand SKUs go through GeneralUnit's single-column list.
            if (!isBuiltin()) {
                return super.getPalettes();
            }

            final List<ColorSku> palettes = new ArrayList<>();
            for (int i = 0; i < COLUMN_ORDER.length(); i++) {
                palettes.addAll(getPaletteListFor(this.getSelectedSku(), COLUMN_ORDER.get(i)));
            }
            // The current palette is appended when it is missing and unknown to the default unit,
            // whatever its color count.
            final ColorSku ap = this.getPaletteHolder();
            // Show the Recommend Palette of the selection when it is not available in the panel
            if (ap != ColorSku.NONE &&
                    !SkuManager2.getDefaultSkuUnit().containsPalette(this.getSelectedSku().getType(), ap.getId())) {
                if (this.useWhiteList && indexOfPaletteHolder(palettes, ap) == -1) {
                    palettes.add(ap);
                }
                return palettes;
            }
            return palettes;
        }

        @Override
        public List<ColorSku> getPalettes(final int columns) {
            return this.getPalettesForSku(this.getSelectedSku(), columns);
        }

        @Override
        public List<ColorSku> getPalettesForSku(SkuMetadata sku, final int columns) {
            logState("SkuUnit#EyeShadow", "[getPalettes(sku, int)]", "isBuiltin=" + this.isBuiltin() + ", colorCount=" + columns);
            // For a brand SKU, the palettes of GeneralUnit.getPalettes(columns) are expanded into
            // one entry per sub pattern id, paired with the given SKU. Palettes with no sub
            // pattern drop out. Outside consultation, shorter sub pattern ids come first.
            if (!SkuManager2.isPerfectSku(sku)) {
                final List<ColorSku> palettes = new ArrayList<>();
                for (ColorSku paletteHolder : super.getPalettes(columns)) {
                    final List<String> patternIds = PanelDataCenter.getSubPatternIds(paletteHolder.getId(), (List<Integer>) null).get();
                    if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                        // sort by id lengths
                        Collections.sort(patternIds, (p1, p2) -> compareByLength(p1, p2));
                    }
                    if (!CollectionUtils.isEmpty(patternIds)) {
                        for (String patternId : patternIds) {
                            palettes.add(new ColorSku(PatternData.NONE,
                                    sku,
                                    paletteHolder.getId(),
                                    patternId)
                            );
                        }
                    }
                }
                return palettes;
            }

            final List<ColorSku> palettes = new ArrayList<>(getPaletteListFor(SkuManager2.PERFECT_SKU, columns));
            // A user-made current palette is left to getUserPalettes instead of being added here.
            if (this.getPaletteHolder().getData().getSourceType() != YMKPrimitiveData.SourceType.CUSTOM) {
                addDefaultPalette(palettes, columns);
            }

            return palettes;
        }

        private static int compareByLength(String srcId, String dstId) {
            return Integer.compare(srcId.length(), dstId.length());
        }

        @Override
        public List<ColorSku> getUserPalettes() {
            // Lists user-made palettes from five colors down to one, then appends the current
            // palette if it is user-made and missing.
            logState("SkuUnit#EyeShadow", "[getUserPalettes]", "");
            Collection<String> ids = new ArrayList<>();
            // Order: 5, 4, 3, 2, 1
            for (int i = 5; i > 0; i--) {
                ids.addAll(PanelDataCenter.getPaletteIdsBySource(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM, i));
            }
            final List<ColorSku> palettes = new ArrayList<>(toPalettes(SkuManager2.PERFECT_SKU, ids, false));
            // Include the current palette to display the selection of the sku
            this.addCustomPalette(palettes);
            return palettes;
        }

        private void addCustomPalette(List<ColorSku> palettes) {
            final ColorSku ap = this.getPaletteHolder();
            if (ap != ColorSku.NONE &&
                    ap.getData().getSourceType() == YMKPrimitiveData.SourceType.CUSTOM) {
                if (indexOfPaletteHolder(palettes, ap) == -1) {
                    palettes.add(ap);
                }
            }
        }

        @Override
        protected ColorSku getDefaultPalette(SkuController.SkuSelection s) {
            logState("SkuUnit#EyeShadow", "[getDefaultPalette]", "");

            final ColorSku ap;
            // The built-in SKU starts from the default eye shadow palette id, a brand SKU from the
            // shared default. Either way the result takes the palette's first sub pattern id when
            // it has one.
            if (this.isBuiltin()) {
                ap = new ColorSku(s.sku, PanelDataCenter.getDefaultEyeShadowPaletteId());
            } else {
                ap = super.getDefaultPalette(s);
            }

            final List<String> patternIds = PanelDataCenter.getSubPatternIds(ap.getId(), (List<Integer>) null).get();
            return (!CollectionUtils.isEmpty(patternIds)) ?
                    new ColorSku(ap.getPattern(), ap.getSku(), ap.getId(), patternIds.get(0)) :
                    ap;
        }

        /**
         * check is false for user palettes, so an empty custom list is not reported as an error.
         */
        private static List<ColorSku> toPalettes(SkuMetadata sku, Iterable<String> ids, boolean check) {
            final List<ColorSku> result = new ArrayList<>();
            for (String id : ids) {
                result.add(new ColorSku(sku, id));
            }
            if (check) {
                SkuController.logEmptyItems(result);
            }
            return result;
        }

        private static List<ColorSku> getPaletteListFor(SkuMetadata sku, final int columns) {
            return toPalettes(sku, getEyeShadowIds(columns), true);
        }

        private static List<String> getEyeShadowIds(final int columns) {
            final List<String> ids = new ArrayList<>();
            // Downloaded palettes come before default ones; collection and premium palettes follow
            // only after a purchase.
            final List<YMKPrimitiveData.SourceType> sourceTypes = IAPInfo.getInstance().isPurchased() ?
                    Arrays.asList(YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM) :
                    Arrays.asList(YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.DEFAULT);
            for (YMKPrimitiveData.SourceType type : sourceTypes) {
                ids.addAll(PanelDataCenter.getPaletteIdsBySource(BeautyMode.EYE_SHADOW, type, columns));
            }
            return ids;
        }

        @Override
        public PatternData getPattern(boolean withSet) {
            // Same rules as FaceContourUnit.getPattern, but with no position filter on the query.
            final SkuController.SkuSelection selection = this.getSelection();
            if (selection.palette == ColorSku.NONE) {
                return PatternData.NONE;
            }
            final List<String> ids = PanelDataCenter.queryPatternIds(
                    selection.palette.getId(),
                    selection.palette.getSubPatternId(),
                    Collections.<Integer>emptyList(),
                    null
            ).get();
            logState("SkuUnit#EyeShadow", "[getPatternByPalette]", "IDs={" + ids + "}, withSet=" + withSet);
            PatternData result;
            if (ids.isEmpty()) {
                result = this.getDefaultPattern(selection);
            } else {
                final boolean isSelectedIdValid = selection.pattern != null && ids.contains(selection.pattern.getId());
                result = new PatternData(selection.palette,
                        selection.sku,
                        isSelectedIdValid ? selection.pattern.getId() : ids.get(0),
                        this.beautyMode);
            }

            if (withSet) {
                this.setPatternHolder(result);
            }
            return result;
        }

        @Override
        public PatternData getPatternFor(SkuController.SkuSelection selection, boolean withSet) {
            final List<String> ids = PanelDataCenter.queryPatternIds(
                    selection.palette.getId(),
                    selection.palette.getSubPatternId(),
                    Collections.<Integer>emptyList(),
                    null
            ).get();
            logState("SkuUnit#EyeShadow", "[getPatternByPalette]", "IDs={" + ids + "}, withSet=" + withSet);

            final PatternData selectedPatternHolder = selection.pattern;
            PatternData result;
            if (ids.isEmpty()) {
                result = this.getDefaultPattern(selection);
            } else {
                final boolean isSelectedIdValid = selectedPatternHolder != null && ids.contains(selectedPatternHolder.getId());
                result = new PatternData(selection.palette,
                        selection.sku,
                        isSelectedIdValid ? selectedPatternHolder.getId() : ids.get(0),
                        this.beautyMode);
            }

            if (withSet) {
                this.setPatternHolder(result);
            }
            return result;
        }

        @Override
        protected String getSkuPath(SkuMetadata sku) {
            if (SkuManager2.isPerfectSku(sku)) {
                return super.getSkuPath(sku);
            }
            return SkuManager2.getDefaultSkuUnit().getImagePath(sku.getGuid(), SkuController.isInWhiteList(sku.getGuid()));
        }

        @Override
        protected String getSkuRoomPath() {
            return this.getSkuImagePath();
        }

        @Override
        protected String getSkuThumb() {
            return this.getSkuPreviewPath();
        }

        @Override
        protected boolean isDefaultEnabled() {
            return !this.hasNoSkus();
        }

        /**
         * Overrides the base redraw with nothing, so clearing leaves the eye shadow list as it is.
         */
        @Override
        public void clearSkuSelection() {
            // No Defaults!
        }

        @Override
        protected boolean hasSkus(Collection<SkuMetadata> skus) {
            return true;
        }
    }

    private static class LipstickUnit extends GeneralUnit {
        LipstickUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        public List<ColorSku> getPalettes(final int columns) {
            logState("SkuUnit#Lipstick", "[getPalettes]", "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + columns);
            final List<String> policy;
            // A brand SKU lists its own palettes. The built-in SKU lists base palettes for one
            // column and variant palettes for any other count.
            if (!this.isBuiltin()) {
                policy = PanelDataCenter.getSkuPaletteIds(this.getSelectedSku().getGuid(), new ItemSubType[0]);
            } else {
                policy = (columns == 1) ?
                        PanelDataCenter.getPaletteIds(this.beautyMode, columns) : // Base series
                        PanelDataCenter.getVariantPaletteIds(); // Variant series
            }
            return this.toPaletteList(policy, columns, YMKPrimitiveData.LipstickStyle.Style.NONE);
        }

        @Override
        public List<SkuController.ColorSku> getPalettesWithStyle(final int columns, YMKPrimitiveData.LipstickStyle.Style style) {
            logState("SkuUnit#Lipstick", "[getPalettes] with style", "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + columns + ", style=" + style.name());
            // Only the built-in SKU in the two-column view is narrowed by style; any other call
            // gives the plain list.
            if (this.isBuiltin() && columns == 2) {
                return this.toPaletteList(PanelDataCenter.getStylePaletteIds(style), columns, style);
            }
            return this.getPalettes(columns);
        }

        /**
         * White-list filtering first, then the current palette is added only when isStyleMatch
         * allows it.
         */
        private List<ColorSku> toPaletteList(
                List<String> policy,
                final int columns,
                YMKPrimitiveData.LipstickStyle.Style style) {
            final List<ColorSku> palettes = new ArrayList<>();
            for (String id : policy) {
                if (SkuController.shouldSkipPalette(id, this.isBuiltin())) {
                    continue;
                }
                palettes.add(new ColorSku(PatternData.NONE, this.getSelectedSku(), id));
            }
            if (this.isStyleMatch(columns, style)) {
                this.addDefaultPalette(palettes, columns);
            }
            SkuController.logEmptyItems(palettes);
            return palettes;
        }

        private boolean isStyleMatch(final int columns, YMKPrimitiveData.LipstickStyle.Style style) {
            // With two or more columns and a real style, the current palette is added only if its
            // lipstick style equals the requested one. Otherwise the check always passes.
            if (columns >= 2 && style != YMKPrimitiveData.LipstickStyle.Style.NONE) {
                final YMKPrimitiveData.LipstickStyle paletteStyle = PanelDataCenter.getLipstickStyle(this.getPaletteHolder().getId());
                return paletteStyle != null && paletteStyle.getStyle() == style;
            }
            return true;
        }

        @Override
        protected String getDefaultPatternId() {
            // Takes the DEFAULT-source pattern at the index equal to GLOSS's ordinal in
            // LipstickType, so the list's order must follow that enum. A non-empty list shorter
            // than the ordinal makes get throw.
            final List<String> ids = PanelDataCenter.getPatternIds(BeautyMode.LIP_STICK,
                    YMKPrimitiveData.SourceType.DEFAULT);
            return (!ids.isEmpty()) ? ids.get(YMKPrimitiveData.LipstickType.GLOSS.ordinal()) : PatternData.NONE.getId();
        }

        @Override
        public int getPaletteCount() {
            final YMKPrimitiveData.Palette palette = this.getPaletteHolder().getData();
            // Built-in SKU: the current palette's color count, at least 1 (3 gives 3, 0 gives 1).
            // Any brand SKU counts as 1.
            return (this.isBuiltin()) ?
                    ((palette.getColorCount() > 1) ? palette.getColorCount() : 1) :
                    1;
        }

        @Override
        public PatternData getPatternFor(SkuController.SkuSelection selection, boolean withSet) {
            // The built-in SKU ignores the palette and takes the default pattern; brand SKUs use
            // GeneralUnit's palette-linked lookup.
            if (selection.isBuiltin()) {
                final PatternData result = this.getDefaultPattern(selection);
                if (withSet) {
                    this.setPatternHolder(result);
                }
                return result;
            } else {
                return super.getPatternFor(selection, withSet);
            }
        }
    }

    private static class NamedPatternUnit extends GeneralUnit {
        NamedPatternUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        protected String getSkuImagePath(SkuMetadata sku) {
            // A brand SKU uses its named image path, or its fallback image path when the named one
            // is empty.
            if (SkuManager2.isPerfectSku(sku)) {
                return super.getSkuImagePath(sku);
            } else {
                String path = SkuManager2.getDefaultSkuUnit().getNamedImagePath(sku.getGuid(), SkuController.isInWhiteList(sku.getGuid()));
                return (TextUtils.isEmpty(path)) ? SkuManager2.getDefaultSkuUnit().getFallbackImagePath(sku.getGuid(), SkuController.isInWhiteList(sku.getGuid())) : path;
            }
        }

        @Override
        protected String getSkuThumbPath(SkuMetadata sku) {
            // The thumb path is returned for the built-in SKU, when hideNonDeleted is set, or once
            // the SKU is downloaded; otherwise "".
            return (SkuManager2.isPerfectSku(sku) || hideNonDeleted || isDownloadComplete(sku)) ?
                    SkuManager2.getDefaultSkuUnit().getThumbPath(sku.getGuid(), SkuController.isInWhiteList(sku.getGuid())) : "";
        }
    }

    private static class GeneralUnit extends SkuController {
        GeneralUnit(SkuController.SkuBuilder builder) {
            super(builder);
        }

        @Override
        public ColorQuery buildColorQuery(ColorQuery query) {
            final SkuController.SkuSelection selection = this.getSelection();

            final List<Integer> presetColors = PanelDataCenter.getPresetColors(
                    selection.pattern.getId(),
                    selection.palette.getId());
            int skuColor = !presetColors.isEmpty() ? presetColors.get(0) : -1;
            if (skuColor == -1) {
                final List<YMKPrimitiveData.MakeupColor> colors = PanelDataCenter.getColors(selection.palette.getData());
                skuColor = !CollectionUtils.isEmpty(colors) ? colors.get(0).getColorValue() : -1;

                if (skuColor == -1 || this.isBuiltin()) {
                    skuColor = query.getColor();
                }
            }

            final int storedFirstValue = PanelDataCenter.getFirstValue(selection.pattern.getId(),
                    selection.palette.getId());
            final int firstValue = (storedFirstValue == -1) ?
                    query.getFirstValue() :
                    storedFirstValue;
            final int storedSecondValue = PanelDataCenter.getSecondValue(selection.pattern.getId(),
                    selection.palette.getId());
            final int secondValue = (storedSecondValue == -1) ?
                    query.getSecondValue() :
                    storedSecondValue;

            return new ColorQuery.ColorQueryBuilder()
                    .setColor(skuColor)
                    .setFirstValue(firstValue)
                    .setSecondValue(secondValue)
                    .build();
        }

        private PatternData readPatternHolder() throws Exception {
            return this.patternHolder;
        }

        @Override
        public PatternData getPatternHolder() {
            // Read under the read lock, so it waits while another thread holds the write lock and
            // works inside the same thread's write-locked section.
            return this.callLocked(this.readLock,
                    this::readPatternHolder);
        }

        private ColorSku readPaletteHolder() throws Exception {
            return this.paletteHolder;
        }

        @Override
        public ColorSku getPaletteHolder() {
            return this.callLocked(this.readLock,
                    this::readPaletteHolder);
        }

        @Override
        public PatternData getPattern(boolean withSet) {
            return this.getPatternFor(this.getSelection(), withSet);
        }

        @Override
        public PatternData getPatternFor(SkuController.SkuSelection selection, boolean withSet) {
            // An editing panel limits patterns to the ALL and THREE_D texture modes; other panels
            // pass null.
            final List<YMKPrimitiveData.TextureSupportedMode> supportedModes = (this.isEditing) ?
                    ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL,
                            YMKPrimitiveData.TextureSupportedMode.THREE_D) :
                    null;
            // The current pattern is kept if it is among the palette's pattern ids, else the first
            // id is used. Example: ids [p1, p2] keep a current p2 but turn a current p9 into p1.
            // An empty list falls back on getDefaultPattern.
            final List<String> ids = ColorPatternRepository.ColorPatternQuery.queryPatternIds(AppContextHolder.getReadableDatabase(),
                    selection.palette.getId(),
                    "",
                    null,
                    Collections.emptyList(),
                    supportedModes);
            logState("SkuUnit#General", "[getPatternByPalette]", "IDs={" + ids + "}, withSet=" + withSet);

            final PatternData selectedPatternHolder = selection.pattern;
            PatternData result;
            if (ids.isEmpty()) {
                result = this.getDefaultPattern(selection);
            } else {
                final boolean isSelectedIdValid = selectedPatternHolder != null && ids.contains(selectedPatternHolder.getId());
                result = new PatternData(selection.palette,
                        selection.sku,
                        isSelectedIdValid ? selectedPatternHolder.getId() : ids.get(0),
                        this.beautyMode);
            }

            if (withSet) {
                this.setPatternHolder(result);
            }
            return result;
        }

        @Override
        public ColorSku getPalette(boolean withSet) {
            return this.getPaletteFor(this.getSelection(), withSet);
        }

        @Override
        public ColorSku getPaletteFor(SkuController.SkuSelection selection, boolean withSet) {
            // Same policy for palettes: the current palette is kept if it is linked to the
            // pattern's GUID, else the first linked one is used. With no link, getDefaultPalette
            // decides.
            final List<String> ids = ColorPatternRepository.ColorPatternQuery.findPaletteIds(AppContextHolder.getReadableDatabase(),
                    selection.pattern.getData().getGuid(),
                    null);
            logState("SkuUnit#General", "[getPaletteByPattern]", "IDs={" + ids + "}, withSet=" + withSet);

            ColorSku result;
            if (ids.isEmpty()) {
                result = this.getDefaultPalette(selection);
            } else {
                final boolean isSelectedIdValid = (selection.palette != null) && ids.contains(selection.palette.getId());
                result = new ColorSku(selection.pattern,
                        selection.sku,
                        isSelectedIdValid ? selection.palette.getId() : ids.get(0));
            }

            if (withSet) {
                this.setPaletteHolder(result);
            }
            return result;
        }

        @Override
        public List<PatternData> getPatterns() {
            final SkuController.SkuSelection selection = this.getSelection();
            // When hasPaletteSelection is false (PaletteOnlyUnit), the query runs with the NONE
            // palette.
            final ColorSku palette = this.hasPaletteSelection()
                    ? selection.palette
                    : ColorSku.NONE;
            final PatternData pattern = selection.pattern;
            logState("SkuUnit#General", "[getPatterns]", "fetchByPalette=" + this.hasPaletteSelection() +
                    ", palette={" + palette + "}, owner={" + this.getSkuPanel() + "}");
            final PatternQuery result = PatternQuery.query(getSkuPanel().getBeautyMode(), palette, selection.sku, Collections.emptyList());

            final List<String> patternIds = this.getPatternIds(result);

            // Include the current pattern to display the selection of the sku
            this.addPatternIds(patternIds, pattern);
            logState("SkuUnit#General", "[getPatterns]", "fromPalette=" + result.isFromPalette() + ", ids={" + patternIds + "}");

            final List<PatternData> patterns = new ArrayList<>();
            for (int i = 0; i < patternIds.size(); i++) {
                final String patternId = patternIds.get(i);
                if (SkuController.shouldSkipPattern(patternId, this.isBuiltin())) {
                    continue;
                }
                // Patterns that came from the palette are paired with it; others stay unpaired.
                patterns.add(new PatternData((result.isFromPalette()) ? selection.palette : ColorSku.NONE,
                        selection.sku,
                        patternId,
                        this.beautyMode));
            }

            SkuController.logEmptyItems(patterns);
            return patterns;
        }

        List<String> getPatternIds(PatternQuery result) {
            // The editing flag picks which of the query's id lists is used.
            return result.getIdsFor(this.isEditing);
        }

        /**
         * Adds the current pattern's id when useWhiteList is on, it is missing and PanelDataCenter
         * knows it, so the selection stays visible in the list.
         */
        void addPatternIds(List<String> patternIds, PatternData pattern) {
            // Always allow the pattern of the selection
            if (this.useWhiteList && !patternIds.contains(pattern.getId()) && PanelDataCenter.hasPattern(pattern.getId())) {
                patternIds.add(pattern.getId());
            }
        }

        @Override
        public List<ColorSku> getPalettes() {
            return this.getPalettes(1);
        }

        public List<ColorSku> getPaletteList(int columns) {
            final SkuMetadata sku = this.getSelectedSku();
            final List<String> paletteIds;
            // A brand SKU lists its own palettes for the sub types; the built-in SKU lists the
            // mode's palettes for the column count. White-list filtering applies to both.
            if (!this.isBuiltin()) {
                paletteIds = PanelDataCenter.getSkuPaletteIdsOf(sku.getGuid(), this.subTypes);
            } else {
                paletteIds = PanelDataCenter.getPaletteIds(this.beautyMode, columns);
            }
            logState("SkuUnit#General", "[getPalettes]", "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + columns + ", paletteIds.size()=" + paletteIds.size());
            final List<ColorSku> palettes = new ArrayList<>();
            for (String id : paletteIds) {
                if (SkuController.shouldSkipPalette(id, this.isBuiltin())) {
                    continue;
                }
                palettes.add(new ColorSku(PatternData.NONE, sku, id));
            }
            return palettes;
        }

        @Override
        public List<ColorSku> getPalettes(final int columns) {
            // The plain list plus the current palette when addDefaultPalette accepts it; an empty
            // result is reported.
            final List<ColorSku> palettes = this.getPaletteList(columns);
            this.addDefaultPalette(palettes, columns);
            SkuController.logEmptyItems(palettes);
            return palettes;
        }

        /**
         * The four methods that throw here are overridden only by the units named at their
         * abstract declarations.
         */
        @Override
        public List<ColorSku> getPalettesForSku(SkuMetadata sku, final int columns) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<SkuController.ColorSku> getPalettesWithStyle(final int columns, YMKPrimitiveData.LipstickStyle.Style style) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<ColorSku> getUserPalettes() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getPaletteCount() {
            throw new UnsupportedOperationException();
        }

        /**
         * PaletteOnlyUnit returns false; every other unit lets the current palette steer pattern
         * queries.
         */
        public boolean hasPaletteSelection() {
            return true;
        }
    }

    /**
     * Immutable snapshot, built under the read lock by getSelection or directly for a pending
     * pick. Its isBuiltin refers to its own SKU, not the controller's selection.
     */
    private static class SkuSelection {
        final SkuMetadata sku;
        final PatternData pattern;
        final ColorSku palette;

        SkuSelection(SkuMetadata sku, PatternData pattern, ColorSku palette) {
            this.sku = sku;
            this.pattern = pattern;
            this.palette = palette;
        }

        final boolean isBuiltin() {
            return SkuManager2.isPerfectSku(sku);
        }
    }

    /** Loads the colours of a colour SKU (see {@link ColorSku#getColors()}) as color values. */
    public static final class ColorSource {
        private final ColorSku sku;

        ColorSource(ColorSku sku) {
            this.sku = sku;
        }

        public Single<List<YMKPrimitiveData.ColorValue>> loadColors() {
            // fromCallable runs the conversion on whichever thread subscribes, unless the caller
            // adds a scheduler. Colors that already are ColorValue are kept; the others are
            // wrapped by their color int.
            return Single.fromCallable(() -> {
                final List<YMKPrimitiveData.ColorValue> values = new ArrayList<>();
                for (YMKPrimitiveData.Color color : sku.getColors()) {
                    values.add(color instanceof YMKPrimitiveData.ColorValue ? (YMKPrimitiveData.ColorValue) color
                            : new YMKPrimitiveData.ColorValue(color.getColorInt()));
                }
                return values;
            });
        }
    }

    public static final class ColorSku extends SkuProduct<YMKPrimitiveData.Palette> {
        /**
         * NONE, EMPTY and DEFAULT are compared by identity (==) throughout, so a new ColorSku with
         * the same ids is not NONE.
         */
        public static final ColorSku NONE = new ColorSku(SkuManager2.PERFECT_SKU,
                YMKPrimitiveData.Palette.NULL.getGuid());
        /**
         * Sentinel for "no color chosen", distinct from NONE by identity.
         */
        public static final ColorSku EMPTY = new ColorSku(SkuManager2.PERFECT_SKU,
                YMKPrimitiveData.Palette.EMPTY.getGuid());
        /**
         * The built-in default color, offered as the first item of the color lists.
         */
        public static final ColorSku DEFAULT = new ColorSku(SkuManager2.PERFECT_SKU,
                YMKPrimitiveData.Palette.DEFAULT.getGuid());
        /**
         * Appended to the palette id to form the lipstick product id; empty means no suffix, which
         * also turns off the lipstick rules in isPerfectColorProduct and getShoppingUri.
         */
        private String colorSuffix = "";
        private final PatternData pattern;
        /**
         * Comma-separated color indexes such as "0, 2"; null when unset, which getSubPatternId
         * reports as "".
         */
        private String subPatternId;

        @Override
        YMKPrimitiveData.Palette loadData() {
            return getPaletteData();
        }

        public ColorSku(PatternData pattern, SkuMetadata sku, String id) {
            super(sku, id);
            this.pattern = pattern;
        }

        public ColorSku(PatternData pattern, SkuMetadata sku, String id, String subPatternId) {
            super(sku, id);
            this.pattern = pattern;
            this.subPatternId = subPatternId;
        }

        public ColorSku(SkuMetadata sku, String id) {
            this(PatternData.NONE, sku, id);
        }

        public String getSeriesId() {
            return getSkuGuid();
        }

        public String getProductGuid() {
            return getSkuGuid();
        }

        public String getBrandName() {
            return getSku().getBrandName();
        }

        public String getColorSetGuid() {
            return getSku().getColorSetGuid();
        }

        public String getSeriesName() {
            return getSku().getName();
        }

        /** A palette with a color number shows it as its serial. */
        @Override
        public boolean showsSerialOnPalette() {
            // Queries the palette-info table on every call, through getColorNumber.
            return !getColorNumber().isEmpty();
        }

        public boolean isPremium() {
            return isPurchasable();
        }

        /**
         * Rebuilds the exclusive id list on each call.
         */
        public boolean isExclusive() {
            return getExclusiveSkuIds().contains(getSkuGuid());
        }

        public boolean isDefaultOnly() {
            return isDefault();
        }

        /**
         * The feature whose colour SKUs are split by sub type (contour, highlight): their previews
         * are looked up by the sub type's name.
         */
        public static final SkuBeautyMode.FeatureType featureType = SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN;

        /** The keyword the list is searched by, so a bound row can mark it; "" for none. */
        private volatile String searchKeyword = "";

        public void setSearchKeyword(String keyword) {
            this.searchKeyword = keyword != null ? keyword : "";
        }

        public String getSearchKeyword() {
            return searchKeyword;
        }

        /** Whether the SKU is offered for a limited time only (the server gave it an end time). */
        public boolean isLimited() {
            // True for an end time above zero and below Long.MAX_VALUE; 0 or Long.MAX_VALUE mean
            // no limit.
            final SkuMetadata sku = getSku();
            return sku != null && sku.getEndTime() > 0 && sku.getEndTime() < Long.MAX_VALUE;
        }

        public String getSubPatternId() {
            return TextUtils.isEmpty(subPatternId) ? "" : subPatternId;
        }

        /** The index of the palette's pattern: its first sub pattern index, -1 when it names none. */
        public int getPatternIndex() {
            // Example: a sub pattern of "2,0" gives 2; no sub pattern gives -1.
            final List<Integer> indices = getSubPatternIndices();
            return indices.isEmpty() ? -1 : indices.get(0);
        }

        public List<Integer> getSubPatternIndices() {
            // Example: "0, 2" splits into "0" and " 2", which are trimmed to [0, 2]. "1,,3" gives
            // [1, 3] because empty pieces are skipped. A non-numeric piece makes Integer.parseInt
            // throw NumberFormatException.
            List<Integer> indices = new ArrayList<>();
            if (!TextUtils.isEmpty(subPatternId)) {
                for (String index : subPatternId.split(",")) {
                    if (!TextUtils.isEmpty(index)) {
                        indices.add(Integer.parseInt(index.trim()));
                    }
                }
            }
            return indices;
        }

        /** The sub pattern id, which names the colours of the palette that are used (e.g. "0, 2"). */
        public String getSubPalette() {
            return getSubPatternId();
        }

        public String getSubPaletteGuid() {
            return getSubPatternId();
        }

        /** The id of the colours the user picked from the palette: its sub pattern id. */
        public String getCustomId() {
            return getSubPatternId();
        }

        public String getSubPaletteIndex() {
            return getSubPatternId();
        }

        /** The sub palette whose colours the colour is worn with; empty for the whole palette. */
        public String getColorMode() {
            return getSubPatternId();
        }

        /** The sub pattern whose cached colours the colour uses; empty for the whole palette. */
        public String getCacheIndex() {
            return getSubPatternId();
        }

        public List<Integer> getSubPaletteIndices() {
            return getSubPatternIndices();
        }

        /** The indexes of the palette colours used: those of the sub pattern, else all of them. */
        public List<Integer> getColorIndices() {
            // With no sub pattern, every index of the palette's colors is used: a three-color
            // palette gives [0, 1, 2].
            final List<Integer> indices = getSubPatternIndices();
            if (indices.isEmpty()) {
                for (int i = 0; i < getData().getColorCount(); i++) {
                    indices.add(i);
                }
            }
            return indices;
        }

        public List<Integer> getColorIndexes() {
            return getColorIndices();
        }

        /** The colours of the palette the SKU item refers to: its sub pattern id (e.g. "0, 2"). */
        public String getColorReference() {
            return getSubPatternId();
        }

        /** The positions of the palette's pattern that this color fills: its sub pattern indices. */
        public List<Integer> getPatternPositions() {
            return getSubPatternIndices();
        }

        /** The SKU's item for this color; {@link #getItemInfo()}. */
        public SkuMetadata.ItemInfo getInfo() {
            return getItemInfo();
        }

        /** The shade the SKU's item for this color names; its key is "" when the item names none. */
        public ShadeInfo getShadeInfo() {
            // A missing item or shade id gives a ShadeInfo with key "".
            final SkuMetadata.ItemInfo info = getItemInfo();
            return new ShadeInfo(info != null && info.getShadeId() != null ? info.getShadeId() : "");
        }

        @Override
        public boolean isPerfectColorProduct() {
            // A lipstick palette with a suffix is looked up as id_suffix, and a foundation palette
            // as its color-based id. Any other palette is looked up by its own id.
            if (!TextUtils.isEmpty(colorSuffix) && PanelDataCenter.getPaletteBeautyMode(getId()) == BeautyMode.LIP_STICK) {
                return PerfectColorProductHelper.getInstance().getProductNames()
                        .contains(getLipstickProductId());
            }
            if (PanelDataCenter.getPaletteBeautyMode(getId()) == BeautyMode.SKIN_TONER) {
                return PerfectColorProductHelper.getInstance().getProductNames()
                        .contains(getFoundationProductId());
            }
            return PerfectColorProductHelper.getInstance().getProductNames().contains(getId());
        }

        @Override
        public boolean isPaired() {
            // Paired means the palette was made for a specific pattern.
            return pattern != PatternData.NONE;
        }

        public PatternData getPattern() {
            return pattern;
        }

        public String getPatternId() {
            return pattern.getId();
        }

        public boolean isNone() {
            return this == NONE;
        }

        public boolean isDefault() {
            return this == DEFAULT;
        }

        YMKPrimitiveData.Palette getPaletteData() {
            return PanelDataCenter.getPalette(getId());
        }

        private List<YMKPrimitiveData.MakeupColor> readColors() throws Exception {
            return getColors();
        }

        public Maybe<List<YMKPrimitiveData.MakeupColor>> getColorsAsync() {
            // Maybe.fromCallable completes empty when the callable returns null; the thread is the
            // subscriber's unless a scheduler is added.
            return Maybe.fromCallable(this::readColors);
        }

        /** The colours of {@link #getColors()}, in a new list of plain colours. */
        public List<YMKPrimitiveData.Color> getPlainColors() {
            return new ArrayList<YMKPrimitiveData.Color>(getColors());
        }

        /** Where the SKU's colours are loaded from, off the main thread, as the color views draw them. */
        public ColorSource getColorSource() {
            return new ColorSource(this);
        }

        @Deprecated
        public <T extends YMKPrimitiveData.MakeupColor> List<T> getColors() {
            // The palette's own colors are always loaded, for the log line even when the SKU's
            // colors replace them.
            List<YMKPrimitiveData.MakeupColor> paletteColors = PanelDataCenter.getColors(getData());
            String skuColors;
            List<YMKPrimitiveData.MakeupColor> colors;
            if (!isBuiltin() && !TextUtils.isEmpty(skuColors = SkuManager2.getDefaultSkuUnit()
                    .getPaletteColors(getSkuGuid(), getId(), SkuController.isInWhiteList(getSkuGuid())))) {
                colors = new ArrayList<>();
                // Each comma-separated entry is prefixed with "#" for Color.parseColor:
                // "FF0000,00FF00" gives red, then green. A malformed entry makes parseColor throw
                // IllegalArgumentException.
                for (String hex : skuColors.split(",")) {
                    colors.add(new YMKPrimitiveData.MakeupColor(Color.parseColor("#" + hex)));
                }
                if (colors.isEmpty()) {
                    Log.d("SkuUnit", "[getSkuColors] colors is empty", new Throwable());
                }
            } else {
                colors = paletteColors;
            }
            Log.d("SkuUnit", "[getSkuColors] PaletteID=" + getId() + ", isBuiltin=" + isBuiltin() + ", colorCount=" + paletteColors.size());
            return PanelDataCenter.toColorList(colors);
        }

        private String getLipstickProductId() {
            // Example: id "abc" with suffix "2" gives "abc_2".
            return getId() + "_" + colorSuffix;
        }

        private String getFoundationProductId() {
            // The first color's RGB, with alpha masked off, as six lower-case hex digits: a color
            // 0xFFE0B090 gives "perfect_e0b090".
            return "perfect_" + String.format("%06X",
                    PanelDataCenter.getColors(getData()).get(0).getColor() & 0xffffff).toLowerCase();
        }

        @Override
        public String toString() {
            return "ColorSku [" + super.toString() + "]";
        }

        @Override
        public URI getShoppingUri() {
            // Built-in palettes get a link only when they are perfect-color products and a
            // shopping URL is configured. The product part follows the same lipstick and
            // foundation rules as isPerfectColorProduct. A brand palette takes its item's link, or
            // EMPTY_URI when the SKU has no item for it.
            if (isBuiltin()) {
                String shoppingUrl = NetworkConfig.getShoppingUrl();
                if (isPerfectColorProduct() && !TextUtils.isEmpty(shoppingUrl)) {
                    if (!TextUtils.isEmpty(colorSuffix) && PanelDataCenter.getPaletteBeautyMode(getId()) == BeautyMode.LIP_STICK) {
                        return URI.create(shoppingUrl + getLipstickProductId());
                    }
                    if (PanelDataCenter.getPaletteBeautyMode(getId()) == BeautyMode.SKIN_TONER) {
                        return URI.create(shoppingUrl + getFoundationProductId());
                    }
                    return URI.create(shoppingUrl + getId());
                }
                return EMPTY_URI;
            }
            SkuMetadata.ItemInfo info = getItemInfo();
            return info != null ? info.getShoppingUri() : EMPTY_URI;
        }

        /** The name shown for the color in place of its own (e.g. a finish's name); empty keeps its own. */
        private volatile String colorName = "";

        /** The shared NONE, EMPTY and DEFAULT colors keep their own names. */
        public void setColorName(String colorName) {
            // A null name is stored as "", which makes getName fall back on the item or palette
            // name.
            if (this != NONE && this != EMPTY && this != DEFAULT) {
                this.colorName = colorName != null ? colorName : "";
            }
        }

        /** The GUID of the SKU's item for this color; {@link #getItemGuid()}. */
        public String c() {
            return getItemGuid();
        }

        public void setColorSuffix(String colorSuffix) {
            this.colorSuffix = colorSuffix;
        }

        public String getColorSuffix() {
            return colorSuffix;
        }

        /**
         * The name the SKU gives this color, else the palette's own name.
         */
        public String getName() {
            // The override name first, then the SKU item's non-empty name, then the palette data's
            // own name.
            if (!TextUtils.isEmpty(colorName)) {
                return colorName;
            }
            SkuMetadata.ItemInfo info = getItemInfo();
            return info != null && !TextUtils.isEmpty(info.getName()) ? info.getName() : getData().getName();
        }

        /** The title the panels show for the color: its name ({@link #getName()}). */
        public String getTitle() {
            return getName();
        }

        /**
         * The color number stored for the palette, or "" when none is stored.
         */
        public String getColorNumber() {
            // Reads the database on each call; a missing row or number gives "".
            PaletteInfoDao.PaletteInfo info = PaletteInfoDao.query(AppContextHolder.getReadableDatabase(), getId());
            return info != null && info.getColorNumber() != null ? info.getColorNumber() : "";
        }

        /**
         * Whether the palette is one the user made.
         */
        public boolean isCustom() {
            return getData().getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
        }
    }

    public static final class PatternData extends SkuProduct<YMKPrimitiveData.Pattern> {
        /**
         * Compared by identity like ColorSku's constants; all three belong to the built-in SKU.
         */
        public static final PatternData NONE = new PatternData(SkuManager2.PERFECT_SKU,
                YMKPrimitiveData.Pattern.NULL.getGuid());
        public static final PatternData EMPTY = new PatternData(SkuManager2.PERFECT_SKU,
                YMKPrimitiveData.Pattern.EMPTY.getGuid());
        /**
         * The built-in default pattern, offered as the first item of the pattern lists.
         */
        public static final PatternData DEFAULT = new PatternData(SkuManager2.PERFECT_SKU,
                YMKPrimitiveData.Pattern.DEFAULT.getGuid());
        private final ColorSku palette;
        private final BeautyMode beautyMode;

        @Override
        YMKPrimitiveData.Pattern loadData() {
            return getPatternData();
        }

        public PatternData(SkuMetadata sku, String id) {
            // These constructors pair the pattern with no palette; the two-argument one also
            // leaves the mode UNDEFINED.
            this(ColorSku.NONE, sku, id, BeautyMode.UNDEFINED);
        }

        public PatternData(SkuMetadata sku, String id, BeautyMode beautyMode) {
            this(ColorSku.NONE, sku, id, beautyMode);
        }

        public PatternData(ColorSku palette, SkuMetadata sku, String id, BeautyMode beautyMode) {
            super(sku, id);
            this.palette = palette;
            this.beautyMode = beautyMode;
        }

        YMKPrimitiveData.Pattern getPatternData() {
            // Never returns null: an id PanelDataCenter doesn't know is tried as a bundled asset
            // when a mode is set, and otherwise becomes Pattern.NULL.
            YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(getId());
            if (pattern == null && beautyMode != null) {
                pattern = createAssetPattern();
            }
            return pattern == null ? YMKPrimitiveData.Pattern.NULL : pattern;
        }

        private YMKPrimitiveData.Pattern createAssetPattern() {
            // Only when MakeupAssetUnit knows an asset for the id and mode. It then builds a
            // built-in 2D pattern from the asset file, with the colored wig model when the asset
            // says it is colored.
            MakeupAssetUnit.Asset asset = MakeupAssetUnit.find(getId(), beautyMode);
            return asset != null
                    ? new YMKPrimitiveData.Pattern("", 1.0F, beautyMode, YMKPrimitiveData.SourceType.DEFAULT,
                    false, "assets://makeup/" + asset.getFileName(), null, null, null,
                    YMKPrimitiveData.EyebrowMode.NONE, "", YMKPrimitiveData.TextureSupportedMode.TWO_D,
                    YMKPrimitiveData.HiddenInRoom.NO, true, YMKPrimitiveData.WigColoringMode.NONE,
                    YMKPrimitiveData.FaceArtLayer2.NO,
                    asset.isColored() ? YMKPrimitiveData.WigModelMode.COLORED : YMKPrimitiveData.WigModelMode.NONE,
                    YMKPrimitiveData.EyebrowMode.NONE, YMKPrimitiveData.HairDyePatternType.NONE, -1.0F, -1.0F) : null;
        }

        /** The beauty mode the pattern was made for; UNDEFINED for patterns of no mode. */
        public String getPatternGuid() {
            return getGuid();
        }

        public YMKPrimitiveData.Pattern getPrimitivePattern() {
            return getPrimitive();
        }

        public BeautyMode getBeautyMode() {
            // A null mode is reported as UNDEFINED.
            return beautyMode != null ? beautyMode : BeautyMode.UNDEFINED;
        }

        /** The pattern of a pattern product is the product itself. */
        @Override
        public PatternData getPattern() {
            return this;
        }

        @Override
        public boolean isPaired() {
            // Paired means the pattern was listed for a specific palette.
            return palette != ColorSku.NONE;
        }

        @Override
        public String toString() {
            return "PatternData [" + super.toString() + "]";
        }

        /** Whether the pattern is a real pick, not one of the NONE, EMPTY or DEFAULT placeholders. */
        public boolean isModified() {
            return this != NONE && this != EMPTY && this != DEFAULT;
        }

        /** Whether the user may pick the pattern: it is known and not hidden from the feature room. */
        public boolean isSelectable() {
            // Loads the pattern data, which is never null, and rejects both the NULL placeholder
            // and patterns hidden in the room.
            final YMKPrimitiveData.Pattern pattern = getPatternData();
            return pattern != YMKPrimitiveData.Pattern.NULL && pattern.getHiddenInRoom() != YMKPrimitiveData.HiddenInRoom.YES;
        }

        /** Whether the pattern can be worn in more than one colour set. */
        public boolean hasColorOptions() {
            // Both option checks query PanelDataCenter on every call.
            return PanelDataCenter.queryPanelData(getId()).getColorCount() > 1;
        }

        /** Whether the pattern comes in more than one size (one mask per size). */
        public boolean hasSizeOptions() {
            return PanelDataCenter.queryPanelData(getId()).size() > 1;
        }

        /** Whether the pattern's SKU offers it in more than one style (item). */
        public boolean hasStyleOptions() {
            final SkuMetadata sku = getSku();
            // True when the SKU lists more than one item.
            return sku != null && sku.getItems().size() > 1;
        }
    }

    /** The shade of a color, known by its key (the shade id of the SKU's item). */
    public static final class ShadeInfo {
        private final String key;

        ShadeInfo(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public static final class ColorQuery {
        final List<Integer> colors;
        final int firstValue;
        final int secondValue;

        private ColorQuery(ColorQueryBuilder builder) {
            // Copies the builder's colors, so the query is immutable once built.
            colors = ImmutableList.copyOf(builder.colors);
            firstValue = builder.firstValue;
            secondValue = builder.secondValue;
        }

        public List<Integer> getColors() {
            return colors;
        }

        public int getColor() {
            // -1 when no color was set.
            return !colors.isEmpty() ? colors.get(0) : -1;
        }

        public int getFirstValue() {
            return firstValue;
        }

        public int getSecondValue() {
            return secondValue;
        }

        /** The first value is the intensity. */
        public int getIntensity() {
            return firstValue;
        }

        public int getProgress() {
            return getIntensity();
        }

        /** For eye color the second value is the size. */
        public int getSize() {
            return secondValue;
        }

        /** The resolved color value, -1 when unset. */
        public int getValue() {
            return getColor();
        }

        public static class ColorQueryBuilder {
            /**
             * Unset values are -1, the same sentinel GeneralUnit.buildColorQuery checks for.
             */
            private Collection<Integer> colors = Collections.emptyList();
            private int firstValue = -1;
            private int secondValue = -1;

            public ColorQueryBuilder setColors(Collection<Integer> colors) {
                // ImmutableList.copyOf copies the collection and throws NullPointerException on a
                // null element.
                this.colors = ImmutableList.copyOf(colors);
                return this;
            }

            public ColorQueryBuilder setColor(int color) {
                return setColors(Collections.singleton(color));
            }

            public ColorQueryBuilder setFirstValue(int firstValue) {
                this.firstValue = firstValue;
                return this;
            }

            public ColorQueryBuilder setSecondValue(int secondValue) {
                this.secondValue = secondValue;
                return this;
            }

            /** The second value is the shine. */
            public ColorQueryBuilder setShine(int shine) {
                return setSecondValue(shine);
            }

            public ColorQuery build() {
                return new ColorQuery(this);
            }
        }
    }

    public abstract static class SkuProduct<T> implements Selectable<T> {
        /**
         * The empty URI is the "no link" value; the methods below compare against it with equals.
         */
        static final URI EMPTY_URI = URI.create("");
        /**
         * Written once per product under dataLock; volatile makes the loaded value visible to
         * every thread without the lock.
         */
        private volatile T cachedData;
        private final Object dataLock = new Object();
        private final SkuMetadata sku;
        private final String id;

        SkuProduct(SkuMetadata sku, String id) {
            this.sku = sku;
            this.id = id;
        }

        public SkuMetadata getSku() {
            return this.sku;
        }

        public final T getData() {
            // Double-checked locking: the volatile read skips the lock once loaded, and the second
            // check under dataLock makes concurrent first calls load only once. A null from
            // loadData is not cached, so it is loaded again next time.
            if (cachedData == null) {
                synchronized (this.dataLock) {
                    if (cachedData == null) {
                        cachedData = this.loadData();
                    }
                }
            }
            return cachedData;
        }

        public final Single<T> getDataAsync() {
            // Loads on an io thread when nothing is cached; a cached value is re-emitted, and both
            // paths deliver on an io thread.
            if (cachedData == null) {
                return Single.fromCallable(this::loadDataBlocking)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io());
            }
            return Single.just(cachedData)
                    .observeOn(Schedulers.io());
        }

        private T loadDataBlocking() throws Exception {
            return getData();
        }

        public String getId() {
            return this.id;
        }

        public String getSkuId() {
            return getSkuGuid();
        }

        // Whether the product's serial (color number) is shown on its palette, pattern or color item.
        public boolean showsSerialOnPalette() {
            return false;
        }

        public boolean showsSerialOnPattern() {
            return false;
        }

        public boolean showsSerialOnColor() {
            return false;
        }

        public String getSkuGuid() {
            return this.sku.getGuid();
        }

        public String getSkuType() {
            return this.sku.getType();
        }

        public SkuMetadata.ItemInfo getItemInfo() {
            // Looks up the SKU item with the product's id, white-list aware.
            if (isPaired()) {
                return SkuManager2.getDefaultSkuUnit().getSkuItem(getSkuGuid(), getId(),
                        SkuController.isInWhiteList(getSkuGuid()));
            }
            return SkuManager2.getDefaultSkuUnit().getSkuItem(getSkuGuid(), getId(),
                    SkuController.isInWhiteList(getSkuGuid()));
        }

        public SkuInfo.ButtonAction getButtonAction() {
            // Every button action reads as UNDEFINED unless shopping is enabled in the video
            // consultation utility.
            if (!VideoConsultationUtility.getInstance().isShoppingEnabled()) {
                return SkuInfo.ButtonAction.UNDEFINED;
            }
            return SkuManager2.getDefaultSkuUnit().getButtonAction(getSkuGuid(), SkuController.isInWhiteList(getSkuGuid()));
        }

        public SkuInfo.ButtonImage getButtonImage() {
            return SkuManager2.getDefaultSkuUnit().getButtonImage(getSkuGuid(),
                    SkuController.isInWhiteList(getSkuGuid()));
        }

        public int getButtonImageResId() {
            // The feature mode comes from the beauty mode of the SKU's type and its sub type. The
            // button image's name then selects the resource.
            BeautyMode mode = SkuTemplateUtils.getBeautyMode(getSku().getType());
            return SkuTemplateUtils.getButtonImageResId(SkuBeautyMode.FeatureMode.of(mode.getFeatureType(), ItemSubType.from(mode, sku.getSubType())),
                    getButtonImage().name);
        }

        public boolean isBuiltin() {
            return SkuManager2.isPerfectSku(this.getSku());
        }

        public boolean isPerfectColorProduct() {
            return PerfectColorProductHelper.getInstance().getProductNames().contains(getId());
        }

        public boolean isFeatured() {
            if (isBuiltin()) {
                return false;
            }
            final SkuMetadata.ItemInfo info = this.getItemInfo();
            return info != null && info.isFeatured();
        }

        /**
         * A built-in product can be shopped only as a known perfect-color product. A SKU product
         * needs item info, the SHOPPING button action and a non-empty shopping URI.
         */
        public boolean canShop() {
            if (isBuiltin()) {
                return isPerfectColorProduct();
            }
            return hasSkuInfo() && isButtonAction(SkuInfo.ButtonAction.SHOPPING)
                    && !EMPTY_URI.equals(this.getShoppingUri());
        }

        public URI getShoppingUri() {
            if (isBuiltin()) {
                String shoppingUrl = NetworkConfig.getShoppingUrl();
                if (isPerfectColorProduct() && !TextUtils.isEmpty(shoppingUrl)) {
                    return URI.create(shoppingUrl + getId());
                }
                return EMPTY_URI;
            }
            final SkuMetadata.ItemInfo info = this.getItemInfo();
            return (info != null) ? info.getShoppingUri() : EMPTY_URI;
        }

        public boolean canGetFreeSample() {
            // Built-in products never qualify, because isButtonAction rejects them.
            return hasSkuInfo() && isButtonAction(SkuInfo.ButtonAction.FREE_SAMPLE)
                    && !getFreeSampleUri().equals(EMPTY_URI);
        }

        public URI getFreeSampleUri() {
            if (isBuiltin()) {
                return EMPTY_URI;
            }
            final SkuMetadata.ItemInfo info = this.getItemInfo();
            return (info != null) ? info.getFreeSampleUri() : EMPTY_URI;
        }

        public boolean hasMoreInfo() {
            return hasSkuInfo() && isButtonAction(SkuInfo.ButtonAction.MORE_INFO)
                    && !getMoreInfoUri().equals(EMPTY_URI);
        }

        public URI getMoreInfoUri() {
            if (isBuiltin()) {
                return EMPTY_URI;
            }
            final SkuMetadata.ItemInfo info = this.getItemInfo();
            return (info != null) ? info.getMoreInfoUri() : EMPTY_URI;
        }

        public boolean isPurchasable() {
            // Needs item info, no video consultation, an e-commerce link for the SKU and item, and
            // a product preview id.
            return getItemInfo() != null
                    && !VideoConsultationUtility.isEnabled()
                    && SkuManager2.getInstance().getEcLink(getSkuGuid(), getItemInfo().getGuid()) != null
                    && getProductId() != null
                    ;
        }

        public Long getProductId() {
            if (isBuiltin()) {
                return null;
            }
            return SkuManager2.getInstance().getProductPreviewId(getSkuGuid());
        }

        private boolean isButtonAction(SkuInfo.ButtonAction action) {
            return !isBuiltin() && action == this.getButtonAction();
        }

        private boolean hasSkuInfo() {
            return this.getItemInfo() != null;
        }

        @Override
        public String toString() {
            // Building the string starts a background load of the data when it isn't cached yet,
            // so logging a product (as logState does) also prefetches it. Errors go to the RxUtils
            // error logger.
            final StringBuilder builder = new StringBuilder("mSku={" + this.getSku() + "}, mID='" + this.id + "'");
            if (this.cachedData == null) {
                builder.append(", mData=null, fetch later...");
                // Send a request to prefetch
                this.getDataAsync().subscribe(Functions.emptyConsumer(),
                        RxUtils.ERROR_LOGGER
                );
            } else {
                builder.append(", mData=" + this.cachedData);
            }
            return builder.toString();
        }

        /** The product's data (palette or pattern); {@link #getData()}. */
        public final T getItem() {
            return getData();
        }

        /** {@link #getData()}, as the engine's primitive. */
        public final T getPrimitive() {
            return getData();
        }

        /** {@link #getData()}, the descriptor of the product. */
        public final T getDescriptor() {
            return getData();
        }

        /** The product's own id (palette or pattern GUID). */
        public String getGuid() {
            return getId();
        }

        /** The type of the product's SKU. */
        public String getType() {
            return getSkuType();
        }

        /** The SKU the product belongs to. */
        public SkuMetadata getSkuInfo() {
            return getSku();
        }

        /** The SKU's item for the product; {@link #getItemInfo()}. */
        public SkuMetadata.ItemInfo getSkuItem() {
            return getItemInfo();
        }

        /** The GUID of the SKU's item for the product, or the product's own id when the SKU lists none. */
        public String getItemId() {
            final SkuMetadata.ItemInfo info = getItemInfo();
            return info != null ? info.getGuid() : getId();
        }

        /** {@link #getItemId()}. */
        public String getItemGuid() {
            return getItemId();
        }

        /** The product's id within its SKU (palette or pattern GUID); {@link #getId()}. */
        public String getSubSkuId() {
            return getId();
        }

        /** The product's own id (palette or pattern GUID); {@link #getGuid()}. */
        public String f() {
            return getGuid();
        }

        /** The pattern of the product: none here; palettes and patterns give theirs. */
        public PatternData getPattern() {
            // ColorSku returns its paired pattern and PatternData returns itself; any other
            // product reports null.
            return null;
        }

        public URI getShoppingCartUri() {
            return getShoppingUri();
        }

        public boolean hasShoppingCart() {
            return !EMPTY_URI.equals(getShoppingUri());
        }

        public boolean hasFreeSample() {
            return !EMPTY_URI.equals(getFreeSampleUri());
        }

        /** The shopping link as text, "" when there is none. */
        public String getShopUrl() {
            return getShoppingUri().toString();
        }

        /** Whether the product is bought in a web shop: a SKU product whose button is the shopping one. */
        public boolean isWebShopItem() {
            return isButtonAction(SkuInfo.ButtonAction.SHOPPING);
        }

        public boolean hasWebShopLink() {
            return hasShoppingCart();
        }

        /** The type the try-it link of the product names: its SKU's type. */
        public String getTryItUrl() {
            return getSkuType();
        }

        /** Whether the product was marked new and not yet seen. */
        public boolean isNew() {
            // Looks the product's id up as a pattern, whatever the product kind.
            return PanelDataCenter.isPatternNew(getId());
        }

        /** The engine data of the product (its palette or pattern), loaded on first use. */
        public final T getPrimitiveData() {
            return getData();
        }

        /** A "hot" product is one its SKU features. */
        public boolean isHot() {
            return isFeatured();
        }

        /** Whether the product's button opens its shop: a shopping action with a link. */
        public boolean hasShop() {
            return canShop();
        }

        public boolean isShopAvailable() {
            return canShop();
        }

        public boolean hasShopUri() {
            return canShop();
        }

        public URI getShopUri() {
            return getShoppingUri();
        }

        /** Buying now goes to the product's shopping link (present when hasShoppingCart). */
        public boolean hasBuyNowUri() {
            return hasShoppingCart();
        }

        public URI getBuyNowUri() {
            return getShoppingUri();
        }

        public URI getShopNowUri() {
            return getShoppingUri();
        }

        public boolean hasMoreInfoUri() {
            return hasMoreInfo();
        }

        /** The free gift is the product's free sample. */
        public URI getFreeGiftUri() {
            return getFreeSampleUri();
        }

        /**
         * Called at most once per successful load by getData, under dataLock.
         */
        abstract T loadData();
    }

    interface Selectable<T> {
        boolean isPaired();
    }

    @FunctionalInterface
    public interface ShowCondition {
        /**
         * The default condition for SkuBuilder; it always allows showing.
         */
        ShowCondition ALWAYS = () -> always();

        static boolean always() {
            return true;
        }

        boolean canShow();
    }

    public interface SkuUpdate {
        /**
         * NONE overrides onFinish with a no-op, so unlike the default method it does not call
         * onSuccess.
         */
        SkuUpdate NONE = new SkuUpdate() {
            @Override
            public void onStart() {}

            @Override
            public void onFinish() {}
        };

        /**
         * Same no-op update under the name some panels use.
         */
        SkuUpdate DEFAULT = NONE;

        default void onStart() {}

        /**
         * By default, finishing counts as success; implementors that override onFinish lose that
         * call.
         */
        default void onFinish() { onSuccess(); }

        /** The update was applied. */
        default void onSuccess() {}

        /** The update could not be applied. */
        default void onFailure() {}

        /** A chosen option was applied by the user. */
        default void onApplied() {}

        /** The chooser closed without applying. */
        default void onDismissed() {}
    }

    /**
     * Implemented by the camera and brand panels and registered by their SkuBuilder constructors.
     */
    public interface SkuSeriesListener {
        void onPaletteCountChanged(SkuController panel, int paletteCount);
    }

    /**
     * Implemented by the editing panel and registered by its SkuBuilder constructor.
     */
    public interface ItemCountListener {
        void onItemCountChanged(SkuController panel, int itemCount);
    }

    public interface SkuItemChangeCallback {
        void onItemChanged(SkuController skuPanel, SkuMetadata sku);
    }

    /**
     * Fired by onSkuSelected after the change callback, with the update the caller passed.
     */
    public interface SkuSeriesUpdateCallback {
        void onSeriesChange(SkuController skuPanel, SkuMetadata sku, boolean showPanel, SkuUpdate update);
    }

    public interface SkuSeriesChangeCallback {
        void onSeriesChange(SkuController skuPanel, SkuMetadata sku, boolean showPanel);
    }
}
