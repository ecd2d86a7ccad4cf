/*
 * Abstract base for the consultation-mode live-camera makeup panels, which connects a
 * SkuController, the launch intent and the live makeup preview. When the activity is created,
 * setupPanel builds a new controller, copies any deep-linked SKU of this panel's beauty mode into
 * LiveMakeupData and MakeupCameraManager, and loads the series inside a session that closes when
 * the load ends. After the load it shows the product info and refreshes the preview. Subclasses
 * supply the adapters, createLiveFilter and refreshPreview. loadFilterAsync builds the filter off
 * the main thread, and applyFilterCallback then sets zoom and tells getChangeListener, which also
 * hears pauses and resumes. rootView must be inflated before any findView call, and skuController
 * exists only after setupPanel.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.AbstractFutureCallback;
import com.pf.common.futures.FuturesHelper;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.ItemSubType;

import java.util.Objects;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CLFlurryAgentHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

/**
 * The panel passes itself to SkuController.SkuBuilder in createSeriesController, and its
 * onPaletteCountChanged drives whether the menus show.
 */
public abstract class MultiBrandBasePanel extends LiveMakeupPanel implements SkuController.SkuSeriesListener {
    /**
     * Replaced by a newly built controller on every setupPanel call and null before the first one,
     * which is why isReady checks it for null.
     */
    protected SkuController skuController;
    /** The panel's SKU controller as the subclasses name it; the same object as skuController. */
    protected SkuController skuUnit;
    /**
     * Set only in onCreateView; findView, setVisibilityForIds and getTransitionContainer all
     * dereference it.
     */
    protected View rootView;

    /** The panel's own view, which fades in once the panel is ready. */
    @Override
    public View getPanelView() {
        return rootView;
    }

    /** Screens are logged under the beauty mode's name. */
    @Override
    public String getScreenName() {
        return getBeautyMode().name();
    }

    /** The listener that logs this panel's page view and tryouts. */
    public SkuPanel.SkuPanelChangeListener getEventListener() {
        return SkuPanel.SkuPanelChangeListener.DEFAULT;
    }

    /**
     * Delegates to getEventListener, and getChangeListener delegates here, so overriding
     * getEventListener changes all three unless a subclass overrides a later link, as the blush
     * panel does with getChangeListener.
     */
    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return getEventListener();
    }

    /** The listener told about this panel's pauses, resumes and applied filters. */
    public SkuPanel.SkuPanelChangeListener getChangeListener() {
        return getSkuListener();
    }

    /** A finished gesture sets the panel up again, reloading its SKUs. */
    @Override
    public void onGestureEnd() {
        // setupPanel builds a fresh controller and starts a new load each time, so every gesture
        // end triggers a full reload.
        setupPanel();
    }

    /**
     * The selected palette's first color, -1 filled from the SKU, as a makeup color; null when the
     * palette has no colors.
     */
    protected YMKPrimitiveData.MakeupColor getSelectedColor(final SkuController skuController, final BeautyMode beautyMode,
                                                           final BaseColorAdapter<?, ?> colorAdapter) {
        final YMKPrimitiveData.Color color = resolveSkuColor(skuController, beautyMode, colorAdapter);
        return color == null ? null : new YMKPrimitiveData.MakeupColor(color);
    }

    /** The selected palette's first color, -1 filled from the SKU; null when the palette has no colors. */
    protected YMKPrimitiveData.Color getColor(final SkuController skuController, final BeautyMode beautyMode,
                                              final BaseColorAdapter<?, ?> colorAdapter) {
        return resolveSkuColor(skuController, beautyMode, colorAdapter);
    }

    /** The selected palette's colors, -1 values filled from the SKU; null when the palette has no colors. */
    protected java.util.List<YMKPrimitiveData.Color> getColors(final SkuController skuController, final BeautyMode beautyMode,
                                                               final BaseColorAdapter<?, ?> colorAdapter) {
        final java.util.List<YMKPrimitiveData.Color> colors = resolveSkuColors(skuController, beautyMode, colorAdapter);
        // An empty list is turned into null so callers test a single case; getSelectedColors,
        // buildPrimitiveData and buildColorData all rely on that.
        return CollectionUtils.isEmpty(colors) ? null : colors;
    }

    /** The selected palette's colors, -1 values filled from the SKU, as makeup colors; empty when it has none. */
    protected java.util.List<YMKPrimitiveData.MakeupColor> getSelectedColors(final SkuController skuController, final BeautyMode beautyMode,
                                                                             final BaseColorAdapter<?, ?> colorAdapter) {
        final java.util.List<YMKPrimitiveData.MakeupColor> makeupColors = new java.util.ArrayList<>();
        // getColors has already turned an empty palette into null, so the loop is skipped and the
        // result stays an empty list.
        final java.util.List<YMKPrimitiveData.Color> colors = getColors(skuController, beautyMode, colorAdapter);
        if (colors != null) {
            for (YMKPrimitiveData.Color color : colors) {
                makeupColors.add(new YMKPrimitiveData.MakeupColor(color));
            }
        }
        return makeupColors;
    }

    /** The selected palette's first color, -1 filled from the SKU, as a color value; null when the palette has no colors. */
    protected YMKPrimitiveData.ColorValue findColorValue(final SkuController skuController, final BeautyMode beautyMode,
                                                         final BaseColorAdapter<?, ?> colorAdapter) {
        final YMKPrimitiveData.Color color = resolveSkuColor(skuController, beautyMode, colorAdapter);
        return color == null ? null : new YMKPrimitiveData.ColorValue(color.getColor());
    }

    /** The selected palette as a SKU item to apply; null when the palette has no colors. */
    protected YMKPrimitiveData.Item buildPrimitiveData(final SkuController skuController, final BeautyMode beautyMode,
                                                       final BaseColorAdapter<?, ?> colorAdapter) {
        // Only the null check is used here; the colors themselves are not part of the item.
        if (getColors(skuController, beautyMode, colorAdapter) == null) {
            return null;
        }
        // The selected item is cast to ColorItem, so the adapter's selection must be one once
        // colors were found.
        final String paletteGuid = ((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getPaletteGuid();
        return new YMKPrimitiveData.Item(paletteGuid, YMKPrimitiveData.SourceType.SKU);
    }

    /**
     * The selected palette's colors, -1 values filled from the SKU, with the selected pattern; null
     * when the palette has no colors.
     */
    protected YMKPrimitiveData.ColorData buildColorData(final SkuController skuController, final BeautyMode beautyMode,
                                                        final BaseColorAdapter<?, ?> colorAdapter) {
        final java.util.List<YMKPrimitiveData.Color> colors = getColors(skuController, beautyMode, colorAdapter);
        if (colors == null) {
            return null;
        }
        final String paletteGuid = ((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getPaletteGuid();
        final MultiBrandPatternAdapter patternAdapter = getPatternAdapter();
        // With no pattern adapter, or one without a selection, the pattern guid is the empty
        // string rather than null.
        final String patternGuid = patternAdapter != null && patternAdapter.hasSelection()
                ? patternAdapter.getSelectedItem().getGuid()
                : "";
        return new YMKPrimitiveData.ColorData(patternGuid, paletteGuid, colors);
    }

    /** A series without palettes leaves nothing to pick, so the menu shows only while it has some. */
    @Override
    public void onPaletteCountChanged(SkuController panel, int paletteCount) {
        // The palette count is passed on as the selection index, so a count of 0 hides the menus
        // and any other count, for example 3, shows them.
        onSkuSelectionChange(panel, paletteCount);
    }
    private RecyclerView mainMenuRecycler;
    /**
     * The filter value is ignored; only whether MakeupCameraManager reports the mode's effect
     * enabled decides between zoom on plus onFilterApplied, or a debug log and zoom off.
     */
    private final FutureCallback<CLMakeupLiveFilter> applyFilterCallback = new AbstractFutureCallback<CLMakeupLiveFilter>() {
        public void onSuccess(@Nullable CLMakeupLiveFilter filter) {
            if (MakeupCameraManager.getInstance().isEffectEnabled(getBeautyMode())) {
                updatePreviewState(true);
                getChangeListener().onFilterApplied();
            } else {
                Log.d("MultiBrandBasePanel", "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
                updatePreviewState(false);
            }
        }
    };

    protected RecyclerView getMainMenuRecycler() {
        return this.mainMenuRecycler;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment adds the returned view to the container
        // itself.
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base, container, false);
        return this.rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // The reading order is set before setupPanel, and both need a non-null activity.
        super.onActivityCreated(savedInstanceState);
        onReadingOrderSetup(getActivity());
        setupPanel();
    }

    public void onResume() {
        super.onResume();
        // Runs after super, so the listener sees the fragment already resumed.
        getChangeListener().onPanelResumed();
    }

    public void onPause() {
        super.onPause();
        getChangeListener().onPanelPaused();
    }

    public View getTransitionContainer() {
        View menuContainer = findView(R.id.skuVendorMenu);
        // Falls back to container_for_transition when the vendor menu is missing or not shown;
        // updatePreviewState reads this view's visibility to decide whether the preview mode is
        // on.
        return (menuContainer == null || !menuContainer.isShown()) ? findView(R.id.container_for_transition) : this.rootView;
    }

    /**
     * Steps run in this order: menu buttons, then the recycler lookup, then a session opened
     * before the load. doFinally closes the session on success, error or disposal, and
     * addDisposable ties the subscription to the panel's life.
     */
    private void setupPanel() {
        setupMenuButtons();
        findMainMenuRecycler();
        Session session = ((BaseFragmentActivity) Objects.requireNonNull(getActivity())).openEmptySession();
        this.addDisposable(initSkuFromIntent().doFinally(session::close).subscribe((io.reactivex.functions.Consumer<? super Boolean>)
                        this::onBrandReady,
                (io.reactivex.functions.Consumer<? super Throwable>) MultiBrandBasePanel::logInitError));
    }

    /**
     * A failed load is only logged; the preview is not refreshed and the menus keep their last
     * state.
     */
    private static void logInitError(Throwable e) throws Exception {
        Log.e("MultiBrandBasePanel", "initValue()", e);
    }

    /**
     * The Boolean from the load is not used; only readiness decides the refresh.
     */
    private void onBrandReady(Boolean skipTemplate) throws Exception {
        refreshWhenReady();
    }

    private void refreshWhenReady() {
        // When the controller is not ready this path does nothing; the series-change callback set
        // in createSeriesController is the other place that calls refreshPreview.
        if (!skuController.isReady()) {
            return;
        }

        refreshPreview();
    }

    protected void setupMenuButtons() {
        // The live_brand button is only ever hidden here, never shown again.
        if (!isLiveBrandSupported()) {
            setVisibilityForIds(View.GONE, R.id.live_brand);
        }
        // In accessibility mode the pattern button image and the main menu background are swapped.
        // The instanceof and null checks skip any view that is missing from the layout.
        if (ConsultationModeUnit.isAccessibilityEnabled()) {
            View view = findView(R.id.liveCamShowPatternButton);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(R.drawable.btn_show_pattern);
            }
            view = findView(R.id.live_makeup_main_menu);
            if (null != view) {
                view.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    /**
     * Passed to setZoom by updatePreviewState; subclasses override it to change the preview alpha
     * used with zoom.
     */
    protected float getPreviewAlpha() {
        return 0;
    }

    /**
     * Null means the series builder gets no item sub types.
     */
    @Nullable
    public ItemSubType getSubItemType() {
        return null;
    }

    /** Whether the SKUs are read in the default language, so the series shows their default names. */
    protected boolean isDefaultLanguage() {
        return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2.getInstance().usesDefaultLanguage();
    }

    protected String getDeepLinkType() {
        // Eyelash panels read the deep-link type from their sub item type, so they must return a
        // non-null getSubItemType.
        if (getBeautyMode() == BeautyMode.EYE_LASHES) {
            return getSubItemType().getDeepLinkType();
        }
        return getBeautyMode().getDeepLinkType();
    }

    protected void updatePreviewState(boolean skuEnabled) {
        // Zoom is touched only when the consultation config lists zoom features and the camera
        // controller is a LiveCameraListener. It turns on only when skuEnabled is true and the
        // deep-link type supports zoom.
        if (!CollectionUtils.isEmpty(ConsultationModeUnit.getConfig().getZoomFeatures())) {
            if (cameraController instanceof LiveCameraListener) {
                boolean inPreviewMode = getTransitionContainer() != null && getTransitionContainer().getVisibility() == View.VISIBLE;
                ((LiveCameraListener) cameraController).setZoom(skuEnabled && ConsultationModeUnit.supportsZoom(getDeepLinkType()), getPreviewAlpha(), inPreviewMode);
            }
        }
    }

    /**
     * Releases the mode and re-applies it with no SKU, then clears the SKU and pattern and hides
     * the product info. It then reports a camera error to the listener, turns zoom off and sets
     * the reading order again.
     */
    protected void reloadPanel() {
        releaseBeautyMode();
        // The returned future is not awaited, so the steps below run while the blank effect may
        // still be applying.
        buildEffectFuture();
        skuController.setSku(SkuController.ColorSku.NONE);
        skuController.setPatternHolder(SkuController.PatternData.NONE);
        panelHelper.reset();
        if (cameraController instanceof LiveCameraListener) {
            ((LiveCameraListener) cameraController).onCameraError();
        }
        updatePreviewState(false);
        onReadingOrderSetup(getActivity());
    }

    /**
     * Returns the apply future so a caller can wait on it or chain from it.
     */
    final ListenableFuture<ApplyEffectCtrl.EffectRequest> buildEffectFuture() {
        // The SKU guid is blank, so the mode is re-applied with no SKU.
        return applyEffectCtrl.apply(applyEffectCtrl.newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setSkuGuid("")
                .build());
    }

    /**
     * On each series change the palette holder's product info is shown and the preview refreshed.
     * Face contour panels also ask for HIGHLIGHT_CONTOUR alongside their own sub type.
     */
    SkuController.SkuBuilder createSeriesController() {
        SkuController.SkuBuilder skuBuilder = new SkuController.SkuBuilder(this).setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback() {
            public void onSeriesChange(@NonNull SkuController skuController, SkuMetadata metadata, boolean isDefaultSeries) {
                applyStatusToPanel(skuController.getPaletteHolder());
                refreshPreview();
            }
        });
        if (getSubItemType() != null) {
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                skuBuilder.setItemSubTypes(getSubItemType(), ItemSubType.HIGHLIGHT_CONTOUR);
            } else {
                skuBuilder.setItemSubTypes(getSubItemType());
            }
        }

        if (isDefaultLanguage()) {
            skuBuilder.enableDefaultLanguage();
        }

        return skuBuilder;
    }

    /**
     * A deep link is used only when SkuType maps to this panel's mode and LiveMakeupData holds no
     * SKU for that mode yet, so a SKU already chosen is not overwritten. For example, a blush type
     * on the blush panel with no stored blush SKU stores the SKU that SkuManager2 returns for
     * SkuGuid. Missing keys read as "".
     */
    private io.reactivex.Single<Boolean> initSkuFromIntent() {
        this.skuController = createSeriesController().build();
        this.skuUnit = skuController;
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        Bundle bundle = Objects.requireNonNull(getActivity()).getIntent().getExtras();
        if (bundle != null) {
            beautyMode = BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType"));
        }
        if (null != bundle && (beautyMode == getBeautyMode()) && (LiveMakeupData.getSku(getBeautyMode()) == null)) {
            String skuType = bundle.getString("SkuType", "");
            String skuGuid = bundle.getString("SkuGuid", "");
            String skuItemGuid = bundle.getString("SkuItemGuid", "");
            String skuSubitemGuid = bundle.getString("SkuSubitemGuid", "");
            String patternGuid = SkuTemplateUtils.getPatternGuid(skuType, skuItemGuid, skuSubitemGuid);
            String patternGuidIndex = SkuTemplateUtils.getPatternGuidIndex(skuType, skuItemGuid, skuSubitemGuid);
            LiveMakeupData.putSku(beautyMode, SkuManager2.getInstance().getSku(skuGuid, SkuController.isInWhiteList(skuGuid)));
            if (!TextUtils.isEmpty(patternGuid)) {
                MakeupCameraManager.getInstance().setPatternGuid(beautyMode, patternGuid);
            }
            if (!TextUtils.isEmpty(patternGuidIndex)) {
                MakeupCameraManager.getInstance().setPatternGuidIndex(beautyMode, patternGuidIndex);
            }
            // Listeners are notified only when at least one item, subitem, pattern or
            // pattern-index value is non-empty; a bare SKU guid sends no notification.
            if (!TextUtils.isEmpty(skuItemGuid) || !TextUtils.isEmpty(skuSubitemGuid) || !TextUtils.isEmpty(patternGuid) || !TextUtils.isEmpty(patternGuidIndex)) {
                MakeupCameraManager.getInstance().notifyChanged(beautyMode);
            }
        }
        // The layout must contain onebrand_back_button, since findView's result is used without a
        // null check; the listener is set again on every setupPanel.
        findView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                skuController.navigateBack();
            }
        });
        // The template is built from the live session's current state. onSkuLoaded shows the
        // product info before the subscriber in setupPanel refreshes the preview.
        return this.skuController.load(TemplateSetting.fromLiveSession(MakeupCameraManager.getInstance(), getBeautyMode(), getSubItemType())).doOnSuccess((io.reactivex.functions.Consumer<? super Boolean>) this::onSkuLoaded);
    }

    private void onSkuLoaded(Boolean aBoolean) throws Exception {
        applyStatusToPanel(skuController.getPaletteHolder());
    }

    private void findMainMenuRecycler() {
        mainMenuRecycler = rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    /**
     * The cast to V is unchecked at the call site; asking for the wrong view type fails with a
     * ClassCastException where the result is used.
     */
    public final <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    final void releaseBeautyMode() {
        MakeupCameraManager.getInstance().release(getBeautyMode());
    }

    protected abstract RecyclerView getSubMenuRecycler();

    protected abstract MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView);

    protected abstract void selectPattern(int position);

    /** Steps to the next color, e.g. on a gesture; panels that step through colors override this. */
    public void onSelectionChanged() {
    }

    /** The panel can act once its SKU controller has loaded. */
    protected boolean isReady() {
        return skuController != null && skuController.isReady();
    }

    /** The step to the next color is the user's own choice for the tryout log. */
    protected void prepareSelection() {
        logTryoutUserSelected();
    }

    /** The position after current in a list of count items, wrapping to the start; -1 (none) gives 0. */
    protected static int nextIndexFor(int count, int current) {
        // For example, with a count of 4 and a current of 3 the result is 0, and with a current of
        // 1 it is 2; count must be positive.
        return (current + 1) % count;
    }

    /** Shows the selected product's info on the panel through the panel's product item info unit. */
    protected final class ProductInfoHelper {
        public void update(String skuGuid, String skuItemGuid) {
            if (productItemInfoUnit != null) {
                productItemInfoUnit.bindProduct(skuGuid, skuItemGuid);
            }
        }

        public void refresh() {
            if (productItemInfoUnit != null) {
                productItemInfoUnit.showItemInfo();
            }
        }

        public void reset() {
            if (productItemInfoUnit != null) {
                productItemInfoUnit.hideItemInfo();
            }
        }
    }

    protected final ProductInfoHelper panelHelper = new ProductInfoHelper();

    /** The color menu shows while the selection has palettes; without them the pattern sub menu is hidden as well. */
    protected void setMenuShown(boolean shown) {
        // Only hiding happens here; with true nothing changes, so showing the sub menu is left to
        // other code.
        if (!shown) {
            setVisibilityForIds(View.GONE, R.id.livePanelSubMenuRecyclerView);
        }
    }

    /** Shows the SKU item's product info on the panel as the selected item. */
    protected void applySkuItem(SkuController.ColorSku sku) {
        applyStatusToPanel(sku);
    }

    /** The panel's main menu list, which shows the palettes. */
    public RecyclerView getRecyclerView() {
        return findView(R.id.livePanelMainMenuRecyclerView);
    }

    /** The same list as getRecyclerView. */
    protected RecyclerView findRecyclerView() {
        return getRecyclerView();
    }

    /** The same list as getRecyclerView. */
    protected RecyclerView findPaletteRecyclerView() {
        return getRecyclerView();
    }

    /** Opens an empty session on the host activity for a load; the caller closes it when the load ends. */
    public Session openSession() {
        return ((BaseFragmentActivity) Objects.requireNonNull(getActivity())).openEmptySession();
    }

    /**
     * Always true, so this panel claims every gesture.
     */
    public boolean consumesGesture() {
        return true;
    }

    /**
     * Returns early when patterns can't be switched, when there are fewer than two patterns, or
     * while LiveMakeupCtrl is busy; only then is the next pattern selected.
     */
    public void onFling(FlingGestureListener.Direction direction) {
        if (!canSwitchPattern()) {
            return;
        }

        MultiBrandPatternAdapter adapter = getPatternAdapter();
        if (adapter == null || adapter.getItemCount() <= 1) {
            return;
        }

        if (LiveMakeupCtrl.isBusy()) {
            return;
        }

        int nextIndex = OneBrandBasePanel.nextPatternIndex(direction, adapter.getItemCount(), adapter.getCurrentPosition());
        selectPattern(nextIndex);

        // The hint shows a one-based number, so index 2 shows as 3.
        String hint = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), nextIndex + 1);
        cameraController.showHint(hint);
    }

    protected boolean canSwitchPattern() {
        return true;
    }

    protected abstract void onPatternScrolled(int position);

    protected abstract BaseColorAdapter<?, ?> getMainAdapter();

    protected abstract BaseColorAdapter<?, ?> getPaletteAdapter();

    protected abstract MultiBrandPatternAdapter getPatternAdapter();

    protected abstract boolean isLiveBrandSupported();

    protected abstract DataEditCenter.DataEditItem getDataEditSource();

    public void refreshPanel() {
        // Same full rebuild as onGestureEnd: a new controller and a new load.
        setupPanel();
    }

    protected void applyStatusToPanel(SkuController.ColorSku showSku) {
        // The controller must have a current series here, since its guid is read without a null
        // check.
        panelHelper.update(skuController.getCurrentSeries().getGuid(), showSku.getId());
        panelHelper.refresh();
    }

    public String getSkuTag() {
        return null;
    }

    public void onSkuSelectionChange(@NonNull SkuController skuController, int selectedIndex) {
        // INVISIBLE keeps the container's layout space, whereas setMenuShown removes the sub menu
        // with GONE.
        findView(R.id.liveCamMenuContainer).setVisibility(selectedIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        setMenuShown(selectedIndex != 0);
    }

    /**
     * The main adapter follows the palette holder and the pattern adapter follows the controller's
     * current item. An index of -1 clears the selection, and the scroll call runs with the same
     * index in either case.
     */
    protected void syncSelection() {
        if (getMainAdapter() == null)
            return;

        int patternItemIndex = getCurrentPatternIndex();
        if (patternItemIndex > -1) {
            getMainAdapter().select(patternItemIndex);
        } else {
            getMainAdapter().clearSelection();
        }
        RecyclerViewHelper.scrollToPosition(getMainMenuRecycler(), patternItemIndex);

        if (getPatternAdapter() == null) {
            return;
        }
        int itemIndex = getSelectedItemIndex();
        if (itemIndex > -1) {
            getPatternAdapter().select(itemIndex);
        } else {
            getPatternAdapter().clearSelection();
        }
        RecyclerViewHelper.scrollToPosition(getSubMenuRecycler(), itemIndex);
    }

    protected int getCurrentPatternIndex() {
        if(getMainAdapter() == null)
            return - 1;
        // Gives -1 when there is no main adapter; otherwise the main adapter's index for the
        // palette holder.
        return getMainAdapter().indexOfSku(this.skuController.getPaletteHolder());
    }

    protected int getSelectedItemIndex() {
        // Reads getMainAdapter without a null check, so callers must have a main adapter;
        // syncSelection checks that first. The result is -1 when nothing is selected in the main
        // menu.
        if (getPatternAdapter() != null && getMainAdapter().getSelectedPosition() != -1) {
            return getPatternAdapter().indexOfProduct((SkuController.SkuProduct) skuController.getCurrentItem());
        } else {
            return -1;
        }
    }

    /**
     * The task runs createLiveFilter on AsyncTask's default executor, off the main thread, and an
     * exception thrown there completes the returned future with that exception.
     */
    private ListenableFuture<CLMakeupLiveFilter> createFilterFuture() {
        ListenableFutureTask<CLMakeupLiveFilter> futureAsyncTask = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            public CLMakeupLiveFilter call() throws Exception {
                return createLiveFilter();
            }
        });
        AsyncTask.execute(futureAsyncTask);
        return futureAsyncTask;
    }

    /** Selects and shows the main menu's palette of the SKU item; nothing when it is not listed. */
    protected void selectSku(SkuController.ColorSku sku) {
        final BaseColorAdapter<?, ?> adapter = getMainAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // SKUs are compared by identity, and the first matching position is scrolled to.
            if (((BaseColorAdapter.ColorItem) adapter.getItem(i)).getSku() == sku) {
                onPatternScrolled(i);
                return;
            }
        }
    }

    /** Selects and shows the main menu's first palette of the SKU series; nothing when none is listed. */
    protected void selectSku(SkuMetadata sku) {
        final BaseColorAdapter<?, ?> adapter = getMainAdapter();
        if (adapter == null || sku == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final SkuController.ColorSku colorSku = ((BaseColorAdapter.ColorItem) adapter.getItem(i)).getSku();
            // Items with no color SKU are skipped; again the first identical series wins.
            if (colorSku != null && colorSku.getSku() == sku) {
                onPatternScrolled(i);
                return;
            }
        }
    }

    /** True when the launch deep-links a SKU of this panel's beauty mode, which then stays fixed. */
    protected boolean hasFixedSku() {
        final Bundle extras = getActivity() != null ? getActivity().getIntent().getExtras() : null;
        // Same SkuType check as initSkuFromIntent, but without the LiveMakeupData condition; false
        // when the fragment has no activity or the intent has no extras.
        return extras != null && BeautyMode.valueOfDeepLinkType(extras.getString("SkuType")) == getBeautyMode();
    }

    /** Keeps the task's subscription for the panel's life; it is disposed with the panel. */
    protected void addTask(io.reactivex.disposables.Disposable task) {
        addDisposable(task);
    }

    /** Completes once the panel's pending load is done. */
    protected io.reactivex.Completable getEffectTask() {
        return initialTask;
    }

    /** Builds and applies the effect of the current selection. */
    protected void applyCurrentEffect() {
        loadFilterAsync();
    }

    /** The SKU item becomes the panel's selected item; the same as applySkuItem. */
    protected void setSkuItem(SkuController.ColorSku sku) {
        applySkuItem(sku);
    }

    /** Takes the panel's makeup off the preview. */
    protected void clearEffect() {
        perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel.clearEffect(cameraController, getBeautyMode());
    }

    /** Whether the product's brand name shows on the panel. */
    protected boolean isBrandNameShown() {
        final View brandName = findView(R.id.product_brand_name);
        return brandName != null && brandName.getVisibility() == View.VISIBLE;
    }

    /** Whether the panel has a selection to apply: the same as isPatternSelected. */
    protected boolean hasSelection() {
        return isPatternSelected();
    }

    protected boolean isPatternSelected() {
        // False when there is no main adapter; otherwise the adapter decides whether its selected
        // position can be applied.
        return getMainAdapter() != null && getMainAdapter().isSelectable(getMainAdapter().getSelectedPosition());
    }

    protected abstract CLMakeupLiveFilter createLiveFilter();

    protected final void loadFilterAsync() {
        // A null filter still reaches onSuccess, which is why applyFilterCallback checks whether
        // the effect is enabled rather than the filter.
        FuturesHelper.addCallback(createFilterFuture(), applyFilterCallback, CallingThread.ANY);
    }

    protected abstract void refreshPreview();

    /**
     * Ids not found in rootView are skipped.
     */
    public final void setVisibilityForIds(final int visibility, final int... ids) {
        for (int id : ids) {
            View view = findView(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Pausing the panel pauses the controller, and each applied filter logs one tryout event;
     * subclasses add logPageView.
     */
    public class PanelListener extends SkuPanel.SkuPanelActions {
        @Override
        public void onPanelPaused() {
            skuController.pause();
        }

        @Override
        public void onFilterApplied() {
            logTryoutEvent();
        }
    }

    private void logTryoutEvent() {
        // The event is built and sent on the analytics scheduler, and its result is discarded.
        io.reactivex.Single.fromCallable((Callable<YMKTryoutEvent>) this::buildTryoutEvent)
                .subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(RxHelper.ignoreResult());
    }

    private YMKTryoutEvent buildTryoutEvent() throws Exception {
        // The tryout event carries the mode's event feature and getEventPage, then
        // getDataEditSource fills in the edit data for that feature.
        YMKTryoutEvent tryoutEvent = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getEventPage());
        YMKApplyBaseEvent.fillEditData(getBeautyMode().getEventFeature(), getDataEditSource(), tryoutEvent);
        tryoutEvent.buildEvent().send();
        return tryoutEvent;
    }

    YMKTryoutEvent.Page getEventPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /**
     * Static and needs only the activity. It does nothing until the permission check passes, then
     * links the reading order: top bar, preview text, watermark, vendor menu.
     */
    public static void positionBars(Activity rootView) {
        if (!PermissionChecker.of(rootView).pass()) {
            return;
        }

        View topBar = rootView.findViewById(R.id.cameraTopBarContainer);
        View bottomBar = rootView.findViewById(R.id.brand_watermark_container);
        View overlay = rootView.findViewById(R.id.consultation_mode_preview_text);
        AccessibilityHelper.setTraversalBefore(topBar, R.id.consultation_mode_preview_text);
        AccessibilityHelper.setTraversalBefore(overlay, R.id.brand_watermark_container);
        AccessibilityHelper.setTraversalBefore(bottomBar, R.id.skuVendorMenu);
    }

    /**
     * The default only logs an error; onActivityCreated and reloadPanel both call it, so
     * subclasses override it to set the reading order.
     */
    public void onReadingOrderSetup(Activity rootView) {
        Log.e("MultiBrandBasePanel", "Please override this function or accessibility reading order will be wrong!");
    }
}
