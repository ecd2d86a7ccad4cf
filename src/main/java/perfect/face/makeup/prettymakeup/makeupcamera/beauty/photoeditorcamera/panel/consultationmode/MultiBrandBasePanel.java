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
 * Base for consultation-mode live makeup panels driven by an SkuController. Subclasses provide the
 * adapters, the live filter and the accessibility reading order.
 */
public abstract class MultiBrandBasePanel extends LiveMakeupPanel implements SkuController.SkuSeriesListener {
    protected SkuController skuController;
    protected View rootView;
    private RecyclerView mainMenuRecycler;
    /**
     * Runs once the filter future completes. Zoom and the tryout event depend on the beauty mode
     * still being enabled, because the user may have turned the effect off while the filter was
     * being built.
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
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base, container, false);
        return this.rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onReadingOrderSetup(getActivity());
        setupPanel();
    }

    public void onResume() {
        super.onResume();
        getChangeListener().onPanelResumed();
    }

    public void onPause() {
        super.onPause();
        getChangeListener().onPanelPaused();
    }

    public View getTransitionContainer() {
        View menuContainer = findView(R.id.skuVendorMenu);
        // If the vendor menu is missing or hidden, the transition container view is used.
        // Otherwise the whole panel root is used.
        return (menuContainer == null || !menuContainer.isShown()) ? findView(R.id.container_for_transition) : this.rootView;
    }

    private void setupPanel() {
        setupMenuButtons();
        findMainMenuRecycler();
        // The session opened here is closed in the finally step of the load chain, so it is
        // released on both success and error.
        Session session = ((BaseFragmentActivity) Objects.requireNonNull(getActivity())).openEmptySession();
        // A load error is only logged. The preview is not refreshed in that case, so the panel
        // keeps its previous state.
        this.addDisposable(initSkuFromIntent().doFinally(session::close).subscribe((io.reactivex.functions.Consumer<? super Boolean>)
                        this::onBrandReady,
                (io.reactivex.functions.Consumer<? super Throwable>) MultiBrandBasePanel::logInitError));
    }

    private static void logInitError(Throwable e) throws Exception {
        Log.e("MultiBrandBasePanel", "initValue()", e);
    }

    private void onBrandReady(Boolean skipTemplate) throws Exception {
        refreshWhenReady();
    }

    private void refreshWhenReady() {
        // The preview is refreshed only once the controller has finished loading. Before that, the
        // current SKU and series are not available to the refresh.
        if (!skuController.isReady()) {
            return;
        }

        refreshPreview();
    }

    protected void setupMenuButtons() {
        if (!isLiveBrandSupported()) {
            setVisibilityForIds(View.GONE, R.id.live_brand);
        }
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

    protected float getPreviewAlpha() {
        // Subclasses override this to change the preview alpha passed to the zoom call. The
        // default is 0.
        return 0;
    }

    @Nullable
    public ItemSubType getSubItemType() {
        return null;
    }

    /**
     * Eye lashes take the deep link type from the sub item type instead of the beauty mode. A
     * subclass using EYE_LASHES must therefore return a non-null getSubItemType.
     */
    protected String getDeepLinkType() {
        if (getBeautyMode() == BeautyMode.EYE_LASHES) {
            return getSubItemType().getDeepLinkType();
        }
        return getBeautyMode().getDeepLinkType();
    }

    protected void updatePreviewState(boolean skuEnabled) {
        // Zoom is touched only when the consultation config lists zoom features. Otherwise the
        // camera zoom is left as it is.
        if (!CollectionUtils.isEmpty(ConsultationModeUnit.getConfig().getZoomFeatures())) {
            if (cameraListener instanceof LiveCameraListener) {
                // Preview mode means the transition container is currently visible.
                boolean inPreviewMode = getTransitionContainer() != null && getTransitionContainer().getVisibility() == View.VISIBLE;
                ((LiveCameraListener) cameraListener).setZoom(skuEnabled && ConsultationModeUnit.supportsZoom(getDeepLinkType()), getPreviewAlpha(), inPreviewMode);
            }
        }
    }

    /**
     * Clears the effect and the SKU and pattern selection, then resets the helper and tells the
     * camera listener to handle an error state. Zoom is turned off as well.
     */
    protected void reloadPanel() {
        releaseBeautyMode();
        buildEffectFuture();
        skuController.setSku(SkuController.ColorSku.NONE);
        skuController.setPatternHolder(SkuController.PatternData.NONE);
        panelHelper.reset();
        if (cameraListener instanceof LiveCameraListener) {
            ((LiveCameraListener) cameraListener).onCameraError();
        }
        updatePreviewState(false);
        onReadingOrderSetup(getActivity());
    }

    final ListenableFuture<ApplyEffectCtrl.EffectRequest> buildEffectFuture() {
        // The trace is reset before each apply, so the request carries only this call's trace.
        traceBuilder.setTrace("");
        return CameraBasePanel.applyEffect(this.cameraListener, getBeautyMode(), traceBuilder.getTrace());
    }

    SkuController.SkuBuilder createSeriesController() {
        SkuController.SkuBuilder skuBuilder = new SkuController.SkuBuilder(this).setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback() {
            public void onSeriesChange(@NonNull SkuController skuController, SkuMetadata metadata, boolean isDefaultSeries) {
                applyStatusToPanel(skuController.getPaletteHolder());
                refreshPreview();
            }
        });
        // Face contour also loads the highlight sub type, so both contour and highlight SKUs are
        // available in one series.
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
     * Builds a new controller on every call, including every refreshPanel. If the launch intent
     * names this panel's beauty mode and no SKU is stored for it yet, the intent's SKU and pattern
     * are seeded into the live data before loading.
     */
    private io.reactivex.Single<Boolean> initSkuFromIntent() {
        this.skuController = createSeriesController().build();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        Bundle bundle = Objects.requireNonNull(getActivity()).getIntent().getExtras();
        if (bundle != null) {
            // A missing SkuType extra is passed through as null to the deep link lookup.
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
            // Listeners are notified only if at least one item, subitem or pattern value was
            // given. A bare SKU GUID alone triggers no change notification.
            if (!TextUtils.isEmpty(skuItemGuid) || !TextUtils.isEmpty(skuSubitemGuid) || !TextUtils.isEmpty(patternGuid) || !TextUtils.isEmpty(patternGuidIndex)) {
                MakeupCameraManager.getInstance().notifyChanged(beautyMode);
            }
        }
        findView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                skuController.navigateBack();
            }
        });
        // The panel status is applied as a side effect of a successful load, before subscribers
        // see the result.
        return this.skuController.load(TemplateSetting.fromLiveSession(MakeupCameraManager.getInstance(), getBeautyMode(), getSubItemType())).doOnSuccess((io.reactivex.functions.Consumer<? super Boolean>) this::onSkuLoaded);
    }

    private void onSkuLoaded(Boolean aBoolean) throws Exception {
        applyStatusToPanel(skuController.getPaletteHolder());
    }

    private void findMainMenuRecycler() {
        mainMenuRecycler = rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    public final <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    final void releaseBeautyMode() {
        MakeupCameraManager.getInstance().release(getBeautyMode());
    }

    protected abstract RecyclerView getSubMenuRecycler();

    protected abstract MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView);

    protected abstract void selectPattern(int position);

    public boolean consumesGesture() {
        return true;
    }

    public void onFling(FlingGestureListener.Direction direction) {
        if (!canSwitchPattern()) {
            return;
        }

        MultiBrandPatternAdapter adapter = getPatternAdapter();
        // A fling needs at least two patterns to switch between.
        if (adapter == null || adapter.getItemCount() <= 1) {
            return;
        }

        // Flings that arrive while the live makeup control is busy are dropped and not queued.
        if (LiveMakeupCtrl.isBusy()) {
            return;
        }

        int nextIndex = OneBrandBasePanel.nextPatternIndex(direction, adapter.getItemCount(), adapter.getCurrentPosition());
        selectPattern(nextIndex);

        // The index is zero-based, so the hint shows it plus one. For example, index 2 is shown as
        // pattern 3.
        String hint = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), nextIndex + 1);
        this.cameraListener.showHint(hint);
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
        setupPanel();
    }

    protected void applyStatusToPanel(SkuController.ColorSku showSku) {
        panelHelper.update(skuController.getCurrentSeries().getGuid(), showSku.getId());
        panelHelper.refresh();
    }

    public String getSkuTag() {
        return null;
    }

    public void onSkuSelectionChange(@NonNull SkuController skuController, int selectedIndex) {
        // Index 0 hides the color menu but keeps its layout space. Any other index shows it.
        findView(R.id.liveCamMenuContainer).setVisibility(selectedIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        setMenuShown(selectedIndex != 0);
    }

    protected void syncSelection() {
        if (getMainAdapter() == null)
            return;

        int patternItemIndex = getCurrentPatternIndex();
        // A result of -1 means the current SKU is not in the main adapter. In that case the
        // selection is cleared and -1 is still passed on for scrolling.
        if (patternItemIndex > -1) {
            getMainAdapter().select(patternItemIndex);
        } else {
            getMainAdapter().clearSelection();
        }
        RecyclerViewHelper.scrollToPosition(getMainMenuRecycler(), patternItemIndex);

        // Panels without a pattern adapter stop after syncing the main list.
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
        return getMainAdapter().indexOfSku(this.skuController.getPaletteHolder());
    }

    protected int getSelectedItemIndex() {
        // An item index is looked up only while a main-list entry is selected. The current item is
        // cast to SkuProduct.
        if (getPatternAdapter() != null && getMainAdapter().getSelectedPosition() != -1) {
            return getPatternAdapter().indexOfProduct((SkuController.SkuProduct) skuController.getCurrentItem());
        } else {
            return -1;
        }
    }

    /**
     * createLiveFilter blocks on the effect apply, so it runs on the AsyncTask executor and not on
     * the calling thread.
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

    protected boolean isPatternSelected() {
        return getMainAdapter() != null && getMainAdapter().isSelectable(getMainAdapter().getSelectedPosition());
    }

    protected abstract CLMakeupLiveFilter createLiveFilter();

    protected final void loadFilterAsync() {
        // The callback may run on any thread, including a background one.
        FuturesHelper.addCallback(createFilterFuture(), applyFilterCallback, CallingThread.ANY);
    }

    protected abstract void refreshPreview();

    public final void setVisibilityForIds(final int visibility, final int... ids) {
        for (int id : ids) {
            View view = findView(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Pausing the panel pauses the controller. Each applied filter logs one tryout event.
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
        // The event is built and sent on the analytics scheduler, and its result is ignored.
        io.reactivex.Single.fromCallable((Callable<YMKTryoutEvent>) this::buildTryoutEvent)
                .subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(RxHelper.ignoreResult());
    }

    private YMKTryoutEvent buildTryoutEvent() throws Exception {
        YMKTryoutEvent tryoutEvent = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getEventPage());
        YMKApplyBaseEvent.fillEditData(getBeautyMode().getEventFeature(), getDataEditSource(), tryoutEvent);
        tryoutEvent.buildEvent().send();
        return tryoutEvent;
    }

    YMKTryoutEvent.Page getEventPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    public static void positionBars(Activity rootView) {
        // The traversal order is set only when permissions pass. Otherwise the camera bars may not
        // be laid out.
        if (!PermissionChecker.of(rootView).pass()) {
            return;
        }

        View topBar = rootView.findViewById(R.id.cameraTopBarContainer);
        View bottomBar = rootView.findViewById(R.id.brand_watermark_container);
        View overlay = rootView.findViewById(R.id.consultation_mode_preview_text);
        AccessibilityHelper.setTraversalAfter(topBar, R.id.consultation_mode_preview_text);
        AccessibilityHelper.setTraversalAfter(overlay, R.id.brand_watermark_container);
        AccessibilityHelper.setTraversalAfter(bottomBar, R.id.skuVendorMenu);
    }

    /**
     * The default only logs an error. Subclasses are expected to set the accessibility traversal
     * order, for example by calling positionBars.
     */
    public void onReadingOrderSetup(Activity rootView) {
        Log.e("MultiBrandBasePanel", "Please override this function or accessibility reading order will be wrong!");
    }
}
