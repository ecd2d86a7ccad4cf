/*
 * Runs a brand and SKU picker: a brand button (BrandViews) opens a vendor menu and a series grid,
 * and taps in them select a SKU through the SkuController. setController stores the controller,
 * counts an activation and runs the subclass's initView, which builds its lists and shows or hides
 * the panel. setSeekBars must come before any vendor visibility change or updateSeekBar. Vendors
 * scrolled into view and vendors tapped are tallied by name into count and URI maps, which
 * LivePanel's and Editing's onSeriesChanged send as analytics and then clear. LivePanel and its
 * two consultation subclasses serve the camera, and Editing serves the photo editor.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.check.NullChecks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFeatureRoomOperationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.BannerClickEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.BrandDownloadEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.BrandSelectEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CameraFeatureEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomBrandIconImpression;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FirstBrandClickEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.HairCamBrandIconImpression;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.HairCamBrandListImpression;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamBrandIconImpression;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamBrandListImpression;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SeriesStatsEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SkuSelectionEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SkuStatsEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SkuStatsWithFeatureEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.VendorSelectEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads.AdUnitBundle;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.AppPreferences;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photozoompage.imageloader.PhotoLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.VisibleItemTracker;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CustomerLogoFetcher;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerPrefs;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.MultiBrandBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.OneBrandBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.WatermarkToolbar;

import ui.IndicatorView;

/**
 * Base of every panel here. Subclasses supply the beauty mode, the item subtype, their reactions
 * to show and hide, their analytics and their change listener. This class owns the shared views,
 * the tally maps and the selection path through applySku.
 */
public abstract class SkuPanel
{
    /**
     * Stays null until setController runs. Most methods dereference it without a check, so nothing
     * beyond construction and bindListeners may run before the controller is set.
     */
    protected SkuController controller;

    /**
     * Static, so every panel instance in the process shares one count. setController raises it
     * once per call, except where Editing skips eyelashes. Nothing in this class resets it, so it
     * keeps rising from panel to panel.
     */
    protected static int activationCount;
    /**
     * The try-more hint in Editing is shown only when the shared activation count equals one
     * of these values.
     */
    private static final Set<Integer> SPECIAL_COUNTS = ImmutableSet.of(1, 5, 10);

    /**
     * Hosts the panel. It supplies the activity, starts intents and feeds PermissionChecker.a,
     * whose pass() result gates the visibility changes and each shimmer pulse.
     */
    private final Fragment fragment;
    private final View panelView;
    /**
     * Created only by setSeekBars and null until then. setVendorVisibility and updateSeekBar call
     * it without a check.
     */
    private SkuSeekBarController seekBarController;

    /**
     * Passed to the series resource ids by the base getResourceId. MultiBrandPanel and
     * OneBrandPanel override getResourceId and never read it.
     */
    private boolean useAltLayout;
    /**
     * Built by the initVendorAdapter and initBrandVendors variants. While it is null,
     * refreshVendors records nothing, and resetVisibleItems skips the reset.
     */
    protected VisibleItemTracker visibleItemTracker;

    protected final BrandViews brandViews;

    private final View skuMaskView;
    protected final View skuMenuContainer;
    protected final View vendorMenuContainer;
    protected final RecyclerView vendorMenu;
    protected final IndicatorView vendorIndicator;
    protected final View seriesContainer;
    protected final RecyclerView seriesGrid;
    private final View closeBtnContainer;

    /**
     * Read only by Editing.updateBrandTryMore, where true suppresses the hint. The
     * updateBrandViews of LivePanel and Editing set it back to false after each refresh, so it
     * lasts for at most one refresh.
     */
    protected boolean skipSeries;
    /**
     * GUID of the SKU the brand button last showed. updateBrandViews and MultiBrandPanel.onHide
     * compare it with the current selection to decide whether onPageSelected sends impressions.
     * clear() empties it, so the next refresh counts as a change.
     */
    protected String lastSkuId = "";
    /**
     * Tallies sent and cleared by onSeriesChanged. skuCounts and skuUris come from tapped vendors
     * (recordCounts), and brandCounts and brandUris come from vendors scrolled into view
     * (recordUris). Both kinds are keyed by localized vendor name. The two feature maps are sent
     * and cleared along with them.
     */
    protected final Map<Long, Integer> featureCounts = new HashMap<>();
    protected final Map<String, Integer> skuCounts = new HashMap<>();
    protected final Map<String, String> skuUris = new HashMap<>();
    protected final Map<Long, Integer> featureBrandCounts = new HashMap<>();
    protected final Map<String, Integer> brandCounts = new HashMap<>();
    protected final Map<String, String> brandUris = new HashMap<>();
    /**
     * Set when a series cell is picked and by markPendingReturn. The onHide of MultiBrandPanel and
     * OneBrandPanel consume it with getAndSet(false), so each pick moves accessibility to the back
     * button only once.
     */
    protected AtomicBoolean pendingReturn = new AtomicBoolean(false);
    /** The title the controller set for the brand bar; "" uses the SKU's own name. */
    protected String title = "";
    /**
     * Changed only through setMode, which takes an enum index.
     */
    private SkuPanelModeType mode = SkuPanelModeType.SKU;


    /**
     * Each findViewById may return null when the layout lacks that id, which is why later methods
     * check these fields before use. The mask is kept out of accessibility, and the close button
     * gets its spoken description here.
     */
    SkuPanel(Fragment _fragment, View _panelView)
    {
        fragment = _fragment;
        panelView = _panelView;
        // Must follow the fragment assignment, because getActivity reads the fragment. BrandViews
        // needs its own ids to exist, since its constructor reads the text colour and backgrounds
        // straight away.
        brandViews = new BrandViews(getActivity(), panelView);
        skuMaskView = panelView.findViewById(R.id.skuMaskView);
        skuMenuContainer = panelView.findViewById(R.id.sku_menu_container);
        vendorMenuContainer = panelView.findViewById(R.id.skuVendorMenuContainer);
        vendorMenu = (RecyclerView)panelView.findViewById(R.id.skuVendorMenu);
        vendorIndicator = (IndicatorView)panelView.findViewById(R.id.skuVendorMenuIndicatorView);
        seriesContainer = panelView.findViewById(R.id.skuSeriesContainer);
        seriesGrid = (RecyclerView)panelView.findViewById(R.id.skuSeriesGridView);
        closeBtnContainer = panelView.findViewById(R.id.skuCloseBtnContainer);
        if (skuMaskView != null) {
            skuMaskView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        if (null != closeBtnContainer) {
            closeBtnContainer.setContentDescription(AppContext.c().getString(R.string.content_desc_app_camera_hide_brand_selector));
        }
    }

    /**
     * The live panels return null when the host panel is not of the expected type. The value is
     * passed to the seek-bar controller by updateSeekBar.
     */
    abstract ItemSubType getItemSubType();
    abstract BeautyMode getBeautyMode();

    /**
     * Each initView calls this first. The brand button opens the panel through onSkuClick, while
     * the mask and the close button both commit any pending grid choice and then hide.
     */
    protected void bindListeners() {
        brandViews.setClickListener(this::onSkuClick);
        if (skuMaskView != null) {
            skuMaskView.setOnClickListener(this::onMaskClick);
        }
        if (null != closeBtnContainer) {
            closeBtnContainer.setOnClickListener(this::onCloseClick);
        }
    }

    /**
     * resetSeriesSelection runs before hide, so a grid highlight that differs from the
     * controller's selection is applied while the lists still exist.
     */
    private void onMaskClick(View view) {
        resetSeriesSelection();
        hide();
    }

    /**
     * Same sequence as a tap on the mask: commit the grid choice, then hide.
     */
    private void onCloseClick(View view) {
        resetSeriesSelection();
        hide();
    }

    /**
     * Tap on the brand button. Each subclass logs what it needs and then opens the panel with
     * show.
     */
    abstract void onSkuClick(View closedView);

    /**
     * Sends a vendor-choice event for the given SKU GUID from the brand tallies. The
     * implementations return early when either brand map is empty.
     */
    abstract void applyPage(String uri);

    void setTouchListener(View.OnTouchListener listener) {
        brandViews.setTouchListener(listener);
    }

    final Activity getActivity()
    {
        return fragment.getActivity();
    }

    final void startIntent(Intent activityIntent) {
        fragment.startActivity(activityIntent);
    }

    /**
     * The order is required. The controller is stored before onActivate, because
     * Editing.onActivate asks it for the subtype. initView then reads SKUs, vendors and the
     * selection from it. Each call counts as one more activation.
     */
    void setController(SkuController _controller)
    {
        controller = _controller;
        onActivate();
        initView();
    }

    /**
     * Editing overrides this to skip counting for eyelashes, which changes when the 1st, 5th
     * and 10th activations fall.
     */
    protected void onActivate() {
        // Pre-increment of the shared counter, so the third activation anywhere in the process
        // reads 3.
        ++activationCount;
    }

    /**
     * Starts the subclass's open animation if there is one. onShow then runs at once, without
     * waiting for the animation, and the controller is told afterwards.
     */
    public void show() {
        AnimatorSet animatorSet = createShowAnimator();
        if (animatorSet != null) {
            animatorSet.start();
        }
        onShow();
        controller.onShow();
    }

    /**
     * Unlike show, this defers onHide to the end of the hide animation when there is one, so the
     * views change only after the slide. The controller is told at once, before onHide.
     */
    public void hide() {
        AnimatorSet animatorSet = createHideAnimator();
        if (animatorSet != null) {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onHide();
                }
            });
            animatorSet.start();
        } else {
            onHide();
        }
        controller.onHide();
    }

    abstract void onShow();

    abstract void onHide();

    /**
     * Toggles the vendor menu, series, close button and mask together. In accessibility mode the
     * mask is forced to GONE, whatever visibility was asked for.
     */
    protected void updateVisibility(int visibility) {
        setVendorVisibility(visibility);
        setSeriesVisibility(visibility);
        setCloseVisibility(visibility);
        setMaskVisibility(ConsultationModeUnit.isAccessibilityMode() ? View.GONE : visibility);
    }

    /**
     * A tapped vendor adds one to skuCounts under its name, and its order value goes into skuUris.
     */
    protected void recordCounts(SkuInfo3 skuInfo) {
        countKey(skuCounts, skuInfo);
        putUri(skuUris, skuInfo);
    }

    /**
     * A vendor that scrolled into view adds one to brandCounts, and its order value goes into
     * brandUris.
     */
    private void recordUris(SkuInfo3 skuInfo) {
        countKey(brandCounts, skuInfo);
        putUri(brandUris, skuInfo);
    }

    /**
     * Raises the count under the vendor's localized name, starting at 1, and ignores vendors whose
     * name is empty. Example: three taps on vendor A leave A → 3.
     */
    private static void countKey(Map<String, Integer> map, SkuInfo3 skuInfo) {
        if (!skuInfo.getLocalizedName().isEmpty()) {
            Integer count = map.get(skuInfo.getLocalizedName());
            if (null != count) {
                map.put(skuInfo.getLocalizedName(), count + 1);
            } else {
                map.put(skuInfo.getLocalizedName(), 1);
            }
        }
    }

    /**
     * Stores the vendor's order value as text under its name and overwrites any earlier entry, so
     * only the latest value per name survives.
     */
    private static void putUri(Map<String, String> map, SkuInfo3 skuInfo) {
        if (!skuInfo.getLocalizedName().isEmpty()) {
            // a vendor other than the default one that still carries the default id is reported as -2
            if (!SkuInfo3.DEFAULT.getLocalizedName().equals(skuInfo.getLocalizedName()) && skuInfo.getOrder() == SkuInfo3.DEFAULT.getOrder()) {
                map.put(skuInfo.getLocalizedName(), String.valueOf(-2L));
            } else {
                map.put(skuInfo.getLocalizedName(), String.valueOf(skuInfo.getOrder()));
            }
        }
    }

    /**
     * Does nothing when the layout has no vendor menu or the PermissionChecker.a(fragment) check
     * fails. Opening the menu records the newly visible vendors and hides the seek bars. Closing
     * it resets the tracker and re-evaluates the seek bars. The container's visibility is set
     * first because updateSeekBar reads it.
     */
    final void setVendorVisibility(int visibility)
    {
        if (vendorMenuContainer != null && PermissionChecker.a(fragment).pass()) {
            vendorMenuContainer.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                refreshVendors();
                seekBarController.setVisible(false);
            } else {
                resetVisibleItems();
                updateSeekBar();
            }
            controller.logState("SkuPanel", "[setVendorVisibility]", "visibility=" + visibility);
        }
    }

    /**
     * Passes each position that collectNewlyVisible returns to recordUris. It runs when the menu
     * opens and on every scroll. It assumes the menu's adapter is a SkuVendorAdapter.
     */
    private void refreshVendors() {
        if (null == visibleItemTracker) return;
        for (Integer position : visibleItemTracker.collectNewlyVisible()) {
            recordUris(((SkuVendorAdapter) vendorMenu.getAdapter()).getDisplayedItem(position).getVendor());
        }
    }


    /**
     * Clears the tracker's record of seen positions, so the next time the menu opens its vendors
     * can be collected again.
     */
    private void resetVisibleItems() {
        if (visibleItemTracker != null) {
            visibleItemTracker.reset();
        }
    }

    /**
     * Same gate as setVendorVisibility, but without any seek-bar or tracker handling.
     */
    final void setSeriesVisibility(int visibility)
    {
        if (seriesContainer != null && PermissionChecker.a(fragment).pass()) {
            seriesContainer.setVisibility(visibility);
            controller.logState("SkuPanel", "[setSeriesVisibility]", "visibility=" + visibility);
        }

    }

    /**
     * The close button is optional, so a layout without it is skipped quietly.
     */
    public final void setCloseVisibility(int visibility)
    {
        if (null != closeBtnContainer) {
            closeBtnContainer.setVisibility(visibility);
        }
    }

    /**
     * Turns the two ways of closing the panel, the close button and the mask, on or off together.
     */
    public final void setControlsEnabled(boolean isEnabled)
    {
        if (closeBtnContainer != null) {
            closeBtnContainer.setEnabled(isEnabled);
        }

        if (skuMaskView != null) {
            skuMaskView.setEnabled(isEnabled);
        }
    }

    /**
     * Shows or hides the optional mask behind the menus; a missing mask is skipped.
     */
    public final void setMaskVisibility(int visibility) {
        if (null != skuMaskView) {
            skuMaskView.setVisibility(visibility);
        }

    }

    /**
     * Redraws the grid only while it has a highlighted item. The grid's adapter must already be a
     * SkuSeriesAdapter, because it is not null-checked here.
     */
    protected final void refreshSeries()
    {
        if (seriesGrid != null) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter)seriesGrid.getAdapter();
            if (adapter.hasSelectedItem()) {
                adapter.refresh();
            }
        }
    }

    /**
     * Moves the grid highlight to the given SKU. The grid is redrawn only when updateSelection
     * reports a change, so asking for the current highlight costs nothing.
     */
    final void refreshSeriesItem(SkuMetadata sku) {
        if (seriesGrid != null && seriesGrid.getAdapter() != null) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter)seriesGrid.getAdapter();
            int position = adapter.indexOfSku(sku);
            if (adapter.updateSelection(position)) {
                adapter.refresh();
            }
        }
    }

    /**
     * Binds the brand button to the controller's brand UI, image path and SKU label. The download
     * state picks the thumbnail or the tool image in bindBrand. The shimmer pulse then plays.
     * Subclasses override or extend this method.
     */
    void updateBrandViews() {
        brandViews.bindBrand(controller.getBrandUi(), controller.getSkuImagePath(), controller.getSkuLabel(controller.getSelectedSku()), SkuController.isDownloadComplete(controller.getSelectedSku()));
        brandViews.startShimmer();
    }

    /**
     * Acts only in exclusive mode. A SKU-set selection hides the whole brand button. With at most
     * one vendor, the badge, hint and indicator are hidden and the button stops taking taps.
     */
    void updateCloseButton() {
        if (!ExclusiveModeUnit.isActive())
            return;
        if ("SKU_SET_SKU_ID".equals(controller.getSelectedSku().getGuid())) {
            brandViews.setFlipperVisibility(View.GONE);
            return;
        }

        if (getVendorCount() <= 1) {
            // INVISIBLE, not GONE, so these views keep their layout space.
            brandViews.setBrandIndicatorVisibility(View.INVISIBLE);
            brandViews.setTryMoreVisibility(View.INVISIBLE);
            brandViews.setBrandNumberVisibility(View.INVISIBLE);
            brandViews.setClickable(false);
        }
    }

    /**
     * Remembers the current selection, so the next updateBrandViews or MultiBrandPanel.onHide can
     * tell whether it changed.
     */
    void saveSkuId() {
       lastSkuId = controller.getSelectedSku().getGuid();
    }

    /**
     * No grid means nothing to do, and a grid without an adapter is logged with a stack trace and
     * skipped. When the highlighted cell's GUID differs from the controller's selection, selectSku
     * applies it, which also rebuilds the series.
     */
    private void resetSeriesSelection() {
        if (seriesGrid != null) {
            if (null == seriesGrid.getAdapter()) {
                Log.g("SkuPanel", "Series Adapter shouldn't be null", new Throwable());
                return;
            }

            SkuSeriesAdapter seriesAdapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            if (seriesAdapter.hasSelectedItem()) {
                SkuMetadata sku = seriesAdapter.getSelectedItem().sku;
                if (!controller.getSelectedSku().getGuid().equals(sku.getGuid())) {
                    selectSku(seriesAdapter.getSelectedItem().sku);
                }
            }
        }
    }

    /**
     * Detaches the adapter, changes its orientation and attaches it again, so the RecyclerView
     * drops its current view holders and binds new ones with the new orientation.
     */
    public void setSeriesOrientation(int skuGridOrientation) {
        if (seriesGrid != null && seriesGrid.getAdapter() != null && seriesGrid.getAdapter() instanceof SkuSeriesAdapter) {
            final SkuSeriesAdapter seriesAdapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            seriesGrid.setAdapter(null);
            seriesAdapter.setOrientation(skuGridOrientation);
            seriesGrid.setAdapter(seriesAdapter);
        }
    }

    /**
     * The badge is INVISIBLE rather than GONE when hidden, so the layout keeps its space.
     */
    final void updateBrandBar(boolean showIntro)
    {
        brandViews().setBrandNumberVisibility(shouldShowBrandBar(showIntro) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Highlights the row of the selected SKU's vendor. Whatever indexOfVendor returns for an
     * unknown vendor is passed on unchanged. The adapter is assumed to be a SkuVendorAdapter.
     */
    void updateVendorSelection() {
        if (vendorMenu == null) {
            return;
        }
        SkuVendorAdapter adapter = (SkuVendorAdapter) vendorMenu.getAdapter();
        adapter.setSelectedPosition(adapter.indexOfVendor(controller.getSelectedSku().getVendor()));
    }

    /**
     * False whenever showIntro is false or the controller has no SKUs, and always false in
     * consultation mode. Otherwise it is true when there are several vendors and this mode's brand
     * was never clicked, or when video consultation is on and there is more than one SKU. Example:
     * showIntro true, 3 vendors, not clicked and not in consultation gives true.
     */
    final boolean shouldShowBrandBar(boolean showIntro) {
        return (!showIntro || !controller.hasSkus(controller.getSkus())) ?
                false : !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() &&
                (getVendorCount() > 1 && !isBrandClicked() ||
                        VideoConsultationUtility.isEnabled() && controller.getSkus().size() > 1);
    }

    protected final BrandViews brandViews() {
        return brandViews;
    }

    /**
     * Needs at least two units; only the first two are used. A second call replaces the earlier
     * controller.
     */
    void setSeekBars(SeekBarUnit... seekBarUnits) {
        seekBarController = new SkuSeekBarController(seekBarUnits[0], seekBarUnits[1]);
    }

    abstract boolean isBrandClicked();

    /**
     * The seek bars appear only when all four hold: the controller has a custom selection, the
     * vendor menu is missing or not visible, the selection is not the SKU-set entry, and a SKU
     * exists. Any other case hides them.
     */
    void updateSeekBar() {
        if (controller.hasCustomSelection()
                && ((vendorMenuContainer == null || vendorMenuContainer.getVisibility() != View.VISIBLE))
                && !"SKU_SET_SKU_ID".equals(controller.getSelectedSku().getGuid())
                && controller.hasSku()) {
            seekBarController.updateVisibility(getItemSubType(), controller.getPatternHolder(), controller.getPaletteHolder());
        } else {
            seekBarController.setVisible(false);
        }
    }

    /**
     * Makes the next onHide of a consultation panel move accessibility to the back button.
     */
    public void markPendingReturn() {
        pendingReturn.set(true);
    }

    /** Starts an activity from the panel's fragment. */
    final void startActivity(Intent activityIntent) {
        startIntent(activityIntent);
    }

    /** The grid events of the panel, passed on to its change listener. */
    final SkuUnit.GridPanel getGridPanel() {
        return new SkuUnit.GridPanel() {
            @Override
            public void onMoreInfoClicked(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature) {
                getChangeListener().onMoreInfoClick(product, eventFeature);
            }

            @Override
            public void onShoppingCartClicked(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature) {
                getChangeListener().onPurchaseClick(product, eventFeature);
            }

            @Override
            public void onFreeSampleClicked(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature) {
                getChangeListener().onFreeSampleClick(product, eventFeature);
            }

            @Override
            public void onShopClicked(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature) {
                getChangeListener().onPurchaseClick(product, eventFeature);
            }

            @Override
            public void onOpenExtraDownload() {
                getChangeListener().onDownload();
            }
        };
    }

    /** The root view of the panel. */
    final View getRootView() {
        return panelView;
    }

    /** Shows or hides the series container, if the layout has one. */
    final void showSeriesContainer(boolean visible) {
        if (seriesContainer != null) {
            seriesContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Whether the panel can take a selection: it has its controller and, when a SKU is required,
     * the controller has one selected.
     */
    final boolean canApply(boolean requireSku) {
        return controller != null && (!requireSku || controller.hasSku());
    }

    /** The visibility of the SKU menu (View.GONE when the layout has none). */
    final int getState() {
        return skuMenuContainer != null ? skuMenuContainer.getVisibility() : View.GONE;
    }

    /** Redraws the vendor and series lists from their adapters' data. */
    final void notifyDataChanged() {
        if (vendorMenu != null && vendorMenu.getAdapter() != null) {
            vendorMenu.getAdapter().notifyDataSetChanged();
        }
        if (seriesGrid != null && seriesGrid.getAdapter() != null) {
            seriesGrid.getAdapter().notifyDataSetChanged();
        }
    }

    /** After a template was applied: the vendor, brand bar and close button follow its SKU. */
    final void onItemPicked() {
        updateVendorSelection();
        updateBrandViews();
        updateCloseButton();
    }

    /**
     * Null becomes the empty string, so MultiBrandPanel can test it with TextUtils.isEmpty and
     * fall back to the SKU label.
     */
    final void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    /** Drops the series list and forgets the last SKU shown. */
    final void clear() {
        if (seriesGrid != null) {
            seriesGrid.setAdapter(null);
        }
        lastSkuId = "";
    }

    /** The mode of the list, by its index in SkuPanelModeType (0 for single SKUs). */
    final void setMode(int index) {
        mode = SkuPanelModeType.values()[index];
    }

    final SkuPanelModeType getMode() {
        return mode;
    }

    /** The number of columns of the series grid; 1 for a list. */
    final int getColumnCount() {
        if (seriesGrid != null && seriesGrid.getLayoutManager() instanceof GridLayoutManager) {
            return ((GridLayoutManager) seriesGrid.getLayoutManager()).getSpanCount();
        }
        return 1;
    }

    void setAltLayout(boolean useAltLayout) {
        this.useAltLayout = useAltLayout;
    }

    void setSkipFlag(boolean skipFlag) { skipSeries = skipFlag; }

    /**
     * Counts the rows of the vendor adapter, and gives 0 when there is no menu or no adapter yet,
     * as in OneBrandPanel, which never builds one.
     */
    int getVendorCount() {
        if (null != vendorMenu && null != vendorMenu.getAdapter()) {
            return vendorMenu.getAdapter().getItemCount();
        } else {
            return 0;
        }
    }

    /**
     * Needs both the grid and its adapter, since neither is null-checked.
     */
    int getSeriesCount() {
        return seriesGrid.getAdapter().getItemCount();
    }

    abstract void initView();

    abstract SkuPanelChangeListener getChangeListener();

    abstract void onSeriesChanged();

    abstract void onPageSelected();

    /**
     * Each scroll re-checks which vendors became visible, so the brand tallies follow what the
     * user scrolled past. Every call adds one more listener, and vendorMenu must exist.
     */
    protected void addScrollListener() {
        vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                refreshVendors();
            }
        });
    }

    /**
     * The items come in two groups. First come any SKU-set samples of the current vendor. Then,
     * unless the colour-picker downloader is active and samples exist, come the controller's SKUs
     * of that same vendor. For the default vendor, only PERFECT_SKU is considered. Example: no
     * samples and vendor X with SKUs a and b gives [a, b].
     */
    List<SkuItem> buildSeriesItems(SkuMetadata current) {
        List<SkuItem> items = new ArrayList<>();
        List<SkuMetadata> allSamples = controller.getSkuSetUnit().getSkuMetadataList(current.getVendor());

        if (!CollectionUtils.a(allSamples)) {
            for (SkuMetadata sample: allSamples) {
                // Every sample gets the two-colour tab label and the hair menu icon, with true as
                // its thumbnail flag, where regular SKUs take isDownloadComplete.
                items.add(new SkuItem(sample, ResourceUtils.e(R.string.hair_dye_multi_color_tab_two_colors), SkuSetUnit.hairMenuIcon, true));
            }
        }

        // Regular SKUs are left out only when both hold: the colour-picker downloader is active
        // and the vendor has samples.
        if (!SkuDownloader.ColorPickerSkuDownloader.isActive() || CollectionUtils.a(allSamples)) {
            for (SkuMetadata listItem: SkuInfo3.DEFAULT.getLocalizedName().equals(current.getVendor()) ? Collections.singletonList(SkuManager2.PERFECT_SKU) : controller.getSkus()) {
                if (listItem.getVendor().equals(current.getVendor())) {
                    items.add(new SkuItem(listItem, controller.getSkuLabel(listItem), controller.getSkuThumbPath(listItem), SkuController.isDownloadComplete(listItem)));
                }
            }
        }

        return items;
    }

    /**
     * Builds a new adapter for the current SKU's vendor and replaces the grid's adapter. Cells use
     * the two-row style when the brand setting's two-row product list contains the current feature
     * mode key.
     */
    void showSeries(SkuMetadata current) {
        boolean eyeshadow = false;

        List<String> brandKeys = ConsultationModeUnit.getBrandSetting().getProductNameTwoRowList();
        if (!CollectionUtils.a(brandKeys)) {
            eyeshadow = brandKeys.contains(getFeatureModeKey());
        }

        // In the base getResourceId, perfect SKUs get the perfect layout and others the brand
        // layout. The consultation subclasses ignore this flag.
        final SkuSeriesAdapter adapter = new SkuSeriesAdapter(getActivity(), buildSeriesItems(current), getResourceId(SkuManager2.isPerfectSku(current)), eyeshadow);

        // The highlight is set before the adapter is attached, so the first bind already shows the
        // selected cell.
        final int index = adapter.indexOfSku(current);
        adapter.updateSelection(index);
        // Picking a cell applies its SKU without rebuilding the series (updateSubItems false) and
        // marks a pending return before the panel closes. When a hide animator exists, hide is
        // posted 100 ms later; otherwise it runs at once.
        adapter.setTriggerListener(0, new BaseRecyclerAdapter.TriggerListener() {
            @Override public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder c) {
                adapter.setSelectedPosition(c.getAdapterPosition());
                applySku(adapter.getSelectedItem().sku, true, false, SkuController.SkuUpdate.NONE);
                pendingReturn.set(true);
                if (createHideAnimator() != null) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 100L);

                } else {
                    hide();
                }
                return true;
            }
        });

        if (seriesGrid != null) {
            Log.b("SkuPanel", "seriesAdapter.getItemCount(): " + adapter.getItemCount());
            seriesGrid.setAdapter(adapter);
            // Brings the highlighted SKU's cell into view.
            RecyclerViewHelper.scrollToPosition(seriesGrid, index);
        }
    }

    /**
     * The base panels have no animation. Null makes show run onShow immediately and hide run
     * onHide immediately.
     */
    protected AnimatorSet createShowAnimator()
    {
        return null;
    }

    protected AnimatorSet createHideAnimator()
    {
        return null;
    }

    /**
     * The alt-layout flag is applied to the ids before reading, so the perfect or brand layout
     * returned reflects useAltLayout.
     */
    protected int getResourceId(boolean isPerfect) {
        SkuResources.ResourceIds resource = SkuResources.of(getBeautyMode()).getSeriesIds();

        resource.setAltLayout(useAltLayout);

        return isPerfect ? resource.getPerfectLayout() : resource.getBrandLayout();
    }

    /**
     * Refines two modes by subtype. Eyelashes with the EYELASHES subtype report FakeEyelashes, and
     * face contour with HIGHLIGHT reports FaceHighlight. Every other case falls back to the mode's
     * own event feature.
     */
    protected YMKFeatures.EventFeature getEventFeature()
    {
        if (getBeautyMode() == BeautyMode.EYE_LASHES) {
            if (controller.containsSubType(ItemSubType.EYELASHES)) {
                return YMKFeatures.EventFeature.FakeEyelashes;
            }
        } else if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
            if (controller.containsSubType(ItemSubType.HIGHLIGHT)) {
                return YMKFeatures.EventFeature.FaceHighlight;
            }
        }

        return getBeautyMode().getEventFeature();
    }

    /**
     * Key looked up in the brand setting's two-row product list by showSeries and bindBrand. When
     * mode.c() equals FeatureType.EYE_LASH it comes from mode.d().a(), otherwise from
     * mode.c().toString().
     */
    private String getFeatureModeKey()
    {
        SkuBeautyMode.FeatureMode mode = controller.getFeatureMode();
        if (mode.c() == SkuBeautyMode.FeatureType.EYE_LASH) {
            return mode.d().a();
        } else {
            return mode.c().toString();
        }
    }

    /**
     * Applies a SKU with a seek-bar update and a series rebuild, with the NONE update options.
     */
    protected void selectSku(SkuMetadata sku)
    {
        applySku(sku, true, true, SkuController.SkuUpdate.NONE);
    }

    /**
     * Raises the SKU's download priority first, even when it is already selected. Otherwise the
     * controller selects it and the series is rebuilt when asked. The vendor highlight, brand
     * button, close button and watermark then follow the new selection, in that order.
     */
    protected void applySku(SkuMetadata sku, boolean updateSeekBar, boolean updateSubItems, SkuController.SkuUpdate options)
    {
        SkuManager2.getInstance().boostPriorityAsync(sku.getGuid());

        // Compares references, not equals: an equal but different SkuMetadata instance counts as a
        // new selection. Re-picking the same object only runs the options' finish callback.
        if (controller.getSelectedSku() == sku) {
            options.onFinish();
            return;
        }

        controller.onSkuSelected(sku, updateSeekBar, options);
        if (updateSubItems) {
            showSeries(controller.getSelectedSku());
        }
        updateVendorSelection();
        updateBrandViews();
        updateCloseButton();
        updateWatermark(sku);
    }

    /**
     * A SKU without a vendor turns the watermark off. Otherwise the watermark is on only when a
     * series image path exists for the vendor. Consultation mode looks the path up with its own
     * country and the CONSULTATION type, and other modes with the helper's country code and
     * GENERAL.
     */
    private static void updateWatermark(SkuMetadata sku) {
        if (TextUtils.isEmpty(sku.getVendor())) {
            WatermarkToolbar.WatermarkToolbarState.setEnabled(false);
        } else {
            final CustomerLogoFetcher.SkuSeriesType skuSeriesType = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()
                    ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION
                    : CustomerLogoFetcher.SkuSeriesType.GENERAL;
            final String country = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()
                    ? QuickLaunchPreferenceHelper.QuickLaunchDefaults.getCountry()
                    : QuickLaunchPreferenceHelper.getCountryCode();
            WatermarkToolbar.WatermarkToolbarState.setEnabled(!TextUtils.isEmpty(CustomerLogoFetcher.getSkuSeriesImagePath(skuSeriesType, sku.getVendor(), country)));
        }
    }

    /**
     * What a panel's SKU list shows: single SKUs, or SKU sets.
     */
    public enum SkuPanelModeType {
        SKU,
        SKU_SET
    }

    /**
     * Picks which child of the brand flipper shows and how the image and text are bound. NORMAL
     * shows child 0 and binds both the image and the name. MORE and CUSTOM only switch to children
     * 1 and 2 and leave the image and text as they were.
     */
    enum BrandUI
    {
        NORMAL
                {
                    @Override
                    void showFlipper(ViewFlipper flipper)
                    {
                        flipper.setDisplayedChild(0);
                    }

                    // One crop setting shared by every brand image loaded through NORMAL.
                    private final PhotoLoader.CropOptions CROP_BRAND_IMAGE = new PhotoLoader.SquareCropOptions(9);

                    // Loads the brand image into the given view and makes it visible; bindBrand
                    // has already chosen the thumbnail or the tool image.
                    @Override
                    void bindImage(ImageLoader2 imageLoader, ImageView image, String uri)
                    {
                        imageLoader.loadUrlWithListener(uri, image, CROP_BRAND_IMAGE);
                        image.setVisibility(View.VISIBLE);
                    }

                    // Only in consultation mode, a true third argument gives t6dp text on two
                    // lines and false gives t9dp on one line. bindBrand fills that argument from
                    // the two-row list, whatever the parameter is called. An empty name leaves the
                    // text INVISIBLE, so it keeps its space.
                    @Override
                    void bindText(TextView textView, String name, boolean showFlip)
                    {
                        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                            if (showFlip) {
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.b(R.dimen.t6dp));
                                textView.setLines(2);
                            } else {
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.b(R.dimen.t9dp));
                                textView.setLines(1);
                            }
                        }
                        textView.setVisibility(TextUtils.isEmpty(name) ? View.INVISIBLE : View.VISIBLE);
                        textView.setText(name);
                    }
                },
        MORE
                {
                    @Override
                    void showFlipper(ViewFlipper flipper)
                    {
                        flipper.setDisplayedChild(1);
                    }

                    @Override
                    void bindImage(ImageLoader2 imageLoader, ImageView image, String uri)
                    {
                    }

                    @Override
                    void bindText(TextView textView, String name, boolean showFlip)
                    {
                    }
                },
        CUSTOM
                {
                    @Override
                    void showFlipper(ViewFlipper flipper)
                    {
                        flipper.setDisplayedChild(2);
                    }

                    @Override
                    void bindImage(ImageLoader2 imageLoader, ImageView image, String uri)
                    {
                    }

                    @Override
                    void bindText(TextView textView, String name, boolean showFlip)
                    {
                    }
                };

        /**
         * Each constant switches the flipper to its own child index.
         */
        abstract void showFlipper(ViewFlipper flipper);

        abstract void bindImage(ImageLoader2 imageLoader, ImageView toolViewImage, String uri);

        abstract void bindText(TextView textView, String catalogName, boolean showFlip);
    }

    /**
     * Plays a sweep-and-fade pulse on a view a set number of times, one after another, each posted
     * 100 ms after the previous one ends. The view is held weakly, and the token is checked before
     * each pulse, so a collected view or a failed check ends the chain. Example: pulse(2) plays
     * two pulses.
     */
    public static final class PulseAnimator
    {
        private final PromisedTaskUtils.TokenTask tokenTask;
        /**
         * Pulses still to play, counting the one in progress. It drops by one when each pulse
         * ends.
         */
        private int pendingCount;
        private final WeakReference<View> viewRef;
        /**
         * The same runnable is posted for every pulse, and the end listener it attaches keeps the
         * chain going.
         */
        private final Runnable pulseRunnable = new Runnable() {
            @Override
            public void run() {
                Animator animator = createPulseAnimator();
                if (animator == null) {
                    return;
                }
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        --pendingCount;
                        if (pendingCount > 0) {
                            schedulePulse(pendingCount);
                        }
                    }
                });
            }
        };


        /**
         * Holds only a weak reference, so a pending pulse does not keep a detached view alive.
         */
        public PulseAnimator(View view, PromisedTaskUtils.TokenTask tokenTask) {
            viewRef = new WeakReference<>(view);
            this.tokenTask = tokenTask;
        }

        /**
         * One pulse.
         */
        public void pulse() {
            pulse(1);
        }

        /**
         * A count of 0 or less still plays one pulse, because the count is only tested after the
         * first pulse ends. Example: pulse(0) → one pulse, then pendingCount -1 stops.
         */
        public void pulse(int count) {
            schedulePulse(count);
        }

        /**
         * Overwrites any remaining count, so calling pulse during a chain restarts its countdown.
         * Nothing is posted once the view has been collected or tokenTask.pass() fails.
         */
        private void schedulePulse(int count) {
            pendingCount = count;
            final View shimmerView = viewRef.get();
            if (tokenTask.pass() && shimmerView != null) {
                shimmerView.postDelayed(pulseRunnable, 100L);
            }
        }

        /**
         * Pivots on the view's centre. For 720 ms the view moves from minus to plus half its size,
         * scales 0 → 3 → 0 and fades from 0.8 to 0.7. A 600 ms step with no values follows before
         * the set ends. Example: a 40×20 px view sweeps from (-20, -10) to (20, 10). The set
         * starts here, and the caller adds its end listener afterwards.
         */
        private Animator createPulseAnimator() {
            View shimmerView = viewRef.get();
            if (null == shimmerView) return null;
            float centerX = shimmerView.getWidth() / 2.0F;
            float centerY = shimmerView.getHeight() / 2.0F;
            shimmerView.setPivotX(centerX);
            shimmerView.setPivotY(centerY);
            AnimatorSet animators = new AnimatorSet();
            animators.playSequentially(
                    ObjectAnimator.ofPropertyValuesHolder(
                            shimmerView,
                            PropertyValuesHolder.ofFloat("Alpha", 0.8F, 0.75F, 0.7F),
                            PropertyValuesHolder.ofFloat("TranslationX", -centerX, centerX),
                            PropertyValuesHolder.ofFloat("TranslationY", -centerY, centerY),
                            PropertyValuesHolder.ofFloat("ScaleX", 0.0F, 3.0F, 0.0F),
                            PropertyValuesHolder.ofFloat("ScaleY", 0.0F, 3.0F, 0.0F))
                            .setDuration(720L),
                    ObjectAnimator.ofPropertyValuesHolder(
                            shimmerView).setDuration(600L)
            );
            animators.start();
            return animators;
        }
    }

    /**
     * One cell of the series grid. useThumbnail is true for SKU-set samples and follows
     * isDownloadComplete for regular SKUs.
     */
    static class SkuItem implements ListAdapter.ListItem
    {
        SkuMetadata sku;
        String label;
        String imageUrl;
        boolean useThumbnail;

        public SkuItem(SkuMetadata sku, String label, String imageUrl, boolean useThumbnail) {
            this.sku = sku;
            this.label = label;
            this.imageUrl = imageUrl;
            this.useThumbnail = useThumbnail;
        }
    }

    /**
     * Consultation camera panel with many brands. Its vendor menu is a horizontally paged grid
     * with a dot indicator. Opening slides the menu up and hides the listed camera containers from
     * accessibility, and closing restores them.
     */
    static class MultiBrandPanel extends SkuPanel.LivePanel
    {
        private final MultiBrandBasePanel multiBrandPanel;
        private final ViewGroupHelper viewGroupHelper;

        MultiBrandPanel(final MultiBrandBasePanel cameraBase)
        {
            super(cameraBase);
            multiBrandPanel = cameraBase;
            // The brand button is drawn activated but disabled, as OneBrandPanel also does.
            brandViews.flipper.setActivated(true);
            brandViews.flipper.setEnabled(false);
            // Groups the camera containers whose accessibility is switched off while this panel is
            // open.
            this.viewGroupHelper = ViewGroupHelper.a(getActivity(), R.id.liveCameraCategoryContainer, R.id.cameraMediaButtonContainer, R.id.cameraBottomBarContainer, R.id.consultationCameraButtonContainer);
        }

        /**
         * Unlike LivePanel, there is no readiness check, no brand-click bookkeeping and no
         * brand-bar update: it only logs the feature event and opens.
         */
        @Override
        void onSkuClick(View closedView)
        {
            sendFeatureEvent();
            show();
        }

        @Override
        ItemSubType getItemSubType() {
            return panel instanceof MultiBrandBasePanel ? ((MultiBrandBasePanel) panel).getSubItemType() : null;
        }

        /**
         * After the shared open, the vendor menu is hidden again when there is at most one vendor,
         * unless the brand wall must always show. The controls are disabled when there are no
         * SKUs. The menu then pages to the selected vendor's page.
         */
        @Override
        void onShow()
        {
            updateVisibility(View.VISIBLE);
            setVendorVisibility(controller.getVendorInfos().size() <= 1 && !ConsultationModeUnit.isAlwaysShowBrandWall() ? View.GONE: View.VISIBLE);
            setControlsEnabled(!controller.hasNoSkus());
            scrollToVendor(SkuVendorAdapter.Live.getPageIndex(((BaseRecyclerAdapter)vendorMenu.getAdapter()).getSelectedPosition()));
        }

        /**
         * Page impressions fire only when the selection changed since the last close, and the
         * selection is saved afterwards. A pending return from a grid pick sends accessibility to
         * the back button; otherwise the camera controller, if any, resumes.
         */
        @Override
        void onHide()
        {
            updateVisibility(View.INVISIBLE);

            if (!lastSkuId.equalsIgnoreCase(controller.getSelectedSku().getGuid())) {
                onPageSelected();
            }
            saveSkuId();
            if (pendingReturn.getAndSet(false)) {
                AccessibilityHelper.sendAccessibilityEventById(getActivity(), R.id.onebrand_back_button);
            } else {
                CameraController cameraController = panel.getCameraController();
                if (cameraController != null) {
                    cameraController.onResume();
                }
            }
        }

        /**
         * Builds the vendor grid before the series, because buildSeriesItems here may read the
         * first vendor from it. It ends with show, so this panel opens right away.
         */
        @Override
        protected void initView() {
            bindListeners();

            initVendorAdapter();
            showSeries(controller.getSelectedSku());

            updateBrandViews();
            updateCloseButton();

            show();
        }

        /**
         * After the base show, hides the grouped containers and their descendants from
         * accessibility and repositions the bars.
         */
        @Override
        public void show() {
            super.show();
            viewGroupHelper.applyToAll(new ViewGroupHelper.ViewAction[]{view -> hideAccessibility(view)});
            MultiBrandBasePanel.positionBars(getActivity());
        }

        private static void hideAccessibility(View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        /**
         * The containers become accessible again and the reading order is rebuilt right away,
         * without waiting for the hide animation.
         */
        @Override
        public void hide() {
            super.hide();
            viewGroupHelper.applyToAll(new ViewGroupHelper.ViewAction[]{view -> showAccessibility(view)});
            multiBrandPanel.onReadingOrderSetup(getActivity());
        }

        private static void showAccessibility(View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * For the default vendor, the first vendor in the menu is used instead, so the menu needs
         * at least one item. An empty vendor name adds nothing in the name pass. When the name
         * pass finds no SKU and the name is empty, SKUs with a non-zero matching vendor id are
         * taken. Example: name "" and id 12 gives every SKU whose vendor id is 12.
         */
        @Override
        List<SkuItem> buildSeriesItems(SkuMetadata current) {
            List<SkuItem> items = new ArrayList<>();

            String vendorName = !SkuInfo3.DEFAULT.getLocalizedName().equals(current.getVendor()) ? current.getVendor() : ((SkuVendorAdapter) vendorMenu.getAdapter()).getItemAt(0).getVendor().getLocalizedName();
            long vendorId = !SkuInfo3.DEFAULT.getLocalizedName().equals(current.getVendor()) ? current.getVendorId() : ((SkuVendorAdapter) vendorMenu.getAdapter()).getItemAt(0).getVendor().getOrder();

            // match by vendor name first, fall back to the vendor id when the name is empty
            for (SkuMetadata item : controller.getSkus()) {
                if (!TextUtils.isEmpty(vendorName) && item.getVendor().equals(vendorName)) {
                    items.add(new SkuItem(item, controller.getSkuLabel(item), controller.getSkuThumbPath(item), SkuController.isDownloadComplete(item)));
                }
            }

            if (!CollectionUtils.a(items)) {
                return items;
            }

            for (SkuMetadata item : controller.getSkus()){
                if (TextUtils.isEmpty(vendorName) && vendorId != 0L && item.getVendorId().longValue() == vendorId) {
                    items.add(new SkuItem(item, controller.getSkuLabel(item), controller.getSkuThumbPath(item), SkuController.isDownloadComplete(item)));
                }
            }

            return items;
        }

        /**
         * Slides the SKU menu from one container height below into place in 200 ms. The height is
         * read when the animator is built. When the slide ends, the first vendor cell gets
         * accessibility focus.
         */
        @Override
        protected AnimatorSet createShowAnimator()
        {
            AnimatorSet animators = new AnimatorSet().setDuration(200L);

            animators.playTogether(ObjectAnimator.ofPropertyValuesHolder(
                    skuMenuContainer,
                    PropertyValuesHolder.ofFloat("TranslationY", skuMenuContainer.getHeight(), 0.0F)));

            animators.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Accessibility focus moves to the first vendor
                    // once the slide ends.
                    AccessibilityHelper.performAction(vendorMenu.getChildAt(0), AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                }
            });
            return animators;
        }

        /**
         * Reverse slide over 200 ms. hide waits for it before onHide, and the grid-pick handler
         * sees it as a hide animator and delays hide by 100 ms.
         */
        @Override
        protected AnimatorSet createHideAnimator()
        {
            AnimatorSet animators = new AnimatorSet().setDuration(200L);
            animators.playTogether(ObjectAnimator.ofPropertyValuesHolder(
                    skuMenuContainer, PropertyValuesHolder.ofFloat("TranslationY", 0.0F, skuMenuContainer.getHeight())));
            return animators;
        }

        /**
         * Ignores isPerfect and useAltLayout; only accessibility mode chooses the layout.
         */
        @Override
        protected int getResourceId(boolean isPerfect)
        {
            return SkuResources.of(getBeautyMode()).getSeriesIds().getMultiBrandLayout(ConsultationModeUnit.isAccessibilityMode());
        }

        /**
         * Uses the SKU label only when no title is set and the mode is not eye shadow. Otherwise
         * the title is used, even an empty one, which leaves the text INVISIBLE. The badge and
         * indicator are always GONE. The styling checks accessibility mode first, then a luxury
         * brand in consultation mode, and otherwise restores the defaults.
         */
        @Override
        void updateBrandViews() {
            String vendorName;
            if (TextUtils.isEmpty(title) && controller.beautyMode != BeautyMode.EYE_SHADOW) {
                vendorName = controller.getSkuLabel(controller.getSelectedSku());
            } else {
                vendorName = title;
            }
            brandViews.bindBrand(controller.getBrandUi(), controller.getSkuImagePath(), vendorName, false);
            brandViews.setBrandNumberVisibility(View.GONE);
            brandViews.setBrandIndicatorVisibility(View.GONE);
            brandViews.startShimmer();
            if (ConsultationModeUnit.isAccessibilityMode()) {
                brandViews.highlightAccessibility();
            } else if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && SkuController.isLuxuryBrand(controller.getSelectedSku())) {
                brandViews.setTextWhite();
                brandViews.highlightLuxury();
            } else {
                brandViews.setTextDefault();
                brandViews.resetHighlight();
            }
        }

        /**
         * Adds paging on top of the base impression listener: a fling moves by about one menu
         * width, and an idle scroll snaps to a page start.
         */
        @Override
        protected void addScrollListener() {
            super.addScrollListener();
            vendorMenu.setOnTouchListener(new View.OnTouchListener() {
                GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // Flinging left (negative velocity) scrolls by the page start's left plus
                        // one menu width, and flinging right by its left minus one. The result is
                        // then pulled into the range from -width to width. Example: width 600 and
                        // left -200 give 400 for a left fling, and for a right fling -800,
                        // corrected to -200.
                        View currentViewSelected = findSelectedView();
                        int newX;
                        if (velocityX < 0) {
                            newX = currentViewSelected.getLeft() + vendorMenu.getWidth();
                        } else {
                            newX = currentViewSelected.getLeft() - vendorMenu.getWidth();
                        }

                        if (newX > vendorMenu.getWidth()) {
                            newX = newX - vendorMenu.getWidth();
                        }

                        if (newX < -vendorMenu.getWidth()) {
                            newX = newX + vendorMenu.getWidth();
                        }

                        vendorMenu.smoothScrollBy(newX, 0);
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                    super.onScrollStateChanged(recyclerView, state);
                    // Only the idle state matters. After the snap scroll, the next idle state
                    // finds the page aligned and updates the indicator.
                    if (state == RecyclerView.SCROLL_STATE_IDLE) {
                        View currentViewSelected = findSelectedView();
                        // snap the page back unless it is already aligned
                        if (currentViewSelected.getLeft() != 0 && currentViewSelected.getLeft() != 2) {
                            vendorMenu.smoothScrollBy(currentViewSelected.getLeft(), 0);
                        } else {
                            vendorIndicator.setIndex(getSelectedIndex());
                        }
                    }
                }
            });
        }

        /**
         * The Live adapter decides the row count of a horizontal grid, so vendors page sideways.
         * The indicator always has at least one dot and is GONE for a single page. Its last setup
         * argument is 5 dp in pixels, doubled and divided by density, which is always 10.
         */
        @Override
        void initVendorAdapter() {
            visibleItemTracker = new VisibleItemTracker(vendorMenu);
            SkuVendorAdapter.Live adapter = new SkuVendorAdapter.Live(getActivity(), buildVendors());
            vendorMenu.setLayoutManager(new GridLayoutManager(getActivity(), adapter.getRowCount(), LinearLayoutManager.HORIZONTAL, false));
            vendorMenu.setAdapter(adapter);
            addScrollListener();
            updateVendorSelection();
            final Resources resources = vendorIndicator.getResources();
            final float dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, resources.getDisplayMetrics());
            IndicatorView.setup(vendorIndicator, Math.max(adapter.getPageCount(), 1), R.drawable.shape_indicator_dot_n_vendor_menu,
                    R.drawable.shape_indicator_dot_p_vendor_menu, 2.0F * dotSize / resources.getDisplayMetrics().density);
            vendorIndicator.setCount(Math.max(adapter.getPageCount(), 1));
            vendorIndicator.setVisibility(adapter.getPageCount() <= 1 ? View.GONE : View.VISIBLE);
            // A vendor tap highlights and records the vendor, enables the close controls, takes
            // that vendor's first SKU in controller order, shows its series, selects it and
            // notifies the controller.
            adapter.setTriggerListener(SkuVendorAdapter.Live.ViewType.VENDOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder c) {
                    adapter.setSelectedPosition(c.getAdapterPosition());
                    SkuInfo3 skuInfo = adapter.getDisplayedItem(adapter.getSelectedPosition()).getVendor();
                    recordCounts(skuInfo);
                    setControlsEnabled(true);
                    // This falls back to the built-in sku if no sku has the tapped vendor's
                    // name.
                    SkuMetadata newSelectedSku = null;
                    for (SkuMetadata metadata : controller.getSkus()) {
                        if (metadata.getVendor().equals(skuInfo.getLocalizedName())) {
                            newSelectedSku = metadata;
                            break;
                        }
                    }
                    if (newSelectedSku == null) {
                        newSelectedSku = SkuManager2.PERFECT_SKU;
                    }
                    if (seriesGrid != null) {
                        showSeries(newSelectedSku);
                    }
                    selectSku(newSelectedSku);
                    controller.notifySkuSelected(newSelectedSku);
                    return true;
                }
            });
        }

        /**
         * Orders the list from getVendorInfos by the vendor's position in the brand wall CMS ids.
         * When that list is empty, the item ids of the customer logo entries are used. Vendors in
         * neither list get -1 and sort first, and Collections.sort keeps ties in their given
         * order. Example: ids [30, 10] and orders 10, 30, 99 give 99, 30, 10.
         */
        List<SkuInfo3> buildVendors() {
            final List<Long> orderList = ConsultationModeUnit.getBrandSetting().getBrandWallCmsIds();
            final List<SkuEntry> orderNameList = ConsultationModeUnit.getBrandSetting().getCustomerLogoSkus();
            final List<Long> sortIndex = !CollectionUtils.a(orderList)
                    ? orderList
                    : !CollectionUtils.a(orderNameList)
                            ? Lists.transform(orderNameList, input -> toSortKey(input))
                            : Collections.<Long>emptyList();
            List<SkuInfo3> list = controller.getVendorInfos();
            Collections.sort(list, new Comparator<SkuInfo3>() {
                @Override
                public int compare(SkuInfo3 lhs, SkuInfo3 rhs) {
                    return indexOfLuxury(lhs) - indexOfLuxury(rhs);
                }

                int indexOfLuxury(SkuInfo3 vendor) {
                    for (int i = 0; i < sortIndex.size(); ++i) {
                        if (vendor.getOrder() == sortIndex.get(i).longValue()) {
                            return i;
                        }
                    }
                    return -1;
                }
            });
            return list;
        }

        private static Long toSortKey(SkuEntry skuInfo)
        {
            return skuInfo.itemId;
        }

        /**
         * Returns the first attached child whose adapter position starts a page, or null when none
         * does.
         */
        View findSelectedView() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) vendorMenu.getLayoutManager();
            for (int i = 0; i < layoutManager.getChildCount(); ++i) {
                View view = layoutManager.getChildAt(i);
                if (SkuVendorAdapter.Live.isPageStart(layoutManager.getPosition(view))) {
                    return view;
                }
            }
            return null;
        }

        /**
         * Same search as findSelectedView, but returns the child's index among attached views, or
         * -1.
         */
        int findSelectedPosition() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) vendorMenu.getLayoutManager();
            for (int i = 0; i < layoutManager.getChildCount(); ++i) {
                View view = layoutManager.getChildAt(i);
                if (SkuVendorAdapter.Live.isPageStart(layoutManager.getPosition(view))) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Page index of the first attached page start. With no children, -1 is passed to
         * getPageIndex.
         */
        int getSelectedIndex() {
            return SkuVendorAdapter.Live.getPageIndex(vendorMenu.getChildCount() > 0 ? vendorMenu.getChildAdapterPosition(vendorMenu.getChildAt(findSelectedPosition())) : -1);
        }

        /**
         * The indicator moves at once. The scroll is posted and covers whole menu widths from the
         * current page. Example: from page 0 to page 2 with a 600 px menu, it scrolls 1200 px.
         */
        void scrollToVendor(final int index) {
            final int old = getSelectedIndex();
            vendorIndicator.setIndex(index);
            vendorMenu.post(new Runnable() {
                @Override
                public void run() {
                    vendorMenu.smoothScrollBy((index - old) * vendorMenu.getWidth(), 0);
                }
            });
        }
    }

    /**
     * Consultation camera panel for a single brand. No vendor adapter is built, the grid lists
     * every controller SKU, and opening or closing only toggles the series.
     */
    static class OneBrandPanel extends SkuPanel.LivePanel
    {
        OneBrandPanel(final OneBrandBasePanel cameraBase)
        {
            super(cameraBase);
            brandViews.flipper.setActivated(true);
            brandViews.flipper.setEnabled(false);
        }

        /**
         * Null when the host panel is not a OneBrandBasePanel.
         */
        @Override
        ItemSubType getItemSubType() {
            return panel instanceof OneBrandBasePanel ? ((OneBrandBasePanel) panel).getItemSubType() : null;
        }

        @Override
        void onSkuClick(View closedView)
        {
            show();
        }

        /**
         * Opens the series and gives accessibility focus to the first grid cell, so seriesGrid
         * must exist.
         */
        @Override
        void onShow()
        {
            updateVisibility(View.VISIBLE);
            AccessibilityHelper.performAction(seriesGrid.getChildAt(0), AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }

        /**
         * Unlike MultiBrandPanel, it sends no impressions and does not resume the camera.
         */
        @Override
        void onHide()
        {
            updateVisibility(View.INVISIBLE);
            if (pendingReturn.getAndSet(false)) {
                AccessibilityHelper.sendAccessibilityEventById(getActivity(), R.id.onebrand_back_button);
            }
        }

        /**
         * With no vendor adapter, getVendorCount reports 0, so updateCloseButton in exclusive mode
         * hides the brand extras. It ends with show, so the panel opens at once.
         */
        @Override
        protected void initView() {
            bindListeners();

            showSeries(controller.getSelectedSku());

            updateBrandViews();
            updateCloseButton();

            show();
        }

        /**
         * Hides the top bar views once the base show has run.
         */
        @Override
        public void show() {
            super.show();
            OneBrandBasePanel.hideTopBarViews(getActivity());
        }

        /**
         * Hides every overlay once the base hide has started.
         */
        @Override
        public void hide() {
            super.hide();
            OneBrandBasePanel.hideAllOverlays(getActivity());
        }

        /**
         * Ignores isPerfect and useAltLayout; only accessibility mode chooses the layout.
         */
        @Override
        protected int getResourceId(boolean isPerfect)
        {
            return SkuResources.of(getBeautyMode()).getSeriesIds().getOneBrandLayout(ConsultationModeUnit.isAccessibilityMode());
        }

        /**
         * Only the series changes, so the vendor menu, close button and mask keep whatever state
         * they had.
         */
        @Override
        protected void updateVisibility(int visibility) {
            setSeriesVisibility(visibility);
        }

        /**
         * Every controller SKU in controller order, with no vendor filter and no SKU-set samples.
         */
        @Override
        List<SkuItem> buildSeriesItems(SkuMetadata current) {
            List<SkuItem> items = new ArrayList<>();

            for (SkuMetadata metadata : controller.getSkus()) {
                items.add(new SkuItem(metadata, controller.getSkuLabel(metadata), controller.getSkuThumbPath(metadata), SkuController.isDownloadComplete(
                        metadata)));
            }

            return items;
        }

        /**
         * The button is GONE for the eye shadow and eyelash feature modes. The badge is left as it
         * is, and the styling follows the same order as MultiBrandPanel.
         */
        @Override
        void updateBrandViews() {
            brandViews.bindBrand(controller.getBrandUi(), controller.getSkuImagePath(), controller.getSkuLabel(controller.getSelectedSku()), false);
            brandViews.setBrandIndicatorVisibility(View.GONE);
            brandViews.setFlipperVisibility(controller.getFeatureMode() != SkuBeautyMode.FeatureMode.EYE_SHADOW && controller.getFeatureMode() != SkuBeautyMode.FeatureMode.EYE_LASHES ? View.VISIBLE : View.GONE);
            brandViews.startShimmer();
            if (ConsultationModeUnit.isAccessibilityMode()) {
                brandViews.highlightAccessibility();
            } else if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && SkuController.isLuxuryBrand(controller.getSelectedSku())) {
                brandViews.setTextWhite();
                brandViews.highlightLuxury();
            } else {
                brandViews.setTextDefault();
                brandViews.resetHighlight();
            }
        }

        /**
         * This panel reports no series or page events.
         */
        @Override
        void onSeriesChanged() {

        }

        @Override
        void onPageSelected() {

        }
    }

    /**
     * Panel for the live and hair cameras. The constructor reads the launching intent once to
     * learn whether the camera came from a sponsored, hair cam or live cam intent and whether an
     * active meeting was passed. These flags then drive the badge, the indicator and the brand
     * button's clickability. initView leaves the panel hidden.
     */
    static class LivePanel extends SkuPanel
    {
        final LiveMakeupPanel panel;

        private boolean fromCameraIntent;
        private boolean fromHairCam;
        private boolean fromLiveCam;
        private boolean meetingActive;

        LivePanel(LiveMakeupPanel _panel)
        {
            super(_panel, _panel.getView());
            panel = _panel;
            Activity activity = NullChecks.b(panel.getActivity());
            fromCameraIntent = CameraCtrl.isSponsoredIntent(activity.getIntent());
            fromHairCam = CameraCtrl.isHairCamIntent(activity.getIntent());
            fromLiveCam = CameraCtrl.isLiveCamIntent(activity.getIntent());
            // The meeting counts as active only when the MEETING_INFO extra is present and its
            // isActive is set.
            MeetingInfo meetingInfo = activity.getIntent().getParcelableExtra("MEETING_INFO");
            meetingActive = meetingInfo != null && meetingInfo.isActive;
        }

        @Override
        BeautyMode getBeautyMode()
        {
            return panel.getBeautyMode();
        }

        @Override
        ItemSubType getItemSubType() {
            return panel instanceof CameraBasePanel ? ((CameraBasePanel) panel).getItemSubType() : null;
        }

        /**
         * Ignores taps while the feature controller is finished but not ready. Otherwise it logs,
         * stores that the camera prompt was seen and this mode's brand was clicked, hides the
         * badge and opens. The stored click removes the several-vendors reason in
         * shouldShowBrandBar for good.
         */
        @Override
        void onSkuClick(View closedView)
        {
            if (!panel.featureController.isReady() && panel.featureController.isFinished()) {
                return;
            }
            sendFeatureEvent();
            markCameraPrompted();
            updateBrandBar(false);
            show();
        }

        private void markCameraPrompted()
        {
            PreferenceHelper.setCameraPrompted(true);
            PreferenceHelper.setBrandClicked(getBeautyMode(), true);
        }

        /**
         * Redraws the vendor rows and scrolls the selected vendor into view, if one is selected.
         */
        @Override
        void onShow()
        {
            updateVisibility(View.VISIBLE);
            BaseRecyclerAdapter adapter = (BaseRecyclerAdapter)vendorMenu.getAdapter();
            adapter.notifyItemsChanged();
            if (adapter.getSelectedPosition() != RecyclerView.NO_POSITION) {
                vendorMenu.smoothScrollToPosition(adapter.getSelectedPosition());
            }
        }

        /**
         * Fires page impressions on every close. With video consultation the badge follows the
         * meeting state. Otherwise the badge may show only outside exclusive mode and when the
         * camera did not come from a sponsored or live cam intent, still subject to
         * shouldShowBrandBar.
         */
        @Override
        void onHide()
        {
            updateVisibility(View.INVISIBLE);
            onPageSelected();
            if (VideoConsultationUtility.isEnabled()) {
                updateBrandBar(meetingActive);
            } else {
                updateBrandBar(!ExclusiveModeUnit.isActive() && !fromCameraIntent && !fromLiveCam);
            }

        }

        /**
         * Builds the vendor list before the series and ends with hide, so the panel starts closed
         * and onHide's impressions and badge logic run once at start.
         */
        @Override
        protected void initView() {
            bindListeners();

            initVendorAdapter();
            showSeries(controller.getSelectedSku());

            updateBrandViews();
            updateCloseButton();

            hide();
        }

        /**
         * Builds the same items as SkuPanel.buildSeriesItems: samples first, then the vendor's
         * regular SKUs.
         */
        @Override
        List<SkuItem> buildSeriesItems(SkuMetadata current) {
            List<SkuItem> items = new ArrayList<>();
            List<SkuMetadata> allSamples = controller.getSkuSetUnit().getSkuMetadataList(current.getVendor());

            if (!CollectionUtils.a(allSamples)) {
                for (SkuMetadata sample: allSamples) {
                    items.add(new SkuItem(sample, ResourceUtils.e(R.string.hair_dye_multi_color_tab_two_colors), SkuSetUnit.hairMenuIcon, true));
                }
            }

            if (!SkuDownloader.ColorPickerSkuDownloader.isActive() || CollectionUtils.a(allSamples)) {
                for (SkuMetadata listItem: SkuInfo3.DEFAULT.getLocalizedName().equals(current.getVendor()) ? Collections.singletonList(SkuManager2.PERFECT_SKU) : controller.getSkus()) {
                    if (listItem.getVendor().equals(current.getVendor())) {
                        items.add(new SkuItem(listItem, controller.getSkuLabel(listItem), controller.getSkuThumbPath(listItem), SkuController.isDownloadComplete(listItem)));
                    }
                }
            }

            return items;
        }

        @Override
        SkuPanelChangeListener getChangeListener() {
            return panel.getSkuListener();
        }

        /**
         * Sends the tap tallies, then the scroll tallies; each send clears its maps.
         */
        @Override
        void onSeriesChanged() {
            sendFeatureCounts();
            sendBrandCounts();
        }

        /**
         * Sends impressions only when the brand button is actually on screen; View.isShown also
         * checks every ancestor.
         */
        @Override
        void onPageSelected() {
            if (brandViews.isFlipperShown()) {
                sendFeatureEventForSeries();
                sendBannerEvent();
            }
        }

        /**
         * The hair cam sends a brand icon impression without a feature; other cameras include the
         * event feature.
         */
        private void sendFeatureEventForSeries() {
            if (CameraCtrl.isHairCamIntent(getActivity().getIntent())) {
                new HairCamBrandIconImpression(controller.getSelectedSku().getGuid()).send();
            } else {
                new LiveCamBrandIconImpression(controller.getSelectedSku().getGuid(), getEventFeature()).send();
            }
        }

        /**
         * Sends one click event for the first landing-brand banner whose SKU GUID matches the
         * selection, tagged haircam for hair dye and livecam otherwise, and then stops. Null
         * banners are skipped.
         */
        private void sendBannerEvent() {
            Map<String, List<AdUnitBundle.Banner>> banners = BannerPrefs.loadDefaultLandingBrands();
            if (CollectionUtils.a(banners)) {
                return;
            }
            List<AdUnitBundle.Banner> brandList = controller.getBannersForMode(banners);

            if (CollectionUtils.a(brandList)) {
                return;
            }

            for (AdUnitBundle.Banner b: brandList) {
                if (b == null || !b.getSKUGUID().equals(controller.getSelectedSku().getGuid())) {
                    continue;
                }
                switch(getBeautyMode()) {
                    case HAIR_DYE:
                        new BannerClickEvent(b.getAdUnitItemID(), "haircam").send();
                        break;
                    default:
                        new BannerClickEvent(b.getAdUnitItemID(), "livecam").send();
                        break;
                }
                break;
            }
        }

        /**
         * Adds to the base binding: hides the hint, shows the vendor count and sets the badge. The
         * indicator needs more than one vendor and either no video consultation and no sponsored
         * intent, or video consultation with an active meeting. Impressions fire on a changed SKU,
         * which is then saved, the skip flag is cleared and the hair cam hides the button.
         */
        @Override
        void updateBrandViews()
        {
            super.updateBrandViews();
            brandViews.setTryMoreVisibility(View.INVISIBLE);
            brandViews.setBrandNumberText(String.valueOf(getVendorCount()));
            updateBrandBar(!VideoConsultationUtility.isEnabled() || meetingActive);
            brandViews.setBrandIndicatorVisibility(getVendorCount() > 1 && (!VideoConsultationUtility.isEnabled() && !fromCameraIntent || VideoConsultationUtility.isEnabled() && meetingActive) ? View.VISIBLE : View.INVISIBLE);
            updateBrandIndicator();
            if (!lastSkuId.equalsIgnoreCase(controller.getSelectedSku().getGuid())) {
                onPageSelected();
            }
            saveSkuId();
            setSkipFlag(false);
            hideCameraButtonsIfNeeded();

        }

        /**
         * The brand button takes taps only when the camera was not opened by a sponsored or live
         * cam intent.
         */
        void updateBrandIndicator() {
            brandViews.setClickable(!fromCameraIntent && !fromLiveCam);
        }

        /**
         * A vertical list of all vendors from getVendorInfosAll. Its three row types all route
         * taps to onVendorTrigger.
         */
        void initVendorAdapter() {
            if (null == vendorMenu) {
                return;
            }
            visibleItemTracker = new VisibleItemTracker(vendorMenu);
            SkuVendorAdapter.Edit adapter = new SkuVendorAdapter.Edit(getActivity(), controller.getVendorInfosAll());
            vendorMenu.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            vendorMenu.setAdapter(adapter);
            updateVendorSelection();
            bindVendorTriggers(adapter);
            addScrollListener();
        }

        /**
         * The perfect, luxury and normal row types all share one handler.
         */
        private void bindVendorTriggers(final SkuVendorAdapter adapter) {
            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder c) {
                    onVendorTrigger(adapter, c);
                    return true;
                }
            });
            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder c) {
                    onVendorTrigger(adapter, c);
                    return true;
                }
            });
            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder c) {
                    onVendorTrigger(adapter, c);
                    return true;
                }
            });
        }

        /**
         * Records the tap and takes the vendor's first SKU, looking only at PERFECT_SKU for the
         * default vendor. A miss is logged and falls back to PERFECT_SKU. The default vendor is
         * matched by identity with SkuInfo3.DEFAULT and selects PERFECT_SKU, then closes. Other
         * vendors are selected here only when there is no grid, since otherwise a grid pick
         * applies them. The controller is notified in every case.
         */
        private void onVendorTrigger(SkuVendorAdapter adapter, BaseRecyclerAdapter.BaseViewHolder c) {
            adapter.setSelectedPosition(c.getAdapterPosition());
            SkuInfo3 skuInfo = adapter.getSelectedItem().getVendor();
            recordCounts(skuInfo);


            Collection<SkuMetadata> vendorList = skuInfo == SkuInfo3.DEFAULT ? Collections.singletonList(SkuManager2.PERFECT_SKU): controller.getSkus();

            SkuMetadata newSelectedSku = null;
            for (SkuMetadata metadata : vendorList) {
                if (metadata.getVendor().equals(skuInfo.getLocalizedName())) {
                    newSelectedSku = metadata;
                    break;
                }
            }

            if (newSelectedSku == null) {
                Log.g("SkuPanel", "activatedSku == null, vendor is " + skuInfo.getLocalizedName() + ", skus.size(): " + vendorList.size(), new Throwable());
                newSelectedSku = SkuManager2.PERFECT_SKU;
            }

            if (seriesGrid != null) {
                showSeries(newSelectedSku);
            }
            if (skuInfo == SkuInfo3.DEFAULT) {
                selectSku(SkuManager2.PERFECT_SKU);
                hide();
            } else if (seriesGrid == null) {
                selectSku(newSelectedSku);
            }
            controller.notifySkuSelected(newSelectedSku);
        }

        /**
         * The hair cam sends a CameraFeatureEvent without a feature; other cameras send a
         * LiveCamFeatureEvent with one.
         */
        void sendFeatureEvent()
        {
            if (CameraCtrl.isHairCamIntent(getActivity().getIntent())) {
                new CameraFeatureEvent(controller.getSelectedSku().getGuid()).send();
            } else {
                new LiveCamFeatureEvent(controller.getSelectedSku().getGuid(), getEventFeature()).send();
            }
        }

        /**
         * Sends only when some map has entries: SkuStatsEvent for the hair cam,
         * SkuStatsWithFeatureEvent otherwise. The maps are cleared either way, so the next series
         * change starts from zero.
         */
        private void sendFeatureCounts() {
            if (!featureCounts.isEmpty() || !skuCounts.isEmpty() || !skuUris.isEmpty()) {
                if (CameraCtrl.isHairCamIntent(getActivity().getIntent())) {
                    new SkuStatsEvent(skuCounts, skuUris).send();
                } else {
                    new SkuStatsWithFeatureEvent(skuCounts, skuUris, getEventFeature()).send();
                }
            }

            featureCounts.clear();
            skuCounts.clear();
            skuUris.clear();
        }

        /**
         * Same pattern for the scroll tallies: HairCamBrandListImpression or
         * LiveCamBrandListImpression, then always a clear.
         */
        private void sendBrandCounts() {
            if (!featureBrandCounts.isEmpty() || !brandCounts.isEmpty() || !brandUris.isEmpty()) {
                if (CameraCtrl.isHairCamIntent(getActivity().getIntent())) {
                    new HairCamBrandListImpression(brandCounts, brandUris).send();
                } else {
                    new LiveCamBrandListImpression(brandCounts, brandUris, getEventFeature()).send();
                }
            }
            featureBrandCounts.clear();
            brandCounts.clear();
            brandUris.clear();
        }

        /**
         * Reads the per-mode flag that markCameraPrompted stores.
         */
        @Override
        boolean isBrandClicked() {
            return PreferenceHelper.isBrandClicked(getBeautyMode());
        }

        /**
         * Both brand maps must be non-empty. The SKU-set GUID sends a SKU-set event, the Perfect
         * GUID sends nothing, and any other GUID is sent as the selected one.
         */
        @Override
        void applyPage(String uri) {
            if (CollectionUtils.a(brandCounts) || CollectionUtils.a(brandUris)) {
                return;
            }
            VendorSelectEvent.Builder event = new VendorSelectEvent.Builder(getEventFeature()).setCounts(brandCounts, brandUris);
            switch (uri) {
                case "SKU_SET_SKU_ID":
                    event.setSkuSet().send();
                    break;
                case "Perfect":
                    break;
                default:
                    event.setSelected(uri).send();
                    break;
            }
        }

        /**
         * The hair cam never shows the brand button.
         */
        void hideCameraButtonsIfNeeded() {
            if (fromHairCam) {
                brandViews.setFlipperVisibility(View.GONE);
            }
        }
    }

    /**
     * Callbacks from a panel to its host. Several defaults forward along chains: onResume →
     * onPanelResumed → logPageView, onPause → onPanelPaused, onTaskFinished → onReset,
     * reportPageView → logPageView and onMoreClicked → onDownload. An implementation can therefore
     * override the end of a chain and catch every entry to it.
     */
    public interface SkuPanelChangeListener
    {
        /**
         * Shared stateless instance that logs the promotion-button clicks.
         */
        SkuPanel.SkuPanelChangeListener DEFAULT = new SkuPanel.SkuPanelActions();

        /** A listener that does nothing, for panels that report no product clicks. */
        SkuPanel.SkuPanelChangeListener NO_OP = new SkuPanel.SkuPanelChangeListener() {
            @Override
            public void logPageView() {
            }

            @Override
            public void onPurchaseClick(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature) {
            }

            @Override
            public void onTryout() {
            }

            @Override
            public void onFreeSampleClick(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature) {
            }

            @Override
            public void onFilterApplied() {
            }

            @Override
            public void onMoreInfoClick(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature) {
            }

            @Override
            public void onDownload() {
            }

            @Override
            public void onProductReviewClick(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature) {
            }
        };

        /** The panel was opened; listeners of the live panels log its page view here. */
        void logPageView();

        /**
         * A purchase, shop or shopping-cart click on a product.
         */
        void onPurchaseClick(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature);

        /** The user tried a product on. */
        void onTryout();

        void onFreeSampleClick(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature);

        /** A makeup filter was applied on the preview. */
        void onFilterApplied();

        void onMoreInfoClick(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature);

        void onDownload();

        void onProductReviewClick(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature);

        /** The panel came back to the front, which counts as a page view. */
        default void onPanelResumed() {
            logPageView();
        }

        /** The panel went to the back; nothing to do by default. */
        default void onPanelPaused() {
        }

        /** The editing panel was paused (same as onPanelPaused). */
        default void onPause() {
            onPanelPaused();
        }

        /** The editing panel's SKU pages are back after a resume (same as onPanelResumed). */
        default void onResume() {
            onPanelResumed();
        }

        /** The reset of the panel's edit finished; the panel's pages go back with onReset. */
        default void onTaskFinished() {
            onReset();
        }

        /** The panel's edit was reset; nothing to do by default. */
        default void onReset() {
        }

        /** The panel's SKU pages must be drawn again; nothing to do by default. */
        default void onRefresh() {
        }

        /** Logs the panel's page view (same as logPageView). */
        default void reportPageView() {
            logPageView();
        }

        /**
         * Whether the panel drives the SKU pages itself (series list, recommendations) through
         * activate/reset; the editor then leaves them alone.
         */
        default boolean isActive() {
            return false;
        }

        /** Shows the SKU page the panel starts on; only panels that are active do anything. */
        default void activate() {
        }

        /** Takes the SKU pages back to the panel's first page; only panels that are active do anything. */
        default void reset() {
        }

        /** Whether the panel shows single SKUs or SKU sets. */
        default SkuPanel.SkuPanelModeType getSkuPanelMode() {
            return SkuPanel.SkuPanelModeType.SKU;
        }

        /** Whether the session already carries this panel's edit, flattened into its image. */
        default boolean hasFlattenData(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState state) {
            return false;
        }

        /** The SKU selection changed; panels rebuild their preview here. */
        default void onSkuChanged() {
        }

        /** The SKU panel was hidden. */
        default void onSkuHidden() {
        }

        /** The SKU panel's dialog was dismissed. */
        default void onDismiss() {
        }

        /** The palette changed, so the colour picker must be set up again. */
        default void refreshColorPicker() {
        }

        /** The "more" button leads to the download page, which counts as a download operation. */
        default void onMoreClicked() {
            onDownload();
        }
    }

    /**
     * Sends one promotion-button event per product click. The browser type is WEBVIEW when the
     * click's URI passes SkuUnit.isValidUri and CHROMETAB otherwise. Product reviews are always
     * WEBVIEW. Page views, tryouts and filters log nothing here.
     */
    public static class SkuPanelActions implements SkuPanelChangeListener
    {
        @Override
        public void logPageView() {}

        @Override
        public void onPurchaseClick(SkuController.SkuProduct<?> sku, YMKFeatures.EventFeature subFeature) {
            // A built-in Perfect colour product is identified by its own id; any other product by
            // the GUID of its item info.
            if (sku.isBuiltin() && sku.isPerfectColorProduct()) {
                new YMKClickFeatureRoomPromotionButtonEvent.Builder(sku.getSkuGuid(), sku.getId(), "purchase")
                        .setBrowserType(SkuUnit.isValidUri(sku.getShoppingUri()) ? YMKClickFeatureRoomPromotionButtonEvent.BrowserType.WEBVIEW : YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB)
                        .setFeature(subFeature)
                        .build()
                        .send();
            } else {
                SkuMetadata.ItemInfo assetRef = sku.getItemInfo();

                new YMKClickFeatureRoomPromotionButtonEvent.Builder(sku.getSkuGuid(), assetRef.getGuid(), "purchase")
                        .setBrowserType(SkuUnit.isValidUri(sku.getShoppingUri()) ? YMKClickFeatureRoomPromotionButtonEvent.BrowserType.WEBVIEW : YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB)
                        .setFeature(subFeature)
                        .build()
                        .send();
            }
        }

        @Override
        public void onTryout() {

        }

        /**
         * Logs a free sample click; the browser type follows the free sample URI.
         */
        @Override
        public void onFreeSampleClick(SkuController.SkuProduct<?> sku, YMKFeatures.EventFeature subFeature) {
            SkuMetadata.ItemInfo assetRef = sku.getItemInfo();

            new YMKClickFeatureRoomPromotionButtonEvent.Builder(sku.getSkuGuid(), assetRef.getGuid(), "free_sample")
                    .setBrowserType(SkuUnit.isValidUri(sku.getFreeSampleUri()) ? YMKClickFeatureRoomPromotionButtonEvent.BrowserType.WEBVIEW : YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB)
                    .setFeature(subFeature)
                    .build()
                    .send();
        }

        @Override
        public void onFilterApplied() {

        }

        /**
         * Logs a more-info click; the browser type follows the more-info URI.
         */
        @Override
        public void onMoreInfoClick(SkuController.SkuProduct<?> sku, YMKFeatures.EventFeature subFeature) {
            SkuMetadata.ItemInfo assetRef = sku.getItemInfo();

            new YMKClickFeatureRoomPromotionButtonEvent.Builder(sku.getSkuGuid(), assetRef.getGuid(), "more_info")
                    .setBrowserType(SkuUnit.isValidUri(sku.getMoreInfoUri()) ? YMKClickFeatureRoomPromotionButtonEvent.BrowserType.WEBVIEW : YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB)
                    .setFeature(subFeature)
                    .build()
                    .send();
        }

        /**
         * Logs a download operation; onMoreClicked forwards here by default.
         */
        @Override
        public void onDownload() {
            new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.DOWNLOAD).send();
        }

        @Override
        public void onProductReviewClick(SkuController.SkuProduct<?> sku, YMKFeatures.EventFeature subFeature) {
            SkuMetadata.ItemInfo assetRef = sku.getItemInfo();

            new YMKClickFeatureRoomPromotionButtonEvent.Builder(sku.getSkuGuid(), assetRef.getGuid(), "product_review")
                    .setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.WEBVIEW)
                    .setFeature(subFeature)
                    .build()
                    .send();
        }
    }

    /**
     * Views of the brand button and its extras, looked up once. It is an inner class so it can
     * reach the panel's fragment and getFeatureModeKey. The default text colour and backgrounds
     * are captured at construction, so resetHighlight can restore them after a highlight.
     */
    class BrandViews
    {
        private final TextView toolViewText;
        private final ImageView toolViewImage;
        private final ViewFlipper flipper;
        private final View brandIndicator;
        private final View shimmerView;
        private final View brandNumberIndicator;
        private final TextView brandNumberText;
        private final View tryMoreView;
        private final View brandBackground;
        private final ImageView thumbnailImage;
        /**
         * Plays on the try-more hint; its end listener hides the hint again.
         */
        private final Animation tryMoreAnim;
        private final ImageLoader2 imageLoader;
        private final Drawable defaultTextBackground;
        private final Drawable defaultBackground;
        private final int defaultTextColor;
        private final List<String> brandKeys;

        private BrandViews(Activity activity, View view)
        {
            flipper = (ViewFlipper)view.findViewById(R.id.toolView);
            toolViewImage = (ImageView)view.findViewById(R.id.toolViewImage);
            thumbnailImage = (ImageView)view.findViewById(R.id.toolViewThumbnailImage);
            toolViewText = (TextView)view.findViewById(R.id.toolViewText);
            brandIndicator = view.findViewById(R.id.brandIndicator);
            brandNumberIndicator = view.findViewById(R.id.brandNumberIndicator);
            brandNumberText = (TextView)view.findViewById(R.id.brandNumberIndicatorText);
            tryMoreView = view.findViewById(R.id.skuBrandTryMore);
            tryMoreAnim = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.brand_try_more);
            shimmerView = view.findViewById(R.id.shimmer_animation);
            brandBackground = view.findViewById(R.id.brandBackground);

            imageLoader = ImageLoader2.forActivity(activity);
            defaultTextColor = toolViewText.getCurrentTextColor();
            defaultTextBackground = toolViewText.getBackground();
            defaultBackground = brandBackground.getBackground();
            // Two-row product list read once, at construction.
            brandKeys = ConsultationModeUnit.getBrandSetting().getProductNameTwoRowList();

            tryMoreAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setTryMoreVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        public final void setClickListener(View.OnClickListener listener)
        {
            flipper.setOnClickListener(listener);
        }

        public final void setTouchListener(View.OnTouchListener listener) {
            flipper.setOnTouchListener(listener);
        }

        /**
         * Blocks or allows taps on the brand button; updateCloseButton and updateBrandIndicator
         * use it.
         */
        public final void setClickable(boolean isClickable) {
            flipper.setClickable(isClickable);
        }

        public final void setFlipperVisibility(int visibility)
        {
            flipper.setVisibility(visibility);
        }

        public final void setBrandIndicatorVisibility(int visibility)
        {
            brandIndicator.setVisibility(visibility);
        }

        public final void setBrandNumberText(CharSequence number) {
            brandNumberText.setText(number);
        }

        /**
         * The badge text and its indicator always change together.
         */
        public final void setBrandNumberVisibility(int visibility) {
            brandNumberText.setVisibility(visibility);
            brandNumberIndicator.setVisibility(visibility);
        }

        /**
         * Showing the hint starts its animation, which hides the hint when it ends. Any other
         * value cancels the animation.
         */
        public final void setTryMoreVisibility(int visibility) {
            if (visibility == View.VISIBLE) {
                tryMoreView.startAnimation(tryMoreAnim);
            } else {
                tryMoreView.clearAnimation();
            }
            tryMoreView.setVisibility(visibility);
        }

        /**
         * Exactly one of the thumbnail and the tool image is visible: the thumbnail when showFlip
         * is true, and the image is loaded into that one. The text's two-row flag comes from the
         * feature mode key, not from showFlip.
         */
        public final void bindBrand(BrandUI brandUI, String imageUrl, String catalogName, boolean showFlip)
        {
            thumbnailImage.setVisibility(showFlip ? View.VISIBLE : View.INVISIBLE);
            toolViewImage.setVisibility(showFlip ? View.INVISIBLE : View.VISIBLE);

            // True when the two-row list contains the current feature mode key.
            boolean hasCatalogTypes = !CollectionUtils.a(brandKeys) ? brandKeys.contains(getFeatureModeKey()) : false;
            brandUI.showFlipper(flipper);
            brandUI.bindImage(imageLoader, showFlip ? thumbnailImage : toolViewImage, imageUrl);
            brandUI.bindText(toolViewText, catalogName, hasCatalogTypes);
        }



        public final void setTextWhite() {
            toolViewText.setTextColor(Color.WHITE);
        }

        public final void setTextDefault() {
            toolViewText.setTextColor(defaultTextColor);
        }

        /**
         * Luxury styling for the text and the background; resetHighlight undoes it.
         */
        final void highlightLuxury() {
            toolViewText.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
            brandBackground.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
        }

        /**
         * Accessibility styling for the text and the background; resetHighlight undoes it.
         */
        final void highlightAccessibility() {
            toolViewText.setBackgroundResource(R.drawable.bg_item_accessibility_template_text);
            brandBackground.setBackgroundResource(R.drawable.image_selector_item_sku_live_brand_accessibility);
        }

        /**
         * Restores the backgrounds captured at construction.
         */
        final void resetHighlight()
        {
            toolViewText.setBackground(defaultTextBackground);
            brandBackground.setBackground(defaultBackground);
        }

        /**
         * True only when the flipper and every ancestor are visible and attached, so the
         * impressions skip a hidden panel.
         */
        public final boolean isFlipperShown() {
            return flipper.isShown();
        }

        /**
         * Pulses twice once the view has a size, since the pulse reads its width and height. When
         * the view is not laid out yet, the listener waits for the first layout and removes
         * itself, so it fires once. In consultation mode the shimmer is hidden instead of pulsed.
         */
        void startShimmer() {
            if (shimmerView.isLaidOut()) {
                if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                    new PulseAnimator(shimmerView, PermissionChecker.a(fragment)).pulse(2);
                } else {
                    shimmerView.setVisibility(View.GONE);
                }
            } else {
                shimmerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        if(!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                            new PulseAnimator(shimmerView, PermissionChecker.a(fragment)).pulse(2);
                        } else {
                            shimmerView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Panel for the photo editor: a vertical vendor list, a brand badge, a try-more hint and
     * feature-room analytics. It starts hidden and does not count activations for eyelashes.
     */
    static class Editing extends SkuPanel
    {

        final EditingSessionPanel panel;

        Editing(EditingSessionPanel _panel, View _panelView)
        {
            super(_panel, _panelView);
            panel = _panel;
        }

        @Override
        BeautyMode getBeautyMode()
        {
            return panel.getBeautyMode();
        }

        @Override
        ItemSubType getItemSubType()
        {
            return panel.getItemSubType();
        }

        /**
         * Logs the brand request and stores that the brand icon was clicked, both globally and for
         * this mode. It then hides the badge and the hint and opens the panel.
         */
        @Override
        public void onSkuClick(View view)
        {
            sendBrandSelect();
            markBrandIconClicked();
            updateBrandBar(false);
            updateBrandTryMore(false);
            show();
        }

        /**
         * Redraws the vendor rows and scrolls the selected vendor into view, if one is selected.
         */
        @Override
        public void onShow()
        {
            updateVisibility(View.VISIBLE);
            BaseRecyclerAdapter adapter = (BaseRecyclerAdapter)vendorMenu.getAdapter();
            adapter.notifyItemsChanged();
            if (adapter.getSelectedPosition() != RecyclerView.NO_POSITION) {
                vendorMenu.smoothScrollToPosition(adapter.getSelectedPosition());
            }
        }

        /**
         * The badge may come back outside exclusive mode. Unlike LivePanel, no impressions are
         * sent here.
         */
        @Override
        public void onHide()
        {
            updateVisibility(View.INVISIBLE);
            updateBrandBar(!ExclusiveModeUnit.isActive());
        }

        /**
         * Builds the vendor list before the series and ends with hide, so the editor panel starts
         * closed.
         */
        @Override
        protected void initView() {
            bindListeners();

            initBrandVendors();
            showSeries(controller.getSelectedSku());

            updateBrandViews();
            updateCloseButton();

            hide();
        }

        /**
         * The editor's getSkuPanelMode supplies the listener.
         */
        @Override
        public SkuPanelChangeListener getChangeListener()
        {
            return panel.getSkuPanelMode();
        }

        /**
         * Sends the scroll tallies, then the tap tallies; each send clears its maps.
         */
        @Override
        void onSeriesChanged()
        {
            sendBrandIconClick();
            sendSkuCounts();
        }

        /**
         * The badge always shows the vendor count. Only when the SKU changed since the last
         * refresh is the hint re-evaluated with canShowSku and impressions sent; otherwise the
         * hint keeps its state.
         */
        @Override
        void updateBrandViews()
        {
            super.updateBrandViews();
            brandViews.setBrandNumberText(String.valueOf(getVendorCount()));
            updateBrandBar(true);
            updateBrandIndicatorCount();
            if (!lastSkuId.equalsIgnoreCase(controller.getSelectedSku().getGuid())) {
                updateBrandTryMore(controller.canShowSku());
                onPageSelected();
            }
            saveSkuId();
            setSkipFlag(false);
        }

        /**
         * Eyelash panels leave the shared count alone, so they never land on one of the hint
         * counts.
         */
        @Override
        protected void onActivate() {
            if (controller.containsSubType(ItemSubType.EYELASHES)) {
                return;
            }
            super.onActivate();
        }

        /**
         * Same construction as LivePanel.initVendorAdapter: all vendors in a vertical list, with
         * every row type routed to onVendorTrigger.
         */
        void initBrandVendors() {
            if (null == vendorMenu) {
                return;
            }
            visibleItemTracker = new VisibleItemTracker(vendorMenu);
            SkuVendorAdapter.Edit adapter = new SkuVendorAdapter.Edit(getActivity(), controller.getVendorInfosAll());
            vendorMenu.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            vendorMenu.setAdapter(adapter);
            updateVendorSelection();
            bindVendorTriggers(adapter);
            addScrollListener();
        }

        /**
         * The perfect, luxury and normal row types all share one handler.
         */
        private void bindVendorTriggers(final SkuVendorAdapter adapter) {
            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder c) {
                    onVendorTrigger(adapter, c);
                    return true;
                }
            });
            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder c) {
                    onVendorTrigger(adapter, c);
                    return true;
                }
            });
            adapter.setTriggerListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder c) {
                    onVendorTrigger(adapter, c);
                    return true;
                }
            });
        }

        /**
         * Same lookup as LivePanel.onVendorTrigger, with two differences. The default vendor
         * resets the controller's selection instead of selecting PERFECT_SKU, and it does not
         * close. Without a grid, a vendor is selected and the panel closes.
         */
        private void onVendorTrigger(SkuVendorAdapter adapter, BaseRecyclerAdapter.BaseViewHolder c) {
            adapter.setSelectedPosition(c.getAdapterPosition());
            SkuInfo3 skuInfo = adapter.getSelectedItem().getVendor();
            recordCounts(skuInfo);

            Collection<SkuMetadata> vendorList = skuInfo == SkuInfo3.DEFAULT ? Collections.singletonList(SkuManager2.PERFECT_SKU) : controller.getSkus();
            SkuMetadata newSelectedSku = null;
            for (SkuMetadata metadata : vendorList) {
                if (metadata.getVendor().equals(skuInfo.getLocalizedName())) {
                    newSelectedSku = metadata;
                    break;
                }
            }

            if (newSelectedSku == null) {
                Log.g("SkuPanel", "activatedSku == null, vendor is " + skuInfo.getLocalizedName() + ", skus.size(): " + vendorList.size(), new Throwable());
                newSelectedSku = SkuManager2.PERFECT_SKU;
            }

            if (seriesGrid != null) {
                showSeries(newSelectedSku);
            }

            if (skuInfo == SkuInfo3.DEFAULT) {
                controller.resetSelection();
            } else if (seriesGrid == null) {
                selectSku(newSelectedSku);
                hide();
            }

            controller.notifySkuSelected(newSelectedSku);
        }

        /**
         * The global flag ends the first-click state that isFirstClick and the hint read. The
         * per-mode key, built from the mode's toString, feeds isBrandClicked.
         */
        protected void markBrandIconClicked() {
            PreferenceHelper.setBoolean("IS_BRAND_ICON_CLICK", true);
            PreferenceHelper.setBoolean(modeKey(getBeautyMode()), true);
        }

        private static String modeKey(BeautyMode mode) {
            return "IS_BRAND_ICON_CLICK_" + mode;
        }

        /**
         * True until any brand icon has been clicked in any mode.
         */
        private static boolean isFirstClick() {
            return !PreferenceHelper.getBoolean("IS_BRAND_ICON_CLICK", false);
        }

        @Override
        boolean isBrandClicked() {
            return PreferenceHelper.getBoolean(modeKey(getBeautyMode()), false);
        }

        /**
         * Same rules as LivePanel.applyPage, but it sends a BrandSelectEvent.
         */
        @Override
        void applyPage(String uri) {
            if (CollectionUtils.a(brandCounts) || CollectionUtils.a(brandUris)) {
                return;
            }
            BrandSelectEvent.Builder event = new BrandSelectEvent.Builder(getEventFeature()).setCounts(brandCounts, brandUris);
            switch (uri) {
                case "SKU_SET_SKU_ID":
                    event.setSkuSet().send();
                    break;
                case "Perfect":
                    break;
                default:
                    event.setSelected(uri).send();
                    break;
            }
        }

        /**
         * Example: a true argument, SKUs present, no brand click yet, activationCount 5,
         * skipSeries false and not consultation mode shows the hint. With activationCount 6 it is
         * hidden.
         */
        void updateBrandTryMore(boolean showIntro) {
            // the hint is only shown on the first, fifth and tenth activation until the brand icon is clicked
            showIntro = (showIntro)
                    && controller.hasSkus(controller.getSkus())
                    && isFirstClick()
                    && SPECIAL_COUNTS.contains(activationCount) &&
                    !skipSeries &&
                    !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode();
            brandViews.setTryMoreVisibility(showIntro ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * The indicator shows only with more than one vendor.
         */
        void updateBrandIndicatorCount() {
            int count = getVendorCount();
            brandViews.setBrandIndicatorVisibility(count > 1 ? View.VISIBLE: View.INVISIBLE);
        }

        /**
         * The brand icon impression needs the button on screen and at least one SKU. The banner
         * click for the first matching landing banner is sent either way, tagged featureroom.
         */
        @Override
        void onPageSelected() {
            if (brandViews.isFlipperShown() && !controller.getSkus().isEmpty()) {
                new FeatureRoomBrandIconImpression(controller.getSelectedSku().getGuid(), getEventFeature()).send();
            }

            Map<String, List<AdUnitBundle.Banner>> banners = BannerPrefs.loadDefaultLandingBrands();
            if (null == banners) {
                return;
            }

            List<AdUnitBundle.Banner> brandList = controller.getBannersForMode(banners);
            if (CollectionUtils.a(brandList)) {
                return;
            }

            for (AdUnitBundle.Banner b: brandList) {
                if (b == null || !b.getSKUGUID().equals(controller.getSelectedSku().getGuid())) {
                    continue;
                }
                new BannerClickEvent(b.getAdUnitItemID(), "featureroom").send();
                break;
            }
        }

        /**
         * Sends a SkuSelectionEvent when any tally has entries, then always clears all three maps.
         */
        private void sendSkuCounts() {
            if (!featureCounts.isEmpty() || !skuCounts.isEmpty() || !skuUris.isEmpty()) {
                new SkuSelectionEvent(featureCounts, skuCounts, skuUris, getEventFeature()).send();
            }

            featureCounts.clear();
            skuCounts.clear();
            skuUris.clear();
        }

        /**
         * Sends a SeriesStatsEvent when any scroll tally has entries, then always clears all three
         * maps.
         */
        private void sendBrandIconClick() {
            if (!featureBrandCounts.isEmpty() || !brandCounts.isEmpty() || !brandUris.isEmpty()) {
                new SeriesStatsEvent(featureBrandCounts, brandCounts, brandUris, getEventFeature()).send();
            }

            featureBrandCounts.clear();
            brandCounts.clear();
            brandUris.clear();
        }

        /**
         * The vendor id is narrowed to int for the request. On the first brand icon click ever,
         * while the app preference is still true and the menu has an adapter, the vendor row count
         * minus one is logged, and the flag is cleared so this happens once.
         */
        private void sendBrandSelect() {
            new BrandDownloadEvent.BrandRequest(getEventFeature(), controller.getSelectedSku().getVendorId().intValue()).send();
            if (AppPreferences.getInstance().getBoolean("FIRST_CLICK_BRAND_ICON", true) && (vendorMenu != null && vendorMenu.getAdapter() != null)) {
                new FirstBrandClickEvent.Builder(getEventFeature(), vendorMenu.getAdapter().getItemCount() - 1).send();
                AppPreferences.getInstance().putBoolean("FIRST_CLICK_BRAND_ICON", false);
            }
        }


    }

}
