package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.pf.common.guava.CallbackAdapter;
import com.pf.common.guava.CallbackBinder;
import com.pf.common.rx.RxSubscribers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.GridHolders;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

public abstract class OneBrandBasePanel extends LiveMakeupPanel implements SkuController.SkuSeriesListener {

    protected SkuController skuController;
    /** The panel's SKU controller as the subclasses name it; the same object as skuController. */
    protected SkuController skuHandler;
    /** The camera controller hosting this panel, read by the panels that apply effects through its kernel. */
    protected CameraController panelEnv;
    /** The same camera controller, as the eyebrow panel names it (it applies through its camera control). */
    protected CameraController activity;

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
    protected YMKPrimitiveData.Color findPrimitiveData(final SkuController skuController, final BeautyMode beautyMode,
                                                       final BaseColorAdapter<?, ?> colorAdapter) {
        return resolveSkuColor(skuController, beautyMode, colorAdapter);
    }

    /**
     * The effect of the selected palette with the selected pattern (the SKU's pattern when the panel
     * has no pattern list); null when the palette has no colors.
     */
    protected YMKPrimitiveData.Effect buildEffect(final SkuController skuController, final BeautyMode beautyMode,
                                                  final BaseColorAdapter<?, ?> colorAdapter) {
        if (colorAdapter == null || !colorAdapter.hasSelection()
                || resolveSkuColor(skuController, beautyMode, colorAdapter) == null) {
            return null;
        }
        final String paletteGuid = ((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getPaletteGuid();
        final OneBrandPatternAdapter patterns = getPatternAdapter();
        final String patternGuid = patterns != null && patterns.hasSelection()
                ? patterns.getSelectedItem().getGuid()
                : skuController.getPatternHolder().getId();
        return new YMKPrimitiveData.Effect(beautyMode, getItemSubType(), patternGuid, paletteGuid, "");
    }

    /** The same effect as buildEffect, as a list; null when the palette has no colors. */
    protected List<YMKPrimitiveData.Effect> buildEffects(final SkuController skuController, final BeautyMode beautyMode,
                                                         final BaseColorAdapter<?, ?> colorAdapter) {
        final YMKPrimitiveData.Effect effect = buildEffect(skuController, beautyMode, colorAdapter);
        return effect == null ? null : Collections.singletonList(effect);
    }

    /** The SKU's selected pattern while a palette is selected; null when there is none. */
    protected YMKPrimitiveData.Pattern findPattern(final SkuController skuController, final BeautyMode beautyMode,
                                                   final BaseColorAdapter<?, ?> colorAdapter) {
        if (colorAdapter == null || !colorAdapter.hasSelection()) {
            return null;
        }
        final SkuController.PatternData patternData = skuController.getPatternHolder();
        return patternData == null || patternData == SkuController.PatternData.NONE ? null : patternData.getData();
    }

    /** Makeup is applied only while both a palette and a pattern are selected. */
    protected boolean canApplyEffect() {
        return getMainAdapter() != null && getMainAdapter().hasSelection()
                && getPatternAdapter() != null && getPatternAdapter().hasSelection();
    }

    /** A series without palettes leaves nothing to pick, so the menu shows only while it has some. */
    @Override
    public void onPaletteCountChanged(SkuController panel, int paletteCount) {
        onSkuSelectionChange(panel, paletteCount);
    }

    private boolean hasSkuDeepLink;

    private final FutureCallback<CLMakeupLiveFilter> applyFutureCallback = new CallbackAdapter<CLMakeupLiveFilter>() {
        @Override
        public void onSuccess(CLMakeupLiveFilter result) {
            // The filter may load but the effect can still be disabled for this mode; in that case
            // the hint is hidden instead of marking the effect as applied.
            if (MakeupCameraManager.getInstance().isEffectEnabled(getBeautyMode())) {
                updatePreviewHint(true);
                getSessionUnit().onEffectApplied();
            } else {
                Log.d("OneBrandBasePanel", "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
                updatePreviewHint(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getSessionUnit().resume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initPanel();
    }

    @Override
    public View getTransitionContainer() {
        return findView(R.id.container_for_transition);
    }

    private void initPanel() {
        setupViews();
        bindMainMenu();

        // This flag is computed before the SKU flow sets hasSkuDeepLink, so the deep link is checked again once loaded.
        boolean shouldSetDefaultPattern = getBeautyMode() == BeautyMode.SKIN_TONER
                && ConsultationModeUnit.isDiySkinColor();
        if (!shouldSetDefaultPattern) {
            shouldSetDefaultPattern = hasSkuDeepLink;
        }
        final boolean setDefaultPattern = shouldSetDefaultPattern;
        // The empty session is held open for the whole SKU load and closed when that chain ends.
        final Session session = Objects.requireNonNull((BaseFragmentActivity) getActivity()).openEmptySession();

        // Loads SKUs, wraps the result in a single, closes the session, and then shows the SKU
        // panel, or logs on error. The subscription is tracked by addDisposable.
        addDisposable(initSkuFlow()
                .flatMap((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource<Boolean>>) this::singleOf)
                .doFinally(session::close)
                .subscribe((result) -> applyInitValue(setDefaultPattern || hasSkuDeepLink), OneBrandBasePanel::logInitError));
    }

    private static void logInitError(Throwable e) throws Exception {
        Log.e("OneBrandBasePanel", "initValue()", e);
    }

    private void applyInitValue(Boolean result) throws Exception {
        refreshSkuPanel(result);
    }

    protected io.reactivex.Single<Boolean> singleOf(final boolean flag) {
        return io.reactivex.Single.just(flag);
    }

    protected void refreshSkuPanel(boolean shouldSetDefaultPattern) {
        // The panel is shown at most once, and only after the controller is ready.
        if (!skuController.isReady() || skuController.isShowing()) {
            return;
        }
        skuController.show();
        setSkuVisible(shouldSetDefaultPattern);
    }

    protected void setupViews() {
        if (!isBrandVisible()) {
            setVisibilityAll(View.GONE, R.id.live_brand);
        }
        if (ConsultationModeUnit.isAccessibilityMode()) {
            View showPatternButton = findView(R.id.liveCamShowPatternButton);
            if (showPatternButton instanceof ImageView) {
                ((ImageView) showPatternButton).setImageResource(R.drawable.btn_show_pattern);
            }
            View mainMenu = findView(R.id.live_makeup_main_menu);
            if (mainMenu != null) {
                mainMenu.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
        initView();
    }

    /**
     * The makeup the panel has picked: the pattern and colors of the selected SKU item. apply()
     * records them as the camera's makeup for this beauty mode; clear() removes them.
     */
    protected final class PanelMakeupState {
        private String patternGuid = "";
        private List<? extends YMKPrimitiveData.Color> colors = Collections.emptyList();

        public void setMakeup(String patternGuid, List<? extends YMKPrimitiveData.Color> colors) {
            this.patternGuid = patternGuid == null ? "" : patternGuid;
            this.colors = colors == null ? Collections.<YMKPrimitiveData.Color>emptyList() : colors;
        }

        public void apply() {
            MakeupCameraManager.getInstance().setPattern(getBeautyMode(), patternGuid);
            MakeupCameraManager.getInstance().setColors(getBeautyMode(), colors);
        }

        public void clear() {
            setMakeup("", null);
            apply();
        }
    }

    protected final PanelMakeupState makeupState = new PanelMakeupState();

    /**
     * Passes the panel's session events to its SKU panel listener: coming back to the front counts
     * as a page view, and an applied effect as a tryout.
     */
    protected final class SessionUnit {
        public void resume() {
            getListener().onPanelResumed();
        }

        public void onEffectApplied() {
            getListener().onTryout();
        }
    }

    private final SessionUnit sessionUnit = new SessionUnit();

    protected SessionUnit getSessionUnit() {
        return sessionUnit;
    }

    /** The panel's main menu list, which shows the palettes. */
    public RecyclerView getRecyclerView() {
        return findView(R.id.livePanelMainMenuRecyclerView);
    }

    /** The same list as getRecyclerView. */
    protected RecyclerView getPaletteRecyclerView() {
        return getRecyclerView();
    }

    /** Brings the SKU panel up once the controller is ready, unless it already shows. */
    protected void refreshSkuView() {
        if (skuController.isReady() && !skuController.isShowing()) {
            skuController.show();
        }
    }

    /** Shows or hides the preview hint of the panel's makeup; the same as updatePreviewHint. */
    protected void setPreviewVisible(boolean visible) {
        updatePreviewHint(visible);
    }

    /** Runs at the end of setupViews; panels find their views and set up their listeners here. */
    protected void initView() {
    }

    /** Opens an empty session on the host activity for a load; the caller closes it when the load ends. */
    public Session openSession() {
        return Objects.requireNonNull((BaseFragmentActivity) getActivity()).openEmptySession();
    }

    /** Told when the panel turns its views to a new display rotation. */
    public interface OrientationListener {
        void onOrientationChanged(int rotation);
    }

    /** Told when the panel turns its views; null when nobody listens. */
    protected OrientationListener orientationListener;

    public void setOrientationListener(OrientationListener listener) {
        orientationListener = listener;
    }

    /** The display's rotation (a Surface constant: 1 = 90 degrees, 3 = 270 degrees) the panel's views turn with. */
    protected int getOrientation() {
        return GridHolders.getRotation();
    }

    /** Turns the panel's views to the given display rotation; panels with views to turn override this. */
    protected void applyOrientation(int rotation) {
    }

    /** Selects the next color of the main menu, e.g. on a gesture; panels that step through colors override this. */
    public void selectNextColor() {
    }

    /** Stepping to the next color needs a color list and no live makeup apply in progress. */
    protected boolean isNextColorEnabled() {
        return getMainAdapter() != null && !LiveMakeupCtrl.isApplying();
    }

    /** The step to the next color is the user's own choice for the tryout log. */
    protected void onNextColor() {
        logTryoutUserSelected();
    }

    /** The position after current in a list of count items, wrapping to the start; -1 (none) gives 0. */
    protected static int nextIndex(int count, int current) {
        return (current + 1) % count;
    }

    protected RecyclerView getMainMenuRecycler() {
        return mainMenuRecycler;
    }

    @Override
    protected String getDeepLinkType3() {
        // Eye lashes take their deep link type from the item subtype rather than from the beauty
        // mode.
        if (getBeautyMode() == BeautyMode.EYE_LASHES) {
            return getItemSubType().getDeepLinkType();
        }
        return getBeautyMode().getDeepLinkType();
    }

    protected void updatePreviewHint(boolean showHint) {
        // The zoom hint applies only when a secret page URL exists and the camera implements
        // LiveCameraListener.
        if (CollectionUtils.isEmpty(ConsultationModeUnit.getInstance().getSecretPageUrl()) || !(cameraController instanceof LiveCameraListener) ) {
            return;
        }
        final boolean transitionVisible = getTransitionContainer() != null && getTransitionContainer().getVisibility() == View.VISIBLE;
        ((LiveCameraListener) cameraController).setZoom(showHint && ConsultationModeUnit.isDeepLinkTypeSupported(getDeepLinkType3()), getPreviewAlpha(), transitionVisible);
    }

    /**
     * Clears the stored makeup and re-applies with an empty SKU guid before resetting the
     * controller selections.
     */
    protected void resetPanel() {
        clearMakeupSetting();
        applyEffect();

        makeupState.clear();
        skuController.selectColor(SkuController.ColorSku.NONE);
        skuController.selectPattern(SkuController.PatternData.NONE);
        skuController.resetSelection();
        if (cameraController instanceof LiveCameraListener) {
            ((LiveCameraListener) cameraController).onCameraError();
        }
        updatePreviewHint(false);
    }

    final ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEffect() {
        // The guid is blank, so the live effect is re-applied with no SKU.
        return applyEffectCtrl.apply(applyEffectCtrl.newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setSkuGuid("")
                .build());
    }

    void applySku(SkuMetadata skuMetadata) {
        skuController.selectSku(skuMetadata);
    }

    /**
     * Selects the SKU that owns the item: the SKU of the selected palette, when the item is that
     * palette's. Nothing happens for no item (a built-in palette has none).
     */
    void applySku(SkuMetadata.ItemInfo itemInfo) {
        final SkuController.ColorSku palette = skuController.getSelectedPalette();
        if (itemInfo != null && palette != SkuController.ColorSku.NONE && itemInfo.getGuid().equals(palette.getItemId())) {
            applySku(palette.getSku());
        }
    }

    /**
     * Announces the SKU item now shown (its name, for accessibility) on the panel's view; nothing
     * for no item.
     */
    protected void showSkuInfo(SkuMetadata.ItemInfo itemInfo) {
        if (itemInfo != null && rootView != null && !android.text.TextUtils.isEmpty(itemInfo.getName())) {
            rootView.announceForAccessibility(itemInfo.getName());
        }
    }

    SkuController.SkuBuilder buildSkuController() {
        SkuController.SkuBuilder skuBuilder = new SkuController.SkuBuilder(this)
                .setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback() {
            @Override
            public void onSeriesChange(SkuController skuController, SkuMetadata oldSku, boolean isFirstSelection) {
                final SkuMetadata newSku = skuController.getSelectedSku();
                applySku(newSku);
                setSkuVisible(true);
            }
        }).showSeriesPanel();

        if (getItemSubType() != null) {
            // Face contour also lists the highlight subtype alongside its own.
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                skuBuilder.setItemSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            } else {
                skuBuilder.setItemSubTypes(getItemSubType());
            }
        }

        // A deep-link launch skips the default selection so the linked SKU is not overwritten.
        if (isDeepLinkLaunch()) {
            skuBuilder.skipDefaultSelection();
        }
        return skuBuilder;
    }

    private io.reactivex.Single<Boolean> initSkuFlow() {

        skuController = buildSkuController().build();
        skuHandler = skuController;
        panelEnv = cameraController;
        activity = cameraController;
        Intent intent = Objects.requireNonNull(getActivity()).getIntent();
        Bundle bundle = intent.getExtras();
        BeautyMode skuType = BeautyMode.UNDEFINED;
        if (bundle != null) {
            skuType = BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType"));
        }

        // A deep link is taken only once per beauty mode: after setDeepLinkSku records the series,
        // later panel inits of the same mode skip this block.
        if (bundle != null && skuType == getBeautyMode() && LiveMakeupData.getDeepLinkSku(getBeautyMode()) == null) {
            hasSkuDeepLink = true;
            String sSkuType = bundle.getString("SkuType", "");
            String skuSeriesGuid = bundle.getString("SkuGuid", "");
            String skuItemGuid = bundle.getString("SkuItemGuid", "");
            String skuSubItemGuid = bundle.getString("SkuSubitemGuid", "");
            // Tags are derived from the type plus item and sub-item guids, and are pushed to the
            // camera manager only when non-empty.
            String skuTemplateTag0 = SkuTemplateUtils.getPrimaryTag(sSkuType, skuItemGuid, skuSubItemGuid);
            String skuTemplateTag1 = SkuTemplateUtils.getSecondaryTag(sSkuType, skuItemGuid, skuSubItemGuid);
            SkuMetadata skuSeries = SkuManager2.getInstance().getSku(skuSeriesGuid, SkuController.isInWhiteList(skuSeriesGuid));
            LiveMakeupData.setDeepLinkSku(skuType, skuSeries);

            ArrayList<String> skuSetGuids = bundle.getStringArrayList("SkuSetGuids");
            String focusSkuSetGuid = bundle.getString("focusSkuSetGuid", "");
            if (!TextUtils.isEmpty(skuTemplateTag0)) {
                MakeupCameraManager.getInstance().setPrimaryTag(skuType, skuTemplateTag0);
            }
            if (!TextUtils.isEmpty(skuTemplateTag1)) {
                MakeupCameraManager.getInstance().setSecondaryTag(skuType, skuTemplateTag1);
            }
            // An explicit focus set guid wins; otherwise the first guid of SkuSetGuids is used,
            // when that list is present.
            if (!TextUtils.isEmpty(focusSkuSetGuid)) {
                MakeupCameraManager.getInstance().setSkuSetGuid(skuType, focusSkuSetGuid);
            } else if (!CollectionUtils.isEmpty(skuSetGuids)) {
                MakeupCameraManager.getInstance().setSkuSetGuid(skuType, skuSetGuids.get(0));
            }

            // The mode is marked as deep-linked only when the link carries more than a bare series
            // guid.
            boolean hasDeepLink = !TextUtils.isEmpty(skuItemGuid)
                    || !TextUtils.isEmpty(skuSubItemGuid)
                    || !TextUtils.isEmpty(skuTemplateTag0)
                    || !TextUtils.isEmpty(skuTemplateTag1)
                    || !TextUtils.isEmpty(focusSkuSetGuid)
                    || !CollectionUtils.isEmpty(skuSetGuids);
            if (hasDeepLink) {
                MakeupCameraManager.getInstance().markDeepLink(skuType);
            }
        }

        findView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skuController.goBack();
            }
        });

        final TemplateSetting templateSetting = TemplateSetting.fromLiveSession(MakeupCameraManager.getInstance(), getBeautyMode(), getItemSubType());
        // Once the template has loaded, the controller's selected SKU is applied; this fires even
        // when default selection was skipped for a deep link.
        return skuController.load(templateSetting).doOnSuccess((result) -> applyDefaultSku(result));
    }

    private void applyDefaultSku(Boolean aBoolean) throws Exception {
        applySku(skuController.getSelectedSku());
    }

    @Override
    public String getSkuTag() {
        // No SKU tag is reported for this panel.
        return null;
    }

    private RecyclerView mainMenuRecycler;

    private void bindMainMenu() {
        mainMenuRecycler = (RecyclerView) rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    @Override
    public boolean consumesGesture() {
        return true;
    }

    /**
     * Unchecked cast: the caller's expected view type must match the view found by id, or a
     * ClassCastException occurs at the call site. A missing id returns null.
     */
    public final <V extends View> V findView(int id) {
        View v = rootView.findViewById(id);
        return (V)v;
    }

    final void clearMakeupSetting() {
        MakeupCameraManager.getInstance().clear(getBeautyMode());
    }

    /*
     * Fling gesture
     */

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (!isFlingEnabled()) {
            return;
        }
        // Only horizontal flings change the pattern; up and down are ignored.
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }
        OneBrandPatternAdapter adapter = getPatternAdapter();
        // Flinging needs at least two patterns, so there is something to move to, and no live
        // makeup apply in progress.
        if (adapter == null || adapter.getPatternCount() <= 1 || LiveMakeupCtrl.isApplying()) {
            return;
        }
        Integer newValue = nextPatternIndex(direction, adapter.getPatternCount(), adapter.getSelectedPositions());
        setPatternIndex(newValue);
        // The hint shows a 1-based pattern number, so index 0 is shown as 1.
        String message = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), newValue + 1);
        cameraController.showHint(message);
    }

    // Steps one pattern from the current selection, wrapping around at both ends.
    public static int nextPatternIndex(FlingGestureListener.Direction direction, int count, Collection<Integer> localSelection) {
        int positionDelta = direction == FlingGestureListener.Direction.LEFT ? 1 : -1;
        if (localSelection.isEmpty()) {
            return positionDelta > 0 ? 0 : count - 1;
        }
        int select = Collections.max(localSelection);
        int duplicateSelect = Collections.min(localSelection);
        // When the selection spans at most two adjacent positions, a LEFT fling steps from the
        // higher one and a RIGHT fling from the lower one. A wider span always steps from the
        // maximum.
        if (select - duplicateSelect <= 1) {
            select = (direction == FlingGestureListener.Direction.LEFT) ? select : duplicateSelect;
        }
        // LEFT moves forward (+1) and RIGHT moves back (-1). With count 5 and selection {4}, LEFT
        // gives 5, which wraps to 0; with selection {0}, RIGHT gives -1, which wraps to 4.
        select = select + positionDelta;
        if (select < 0) {
            return count - 1;
        } else if (select >= count) {
            return 0;
        }
        return select;
    }


    @Override
    public void onGestureEnd() {
        // A finished gesture rebuilds the panel, which creates a new SkuController and reloads its
        // template.
        initPanel();
    }

    protected boolean isFlingEnabled() {
        return true;
    }

    protected float getPreviewAlpha() {
        return 0;
    }

    /*
     * Make up listener
     */

    protected void applySkuItem(SkuController.ColorSku sku) {
        makeupState.setMakeup(skuController.getPatternHolder().getPatternGuid(), sku.getColors());
        makeupState.apply();
    }

    @Override
    public void onSkuSelectionChange(SkuController skuController, int state) {
        // State 0 hides the menu container (INVISIBLE keeps its layout space) and the patterns;
        // any other state shows them.
        findView(R.id.liveCamMenuContainer).setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
        setPatternVisible(state != 0);
    }

    protected final void updatePatternSelection() {
        if (this.getMainAdapter() == null) {
            return;
        }
        // update main menu ui state
        int patternIndex = findPatternIndex();
        // An index of -1 means the selected SKU is not in the main adapter, so the selection is
        // cleared.
        if (patternIndex > -1) {
            this.getMainAdapter().setSelectedPosition(patternIndex);
        } else {
            this.getMainAdapter().clearSelection();
        }
        final RecyclerView patternRecycler = this.getMainMenuRecycler();
        RecyclerViewHelper.scrollToPosition(patternRecycler, patternIndex);

        if (getPatternAdapter() == null) {
            return;
        }
        // update pattern ui state
        int skuItemIndex = findSubItemIndex();
        if (skuItemIndex > -1) {
            this.getPatternAdapter().setSelection(skuItemIndex);
        } else {
            this.getPatternAdapter().clearSelection();
        }
        final RecyclerView recyclerView = this.getPatternRecycler();
        RecyclerViewHelper.scrollToPosition(recyclerView, skuItemIndex);
    }

    protected int findPatternIndex() {
        if (getMainAdapter() == null)
            return -1;
        return getMainAdapter().indexOf(skuController.getSelectedSku());
    }

    protected int findSubItemIndex() {
        // A sub item is looked up only while the main adapter has a selection. This also assumes
        // getMainAdapter is non-null whenever the pattern adapter is.
        if (getPatternAdapter() != null && getMainAdapter().getSelectedPosition() != -1) {
            return getPatternAdapter().indexOf((SkuController.SkuProduct) skuController.getSelectedItem());
        }
        return -1;
    }
    /*
     * Async Load a MakeupFilter
     */

    private ListenableFuture<CLMakeupLiveFilter> loadMakeupFilterFuture() {
        // The filter is created on the AsyncTask pool, off the calling thread; applyFutureCallback
        // may then run on any thread.
        ListenableFutureTask<CLMakeupLiveFilter> future = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return createMakeupFilter();
            }
        });
        AsyncTask.execute(future);
        return future;
    }

    protected boolean hasPatterns() {
        return getMainAdapter() != null && getMainAdapter().hasPatternsAt(getMainAdapter().getSelectedPosition());
    }

    protected final void applyMakeupFilter() {
        CallbackBinder.addCallback(loadMakeupFilterFuture(), applyFutureCallback, CallingThread.ANY);
    }

    public final void setVisibilityAll(int visibility, int... id) {
        for (int anId : id) {
            View view = findView(anId);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    private void sendTryoutEvent() {
        // The event is built lazily on the analytics scheduler, and its result and errors are
        // ignored.
        io.reactivex.Single.fromCallable(() -> buildTryoutEvent())
                .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe(RxSubscribers.ignore());
    }

    private YMKTryoutEvent buildTryoutEvent() throws Exception {
        YMKTryoutEvent eventLogger = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getPage());
        YMKApplyBaseEvent.fillEditData(getBeautyMode().getEventFeature(), getDataEditCenter(), eventLogger);
        eventLogger.buildEvent().send();
        return eventLogger;
    }

    YMKTryoutEvent.Page getPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    public static void hideTopBarViews(Activity activity) {
        // Both overlay helpers do nothing until permissions pass. Despite their names, they only
        // chain accessibility traversal order and do not change visibility.
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }
        View topBar = activity.findViewById(R.id.cameraTopBarContainer);
        View watermark = activity.findViewById(R.id.brand_watermark_container);
        View previewText = activity.findViewById(R.id.consultation_mode_preview_text);

        // Traversal order is top bar, then preview text, then watermark, then the SKU series grid.
        AccessibilityHelper.setTraversalBefore(topBar, R.id.consultation_mode_preview_text);
        AccessibilityHelper.setTraversalBefore(previewText, R.id.brand_watermark_container);
        AccessibilityHelper.setTraversalBefore(watermark, R.id.skuSeriesGridView);
    }

    public static void hideAllOverlays(Activity activity) {
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }
        View topBar = activity.findViewById(R.id.cameraTopBarContainer);
        View watermark = activity.findViewById(R.id.brand_watermark_container);
        View previewText = activity.findViewById(R.id.consultation_mode_preview_text);
        View mainMenu = activity.findViewById(R.id.live_makeup_main_menu);
        View category = activity.findViewById(R.id.liveCameraCategoryContainer);
        View modeContainer = activity.findViewById(R.id.cameraMediaButtonContainer);

        AccessibilityHelper.setTraversalBefore(topBar, R.id.consultation_mode_preview_text);
        AccessibilityHelper.setTraversalBefore(previewText, R.id.brand_watermark_container);
        // Here the watermark leads on to the product info instead, followed by the main menu,
        // category, media buttons and mode container.
        AccessibilityHelper.setTraversalBefore(watermark, R.id.product_item_info);
        AccessibilityHelper.setTraversalBefore(mainMenu, R.id.liveCameraCategoryContainer);
        AccessibilityHelper.setTraversalBefore(category, R.id.cameraMediaButtonContainer);
        AccessibilityHelper.setTraversalBefore(modeContainer, R.id.cameraModeContainer);
    }

    /**
     * The default is null, so no item subtypes are set on the SKU builder unless a subclass
     * overrides this.
     */
    public ItemSubType getItemSubType() {
        return getSkuSubItem();
    }

    protected abstract CLMakeupLiveFilter createMakeupFilter();

    protected abstract RecyclerView getPatternRecycler();

    protected BaseColorAdapter<?, ?> getMainAdapter() {
        return getPaletteAdapter();
    }

    /** The adapter of the palette list; panels name their main list's adapter one way or the other. */
    protected BaseColorAdapter<?, ?> getPaletteAdapter() {
        return getMainAdapter();
    }

    protected abstract BaseColorAdapter<?, ?> getSubAdapter();

    protected abstract OneBrandPatternAdapter getPatternAdapter();

    protected abstract OneBrandPatternAdapter createPatternAdapter(final RecyclerView pRecyclerView);

    protected abstract void setPatternIndex(int localIndex);

    protected abstract void setSubItemIndex(int localIndex);

    protected abstract void setSkuVisible(boolean visible);

    /** The patterns show with the SKU: hidden while no SKU is selected. */
    protected void setPatternVisible(boolean visible) {
        setSkuVisible(visible);
    }

    abstract DataEditCenter.DataEditItem getDataEditCenter();

    protected boolean isBrandVisible() {
        return !isBrandHidden();
    }

    /** True when the launching intent deep-links a SKU of this panel's beauty mode. */
    protected boolean isDeepLinkLaunch() {
        final Activity activity = getActivity();
        final Bundle extras = activity != null ? activity.getIntent().getExtras() : null;
        return extras != null && BeautyMode.valueOfDeepLinkType(extras.getString("SkuType")) == getBeautyMode();
    }

    /** Panels that show no brand bar say so here; the brand bar is shown by default. */
    protected boolean isBrandHidden() {
        return false;
    }

    /** The series' item subtype for the SKU list; none by default. */
    public ItemSubType getSkuSubItem() {
        return null;
    }

    /** The listener that logs this panel's page view and tryouts. */
    public SkuPanel.SkuPanelChangeListener getListener() {
        return SkuPanel.SkuPanelChangeListener.DEFAULT;
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return getListener();
    }

    public class TryoutPanelListener extends SkuPanel.SkuPanelActions {
        @Override
        public void onTryout() {
            sendTryoutEvent();
        }
    }
}
