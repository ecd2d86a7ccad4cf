/*
 * Drives a live camera makeup panel for one beauty mode: it builds a SKU controller, picks the
 * palette or pattern to show, slides the panel in with a PanelAnimationUnit and sends effect
 * requests to the camera's ApplyEffectCtrl. All setup goes through initUi, which is called on
 * activity creation, after local SKUs load, after a deep-linked SKU downloads or fails, on resume
 * after exclusive mode and on a new intent; each call chains its SKU load onto skuUnitInit.
 * DeepLinkHandler turns intent extras into a SkuIntentStatus that selects direct defaults, a
 * cached SKU or a download. Subclasses supply the adapters, the layout and the apply task.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.d.CallbackAdapter;
import com.pf.common.d.CallbackBinder;
import com.pf.common.d.FluentFuture2;
import com.pf.common.debug.NotAnError;
import com.pf.common.f.StringNormalizer;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.Observers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.IterableUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.template.ItemTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CLFlurryAgentHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EventHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMK1To1TryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuTaskParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapConfig;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.BaseMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.MakeupMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit.PanelAnimationUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.GridHolders;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

import ui.dialogs.AlertDialog;
import ui.dialogs.BackPressListener;

/**
 * The panel passes itself to SkuController.SkuBuilder, so every controller built in initSkuUnit
 * calls back into it, for example through onPaletteCountChanged and onVisibilityChanged.
 */
public abstract class CameraBasePanel extends LiveMakeupPanel implements PanelCallbacks, SkuController.SkuSeriesListener {
    @Deprecated
    final ClickThrottle legacyHelper = new ClickThrottle();
    /**
     * Holds the overlay session that setupBackPressHandler opens while a deep-linked SKU loads. It
     * is closed on back press, when afterSkuReady or afterSkuFailed finish their rebuild, by the
     * overlay's own back listener, and when a face-contour link turns out to need another subtype.
     */
    private final HangUpHolder hangUpHolder = new HangUpHolder();
    /**
     * Never null, because setOnEnterRunnable swaps null for a no-op. It is handed to animateExit
     * when the close button is clicked, and performCloseAction runs it directly once the close
     * button no longer has a listener.
     */
    private Runnable onEnterRunnable = Runnables.doNothing();
    protected boolean startedFromCameraIntent;
    protected boolean startedFromEditIntent;
    /**
     * Built from an empty Intent, which has no extras, so parseIntent returns the invalid status.
     * intentState keeps this value until onActivityCreated parses the activity's real intent.
     */
    final DeepLinkHandler initialIntentState = new DeepLinkHandler(new Intent(), BeautyMode.UNDEFINED);

    DeepLinkHandler intentState = initialIntentState;
    /**
     * Replaced by a new controller on every initSkuUnit call. It is null until the first initUi
     * reaches initSkuUnit, which is why markLocalSkuComplete checks it before asking for a list
     * rebuild.
     */
    protected SkuController skuController;
    /** The same controller as skuController, under the name the palette panels use. */
    protected SkuController skuUnit;
    /**
     * Returning true consumes every touch on the view it is attached to (the colour container, in
     * initViews), so the touch is not passed on.
     */
    protected final View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    View closeButtonContainer;
    ImageView watermarkView;
    ViewGroupHelper exclusiveModeButtons;
    ViewGroupHelper cameraButtons;
    private View rootView;
    private RecyclerView colorGridView;
    /**
     * Records whether ExclusiveModeUnit was active when the UI was last built. onResume rebuilds
     * the panel when this is still true but exclusive mode has ended since.
     */
    private boolean exclusiveMode;
    private PanelAnimationUnit panelAnimationUnit;
    /** The consultation state of this panel, read from the consultation button and the camera's message service. */
    final ConsultationUnit consultationUnit = new ConsultationUnit();
    /** The panel's working state as the sub panels read it: busy, look mode, the consultation flags and the effect target. */
    final PanelSession session = new PanelSession();
    /** Whether the panel's UI was built and whether it is busy, as the hair panel asks. */
    final PanelState panelCtrl = new PanelState();
    /** The panel is resumed (shown). */
    boolean panelVisible;
    /** The panel is sliding in and has not finished entering. */
    boolean panelEntering;
    /**
     * Set by initUiAfterSkuReady and never cleared in this class; it is read through
     * PanelState.isInitialized.
     */
    private boolean uiInitialized;
    /** The camera's live makeup settings that the effect requests of this panel carry. */
    final EffectSettings effectParams = new EffectSettings();
    /** The same settings, as the defaults an eyelash request starts from. */
    final EffectSettings effectDefaults = effectParams;
    /** The same settings, as the config a hair dye request carries. */
    final EffectSettings effectConfig = effectParams;
    /** A one-to-one video consultation, where the adviser may drive this panel from the other side. */
    protected boolean oneToOneMode;
    /** The same as oneToOneMode, under the name the contour panel reads: tryouts are reported for a video call. */
    protected boolean videoMode;
    /** Opened for an exclusive campaign: the panel shows its exclusive buttons instead of the camera's. */
    protected boolean simpleUiMode;
    /** Embedded in the store's live preview, which has no camera buttons of its own. */
    protected boolean embeddedMode;
    private final PreviewUnit previewUnit = new PreviewUnit();
    /**
     * Passed as the intent flag to the first initUi from onActivityCreated, so setSkipInit must be
     * called before that point to have any effect.
     */
    private boolean skipInit;
    /**
     * Used only when onResume rebuilds the panel after exclusive mode has ended.
     */
    private boolean needToApplyFromIntent;
    /**
     * False while SkuManager2's local SKUs are loading. When it is false at initSkuUnit, the built
     * UI skips picking a palette, and the later initUi from initLocalSku2 does the picking.
     */
    private boolean localSkuReady;
    /** The camera's bottom bar shows under this panel; off unless the panel asks for it. */
    private boolean bottomBarEnabled;
    /** The panel's SKU (series) panel lets the user switch SKUs. */
    private boolean skuPanelEnabled = true;
    /**
     * Tail of the SKU loading chain. Each initSkuUnit appends to it, so a new load starts only
     * after the previous one has emitted. cache() lets the subscriber of initUi and the next
     * append share one run instead of loading twice. It starts as an already-emitted false.
     */
    private io.reactivex.Single<Boolean> skuUnitInit = io.reactivex.Single.just(false);
    /**
     * The last visibility the SKU controller reported to onVisibilityChanged. While it is VISIBLE,
     * handleBack collapses the SKU panel instead of closing the panel. It starts as GONE.
     */
    private int pendingVisibility = View.GONE;
    // Passes only until the panel animation unit has been created.
    private final PromisedTaskUtils.TokenTask noAnimationUnitFilter = new PromisedTaskUtils.TokenTask() {
        @Override
        public boolean pass() {
            return panelAnimationUnit == null;
        }
    };

    /**
     * The fling gesture over the camera preview as this panel takes it: active while the panel
     * steps through its palettes on a fling, paused while the panel is paused.
     */
    public final class CameraGesture {
        public boolean isActive() {
            return consumesGesture();
        }

        /**
         * Paused whenever the panel is not resumed, because onPause clears panelVisible and
         * onResume sets it again.
         */
        public boolean isPaused() {
            return !panelVisible;
        }
    }

    public final CameraGesture cameraGesture = new CameraGesture();

    protected final RecyclerView getColorGridView() {
        return colorGridView;
    }

    /** Opens a busy session for one apply; closing it ends the busy state. */
    final Session createSession() {
        return getSession();
    }

    final PreviewUnit getPreviewUnit() {
        return previewUnit;
    }

    /**
     * The screen name is the beauty mode's enum name; for example, a panel whose getBeautyMode()
     * is BeautyMode.FACE_CONTOUR reports "FACE_CONTOUR".
     */
    @Override
    public String getScreenName() {
        return getBeautyMode().name();
    }

    /**
     * Nothing to finish here, since the panel keeps no gesture state of its own.
     */
    @Override
    public void onGestureEnd() {
    }

    /**
     * A fling steps through the palettes, so the panel takes the gesture only while there is
     * more than one palette to step to.
     */
    @Override
    public boolean consumesGesture() {
        // Example: a SKU with three palettes gives getItemCount() of 3, so flings are taken. A
        // single palette, or no adapter yet, makes this return false.
        final CameraPaletteAdapter adapter = getPaletteAdapter();
        return adapter != null && adapter.getItemCount() > 1;
    }

    /**
     * None: a camera panel slides itself in with its PanelAnimationUnit once the sku is ready,
     * so the generic fade-in of the base panel is not run on top of it.
     */
    @Override
    public View getPanelView() {
        return null;
    }

    /**
     * The grid that shows the palettes or patterns of the panel.
     */
    public final RecyclerView getRecyclerView() {
        return getColorGridView();
    }

    /**
     * The beauty mode this panel applies.
     */
    protected final BeautyMode getMakeupMode() {
        return getBeautyMode();
    }

    /**
     * Requires skuController, which exists only after initSkuUnit has run at least once.
     */
    public final String getSkuGuid() {
        return skuController.getSelectedSku().getGuid();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The root stays INVISIBLE after inflation. Only the layout callback set up by
        // initPanelAnimationUnit makes it visible, right before doEnter slides it in, so the panel
        // is not shown before its SKU has loaded.
        final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "inflate");
        Log.info("CameraBasePanel", "onCreateView");
        rootView = inflater.inflate(getLayoutId(), container, false);
        span.close();
        rootView.setVisibility(View.INVISIBLE);
        return rootView;
    }

    /** Shows the camera's bottom bar under this panel; set before onActivityCreated. */
    final void setBottomBarEnabled(boolean enabled) {
        bottomBarEnabled = enabled;
    }

    /** Lets the user switch SKUs in the SKU panel; set before onActivityCreated. */
    final void setSkuPanelEnabled(boolean enabled) {
        skuPanelEnabled = enabled;
    }

    /** The local SKUs are loaded: the panel's lists are rebuilt for them. */
    final void markLocalSkuComplete() {
        // The lists are rebuilt only when a controller exists. Before the first initSkuUnit, only
        // the flag is recorded, and initSkuUnit reads it to decide whether to skip picking.
        localSkuReady = true;
        if (skuController != null) {
            updatePanelVisibility(false);
        }
    }

    public void setNeedToApplyFromIntent(boolean flag) {
        this.needToApplyFromIntent = flag;
    }

    @Override
    public void onResume() {
        final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "onResume");
        Log.info("CameraBasePanel", "onResume");
        super.onResume();
        panelVisible = true;
        // Tells the camera controller that the panel is visible; this is skipped when no camera
        // controller is attached.
        getPreviewUnit().resume();
        // Exclusive mode ended while the panel was away. The camera's defaults for this mode are
        // reset and the whole UI is rebuilt, which re-runs initUiAfterSkuReady's button layout and
        // stores the new exclusiveMode value.
        if (exclusiveMode && !ExclusiveModeUnit.isActive()) {
            MakeupCameraManager.getInstance().resetDefault(getBeautyMode());
            initUi(needToApplyFromIntent, TemplateSetting.fromLiveSession(MakeupCameraManager.getInstance(), getBeautyMode(), getItemSubType()))
                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), (io.reactivex.functions.Consumer<Throwable>) err ->
                            Log.e("CameraBasePanel", "onResume() to leave Exclusive mode", err));
        }
        span.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        panelVisible = false;
        getPreviewUnit().pause();
    }

    private void initPanelAnimationUnit(final View rootView, final PromisedTaskUtils.TokenTask animationFilter) {
        final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "initPanelAnimationUnit");
        Log.info("CameraBasePanel", "initPanelAnimationUnit");
        // The filter lets callers limit creation. afterSkuFailed and initLocalSku2 pass
        // noAnimationUnitFilter, so their call returns here once a unit exists. onActivityCreated
        // and the downloaded-SKU path pass ALWAYS and replace any existing unit.
        if (!animationFilter.pass() || !PromisedTaskUtils.isActivityAlive(getActivity())) {
            return;
        }

        productItemInfoUnit.hideItemInfo();
        panelAnimationUnit = new PanelAnimationUnit(getActivity(), rootView);
        // The click is wrapped with the activity and fragment filters from PermissionChecker, so
        // it acts only while both pass.
        closeButtonContainer.setOnClickListener(PermissionChecker.wrap(PermissionChecker.and(PermissionChecker.filter(getActivity()),
                PermissionChecker.filter(this)), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Removing the listener first makes the exit a one-shot: a second tap does
                        // nothing, and performCloseAction, which then sees no listener, runs
                        // onEnterRunnable directly.
                        v.setOnClickListener(null);

                        if (getActivity() != null) {
                            Bundle bundle = getActivity().getIntent().getExtras();
                            // The intent's WITHOUT_BOTTOM_CONTAINER extra is passed to the exit
                            // animation; it reads as false when it is missing or the intent has no
                            // extras.
                            panelAnimationUnit.animateExit(
                                    getAnimationHeight(),
                                    onEnterRunnable,
                                    (bundle != null && bundle.getBoolean("WITHOUT_BOTTOM_CONTAINER", false))
                            );
                        }

                        productItemInfoUnit.hideItemInfo();
                        consultationUnit.hide();
                    }
                }));

        // prepare uses the subclass's getAnimationHeight before layout, while the enter animation
        // itself waits for the next layout pass.
        panelAnimationUnit.prepare(getAnimationHeight());
        Log.info("CameraBasePanel", "initPanelAnimationUnit register OnLayoutChangeListener");
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                                       final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                Log.info("CameraBasePanel", "initPanelAnimationUnit onLayoutChange");
                // The listener removes itself, so only the first layout after creation starts the
                // enter animation; later layouts, for example when the lists change size, do not
                // replay it.
                v.removeOnLayoutChangeListener(this);
                // Posted to the UI thread and gated by getHangUpFilter, so a panel whose activity
                // or fragment is gone by then neither becomes visible nor enters.
                Globals.runOnUiThread(PermissionChecker.wrap(getHangUpFilter(), new Runnable() {
                    @Override
                    public void run() {
                        Log.info("CameraBasePanel", "initPanelAnimationUnit triggerAnimationDoEnter");
                        CameraBasePanel.this.rootView.setVisibility(View.VISIBLE);
                        doEnter();
                    }
                }));
            }
        });
        span.close();
    }

    private PromisedTaskUtils.TokenTask getHangUpFilter() {
        return PermissionChecker.and(PermissionChecker.filter(getActivity()), PermissionChecker.filter(this));
    }

    private void doEnter() {
        // panelEntering is set even when there is no animation unit. The only place this class
        // clears it is onPanelEntered, which is reached through the enter animation.
        panelEntering = true;
        if (panelAnimationUnit == null) {
            return;
        }

        // Each step is null-checked, so a missing activity, intent or extras bundle reads as false
        // for WITHOUT_BOTTOM_CONTAINER_ENTER.
        final boolean withoutBottomContainer = getActivity() != null && getActivity().getIntent() != null
                && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras()
                .getBoolean("WITHOUT_BOTTOM_CONTAINER_ENTER", false);

        final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "doEnter");
        // The completion runs after the slide-in and is again gated by the hang-up filter. It
        // binds the selected SKU's product info, shows the consultation button and then calls
        // onPanelEntered.
        panelAnimationUnit.animateEnter(getAnimationHeight(),
                PermissionChecker.wrap(getHangUpFilter(),
                        new Runnable() {
                            @Override
                            public void run() {
                                final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "onEnterRunnable");
                                updateSkuSelection(skuController);
                                consultationUnit.show();
                                CameraBasePanel.this.onPanelEntered();
                                span.close();
                            }
                        }
                ), withoutBottomContainer);
        span.close();
    }

    protected void onPanelEntered() {
        // The base panel's onShow runs only once the slide-in has finished. After that, if the
        // activity and fragment still pass, the SKU controller is told that the panel is shown.
        super.onShow();
        panelEntering = false;
        if (canApplyNow()) {
            if (skuController != null) {
                skuController.onPanelShown();
            }
        }
    }

    /**
     * Does nothing before initPanelAnimationUnit has created a unit or after onDestroy has dropped
     * it.
     */
    final void exitPanelAnimation() {
        if (panelAnimationUnit != null) {
            panelAnimationUnit.exit(getAnimationHeight());
        }
    }

    public void setSkipInit(boolean skipInit) {
        this.skipInit = skipInit;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // The mode flags are read from the intent before anything is built, because
        // createSkuControllerBuilder and initUiAfterSkuReady branch on them.
        startedFromCameraIntent = CameraCtrl.isStartedFromCamera(StringNormalizer.requireNonNull(getActivity()).getIntent());
        startedFromEditIntent = CameraCtrl.isStartedFromEdit(StringNormalizer.requireNonNull(getActivity()).getIntent());
        // videoMode always mirrors oneToOneMode, and simpleUiMode comes from the base panel's
        // fromExclusive.
        oneToOneMode = VideoConsultationUtility.isEnabled();
        videoMode = oneToOneMode;
        simpleUiMode = fromExclusive;
        embeddedMode = CameraCtrl.isLivePreviewIntent(getActivity().getIntent());
        // The bottom bar is shown only when a subclass called setBottomBarEnabled(true) before
        // this point and a camera view exists.
        if (bottomBarEnabled && cameraView != null) {
            cameraView.setBottomBarVisible(true);
        }
        // When the link waits for a download, local SKUs are not loaded here, because the link
        // path in DeepLinkHandler.handle loads them through createLocalSkuCompletable. Otherwise
        // they are loaded here, and a direct-apply link asks the follow-up initUi to apply from
        // the intent.
        intentState = new DeepLinkHandler(getActivity().getIntent(), getBeautyMode());
        if (!this.intentState.isPendingDownload()) {
            initLocalSku2(intentState.isDirectApply());
        }

        // The first build. It emits true only when picking was not skipped, and only then is the
        // animation unit created here, with ALWAYS. When picking is skipped, initLocalSku2 or the
        // deep-link path creates the unit later.
        initUi(skipInit, TemplateSetting.fromLiveSession(MakeupCameraManager.getInstance(), getBeautyMode(), getItemSubType()))
                .subscribe((io.reactivex.functions.Consumer<Boolean>) started -> {
                    if (started) {
                        initPanelAnimationUnit(rootView, PromisedTaskUtils.TokenTask.ALWAYS);
                    }
                }, (io.reactivex.functions.Consumer<Throwable>) e -> Log.e("CameraBasePanel", "onActivityCreated()", e));
        span.close();
    }

    @Override
    public void onDestroy() {
        // Dropping the unit makes doEnter and exitPanelAnimation do nothing, and lets
        // noAnimationUnitFilter pass again.
        panelAnimationUnit = null;
        super.onDestroy();
    }

    /**
     * While the colour picker downloader is active, back opens the editor and the method returns
     * true. Otherwise the deep-link overlay session is closed, and the method returns false when
     * it left exclusive mode and true otherwise.
     */
    public boolean onBackPressed() {
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            openEditView();
            return true;
        }
        hangUpHolder.hangUpSession.close();
        return !tryLeaveExclusiveMode();
    }

    /**
     * The order matters. The colour picker state wins first. Next, an open SKU panel is collapsed
     * and the method returns true. Next, exclusive mode is left through its back URI. Only
     * otherwise does the panel close as if its close button were tapped. The last two cases return
     * false.
     */
    public final boolean handleBack() {
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            return true;
        }

        if (pendingVisibility == View.VISIBLE) {
            skuController.collapse();
            return true;
        }

        if (tryLeaveExclusiveMode()) {
            return false;
        }

        performCloseAction();
        return false;
    }

    /** Base panels decide about the back press themselves, in {@link #handleBack()}. */
    @Override
    public boolean canGoBack() {
        return true;
    }

    /**
     * Returns true whenever exclusive mode is active and the activity is alive, even if no
     * activity could open the back URI. In that case a toast names the URI and ExclusiveModeUnit
     * is not reset.
     */
    private boolean tryLeaveExclusiveMode() {
        if (ExclusiveModeUnit.isActive()) {
            final Activity activity = getActivity();
            if (PromisedTaskUtils.isActivityAlive(activity)) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, ExclusiveModeUnit.getBackUri()));
                    ExclusiveModeUnit.reset();
                } catch (final ActivityNotFoundException ex) {
                    ToastUtils.show("Can not direct to " + ExclusiveModeUnit.getBackUri());
                }
                return true;
            }
        }
        return false;
    }


    public final void setOnEnterRunnable(Runnable onEnterRunnable) {
        this.onEnterRunnable = onEnterRunnable == null ? Runnables.doNothing() : onEnterRunnable;
    }

    /**
     * The close button's click handler removes itself, so this animates the exit at most once.
     * Afterwards, or when the button was never wired, onEnterRunnable runs at once.
     */
    public final void performCloseAction() {
        if (closeButtonContainer != null && closeButtonContainer.hasOnClickListeners()) {
            closeButtonContainer.callOnClick();
        } else {
            onEnterRunnable.run();
        }
    }

    void applySkuMetadata(SkuMetadata metadata) {
        skuController.selectSku(metadata);
    }

    /**
     * Callers must subscribe, because the busy session opens when this is called but closes only
     * in doFinally. The view lookups come first; an exception there is returned as an error Single
     * before the session opens. initSkuUnit builds the controller and handles the deep link
     * eagerly, and only its loading chain waits for the subscriber. The Single emits true only
     * when a palette or pattern was picked.
     */
    io.reactivex.Single<Boolean> initUi(final boolean isFromIntent, TemplateSetting template) {
        Log.info("CameraBasePanel", "init needToApplyFromIntent: " + isFromIntent, new NotAnError());
        DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "initUI");


        try {
            initViews();
        } catch (Throwable err) {
            return io.reactivex.Single.error(err);
        }
        span.close();

        span = DebugTrace.begin("CameraBasePanel", "initRecyclerView");
        initRecyclerView();
        span.close();

        span = DebugTrace.begin("CameraBasePanel", "showBusyIndicator");
        final Session busySession = getSession();
        span.close();

        return initSkuUnit(template)
                .map(skip -> {
                    DebugTrace.TraceSpan readySpan = DebugTrace.begin("CameraBasePanel", "initUIAfterSkuUnitReady");
                    initUiAfterSkuReady();
                    readySpan.close();

                    // The skip flag comes from initSkuUnit: a deep link is still being fetched, or
                    // local SKUs were not ready. In that case a later initUi does the picking.
                    if (skip) {
                        return false;
                    }

                    readySpan = DebugTrace.begin("CameraBasePanel", "initPicked");
                    Log.info("CameraBasePanel", "begin initPicked");
                    initPickedState(isFromIntent);
                    Log.info("CameraBasePanel", "finish initPicked");
                    readySpan.close();
                    return true;
                })
                .doFinally(() -> {
                    DebugTrace.TraceSpan closeSpan = DebugTrace.begin("CameraBasePanel", "busySession.close");
                    busySession.close();
                    closeSpan.close();
                });
    }

    /**
     * When SkuManager2 already has local SKUs, only the flag is set. Otherwise a busy session
     * covers the load. On completion the UI is rebuilt with the given flag, if the fragment still
     * passes its filter, and the animation unit is created only if none exists yet. Load errors go
     * to the empty consumer, and the busy session closes either way.
     */
    private void initLocalSku2(final boolean needToApplyFromIntent) {
        Log.info("CameraBasePanel", "initLocalSku()");
        localSkuReady = false;
        if (SkuManager2.getInstance().isLocalSkuReady()) {
            Log.info("CameraBasePanel", "initLocalSku already finish, don't wait for sku");
            localSkuReady = true;
            return;
        }

        final Session busySession = getSession();
        createLocalSkuCompletable()
                .doOnComplete(() -> {
                    if (PermissionChecker.filter(CameraBasePanel.this).pass()) {
                        initUi(needToApplyFromIntent, TemplateSetting.fromLiveSession(MakeupCameraManager.getInstance(), getBeautyMode(), getItemSubType()))
                                .subscribe((io.reactivex.functions.Consumer<Boolean>) started -> initPanelAnimationUnit(rootView, noAnimationUnitFilter),
                                        (io.reactivex.functions.Consumer<Throwable>) throwable ->
                                                Log.e("CameraBasePanel", "createInitLocalSkuCompletable", throwable));
                    }
                })
                .doFinally(busySession::close)
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    private io.reactivex.Completable createLocalSkuCompletable() {
        Log.info("CameraBasePanel", "begin initLocalSkuOnce");
        // localSkuReady is reset to false when this is called, even if the SKUs are ready, and set
        // to true again on completion on the main thread. Until that completion is delivered,
        // readers see false. When SkuManager2 already reports ready, the Completable completes at
        // once.
        io.reactivex.Completable completable = io.reactivex.Completable.complete();
        localSkuReady = false;

        if (!SkuManager2.getInstance().isLocalSkuReady()) {
            // The beauty mode's feature type and the resolved display name are the arguments
            // passed to SkuManager2.initLocalSku.
            completable = SkuManager2.getInstance().initLocalSku(getBeautyMode().getFeatureType().toString(),
                    DisplayNameResolver.resolveDisplayName());
        }

        return completable.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    localSkuReady = true;
                    Log.info("CameraBasePanel", "initLocalSkuOnce complete");
                });
    }

    /**
     * Rebuilds from the live session without applying from the intent; the emitted value and any
     * error are both discarded.
     */
    public void reload() {
        initUi(false, TemplateSetting.fromLiveSession(MakeupCameraManager.getInstance(), getBeautyMode(), getItemSubType()))
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * Needs skuController. After the reset, the exclusive action buttons are rebuilt from the new
     * selection.
     */
    protected void resetPanelState() {
        skuController.reset();

        productItemInfoUnit.hideItemInfo();
        initExclusiveActionButtons();
    }

    /**
     * Runs at the start of every initUi and looks up views through rootView, so onCreateView must
     * have run. A missing colour container throws here, and initUi turns that into its error
     * Single.
     */
    protected void initViews() {
        this.closeButtonContainer = findView(R.id.livePanelCloseBtnContainer);

        findView(R.id.liveColorContainerView).setOnTouchListener(touchBlocker);

        watermarkView = findView(R.id.exclusive_mode_watermark);

        this.exclusiveModeButtons = ViewGroupHelper.of(getActivity(), watermarkView, R.id.exclusiveModeCameraBackIcon);
        // cameraButtons covers the media buttons, the close container and the camera back icon.
        // exclusiveModeButtons covers the watermark and the exclusive back icon. showExclusiveMode
        // and showCameraButtons toggle the two groups in opposite directions.
        this.cameraButtons = ViewGroupHelper.of(getActivity(), R.id.cameraMediaButtons, closeButtonContainer,
                R.id.cameraBackIcon);

        initColorPicker();
        initEditingColorPickerStub();
    }

    /**
     * The branches apply in priority order. Exclusive, simple-UI or embedded mode use the
     * exclusive layout. Next, a camera intent hides the media buttons and close container. Next,
     * one-to-one mode hides only the close container. Otherwise the camera buttons show. Example:
     * exclusive mode started from a camera intent takes the first branch. Every series change
     * re-runs this.
     */
    protected void initUiAfterSkuReady() {
        Log.info("CameraBasePanel", "begin initUIAfterSkuUnitReady");
        uiInitialized = true;
        exclusiveMode = ExclusiveModeUnit.isActive();
        if (exclusiveMode || simpleUiMode || embeddedMode) {
            showExclusiveMode();
        } else if (startedFromCameraIntent) {
            hideCameraMediaButtons();
        } else if (oneToOneMode) {
            hideCloseContainer();
        } else {
            showCameraButtons();
        }
        Log.info("CameraBasePanel", "finish initUIAfterSkuUnitReady");
    }

    /** The colour picker was dismissed without saving: the panel shows the saved colours again. */
    final void dismissColorPicker() {
        onColorPickerClosed();
    }

    /** Sets up the colour picker's buttons of the panel, on the main thread. */
    final io.reactivex.Completable initColorPickerAsync() {
        return io.reactivex.Completable.fromAction(this::initColorPicker)
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /** Resets the panel's effect once the permissions it needs are granted. */
    public void checkPermissionAndReset() {
        // resetEffect comes from the base panel; nothing happens when the check does not pass.
        if (PermissionChecker.check(this).pass()) {
            resetEffect();
        }
    }

    /**
     * Needs skuController, because the watermark URI is taken from the selected SKU's GUID. The
     * watermark therefore follows the SKU when a series change re-runs initUiAfterSkuReady.
     */
    protected void showExclusiveMode() {
        exclusiveModeButtons.setVisibility(View.VISIBLE);
        cameraButtons.setVisibility(View.GONE);
        watermarkView.setImageURI(ExclusiveModeUnit.getWaterMarkUri(skuController.getSelectedSku().getGuid()));
    }

    protected void hideCameraMediaButtons() {
        ViewGroupHelper.of(getActivity(), R.id.cameraMediaButtons, closeButtonContainer).setVisibility(View.GONE);
    }

    protected void hideCloseContainer() {
        closeButtonContainer.setVisibility(View.GONE);
    }

    protected void showCameraButtons() {
        cameraButtons.setVisibility(View.VISIBLE);
        exclusiveModeButtons.setVisibility(View.GONE);
        // Clearing the image URI removes an exclusive watermark left over from an earlier build.
        watermarkView.setImageURI(null);
    }

    /**
     * Runs only when the colour picker downloader reports its ignore status. It reveals the new
     * colour-picker stub, wires its close button to the leave dialog and its back button to the
     * editor, and shrinks the close containers. It returns early without an activity, or once the
     * stub has been inflated, because an inflated ViewStub leaves the hierarchy and findView
     * returns null.
     */
    private void initColorPicker() {
        if (!SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final ViewStub colorPicker = findView(R.id.editingNewColorPickerButtonContainerStub);
        if (activity == null || colorPicker == null) {
            return;
        }

        colorPicker.setVisibility(View.VISIBLE);

        findView(R.id.editingNewColorPickerCloseButton).setOnClickListener(v -> CameraBasePanel.onColorPickerClose(activity, v));

        View colorPickerBackButton = findView(R.id.color_picker_camera_back);
        colorPickerBackButton.setVisibility(View.VISIBLE);
        colorPickerBackButton.setOnClickListener(v -> CameraBasePanel.this.onEditClick(v));

        // Setting both sizes to zero hides these containers without touching their visibility,
        // which hideCloseContainer and the button groups change separately.
        for (View button : ViewGroupHelper.of(getView(), R.id.livePanelCloseBtnContainer)) {
            ViewGroup.LayoutParams params = button.getLayoutParams();
            params.height = 0;
            params.width = 0;
            button.setLayoutParams(params);
        }
    }

    private static void onColorPickerClose(final BaseFragmentActivity activity, final View v) {
        ColorPickerUnit.showLeaveDialog(activity);
    }

    private void onEditClick(final View v) {
        openEditView();
    }


    /**
     * The counterpart of initColorPicker: this runs only while the downloader is active and not in
     * ignore status, so the two never both run for the same state.
     */
    private void initEditingColorPickerStub() {
        if (!SkuDownloader.ColorPickerSkuDownloader.isActive() || SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
            return;
        }

        final ViewStub editingColorPickerStub = findView(R.id.editingColorPickerButtonStub);
        if (editingColorPickerStub == null) {
            return;
        }

        editingColorPickerStub.setVisibility(View.VISIBLE);
    }

    /**
     * Both branches take their data from the subclass's getEditData(). In SKU-set mode the editor
     * gets the feature type and the SKU set GUID. Otherwise it gets the SKU GUID and type plus the
     * palette and pattern GUIDs.
     */
    protected void openEditView() {
        final DataEditCenter.DataEditItem editInfo = getEditData();
        if (ColorPickerUnit.isSkuSetMode()) {
            final Intent editIntent = new Intent(getContext(), EditViewActivity.class)
                    .putExtra("COLOR_PICKER_SKU_TYPE", getBeautyMode().getFeatureType().toString())
                    .putExtra("COLOR_PICKER_SKU_SET_ID", editInfo.getSkuSetGuid());
            startActivity(editIntent);
        } else {
            final Intent editIntent = new Intent(getContext(), EditViewActivity.class)
                    .putExtra("COLOR_PICKER_SKU_ID", editInfo.getSku().getGuid())
                    .putExtra("COLOR_PICKER_SKU_TYPE", editInfo.getSku().getType())
                    .putExtra("COLOR_PICKER_PALETTE_ID", editInfo.getPaletteGuid())
                    .putExtra("COLOR_PICKER_PATTERN_ID", editInfo.getPatternGuid());
            startActivity(editIntent);
        }
    }

    /**
     * Builds a one-row action list for the current selection. Pattern modes read the pattern
     * adapter and other modes the palette adapter. Nothing changes when there is no adapter,
     * nothing is selected (-1) or the activity is gone. Outside exclusive mode the container is
     * hidden.
     */
    protected void initExclusiveActionButtons() {
        final GridHolders adapter;

        if (SkuTemplateUtils.usesPattern(getBeautyMode())) {
            adapter = getPatternAdapter();
        } else {
            adapter = getPaletteAdapter();
        }

        if (adapter == null || adapter.getSelectedPosition() == -1 || !PromisedTaskUtils.isActivityAlive(getActivity())) {
            return;
        }

        final RecyclerView actionContainer = findView(R.id.exclusive_mode_action_button_container);
        if (!ExclusiveModeUnit.isActive()) {
            actionContainer.setVisibility(View.GONE);
            return;
        }

        actionContainer.setVisibility(View.VISIBLE);

        final BaseRecyclerAdapter.ViewTypeFactory<GridHolders.GridViewHolder> actionTypeFactory = new BaseRecyclerAdapter.ViewTypeFactory<GridHolders.GridViewHolder>() {
            @Override
            public GridHolders.GridViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final int layoutRes = ExclusiveModeUnit.isFromBarcode() ?
                        R.layout.unit_barcode_exclusive_mode_action_button :
                        R.layout.unit_exclusive_mode_action_button;
                return new GridHolders.GridViewHolder(inflater.inflate(layoutRes, parent, false));
            }
        };

        // The selected item is cast to PaletteSource for pattern adapters as well. The copy below
        // keeps its id, name, colours and extra with a fresh ItemTemplate and forwards getProduct
        // to the original, so the action row offers the selected product.
        final GridHolders.PaletteSource valueSource = (GridHolders.PaletteSource) adapter.getItem(adapter.getSelectedPosition());
        final GridHolders<GridHolders.PaletteSource, GridHolders.GridViewHolder> actionAdapter = new GridHolders<GridHolders.PaletteSource, GridHolders.GridViewHolder>(
                getActivity(), Collections.singletonList(actionTypeFactory)) {

            // Copies each of six intent extras (source type and id, format, campaign, store and
            // customer) into the barcode action URI only when the extra is non-empty, then opens
            // the URI with ACTION_VIEW. When no activity can handle it, a toast names the URI.
            private void startBarcodeActivity() {
                final Activity activity = CameraBasePanel.this.getActivity();

                if (!PermissionChecker.filter(activity).pass()) {
                    return;
                }

                try {
                    final Intent intent = activity.getIntent();
                    final Uri.Builder uriBuilder = ExclusiveModeUnit.getBarcodeActionUri().buildUpon();

                    if (!TextUtils.isEmpty(intent.getStringExtra("SourceType"))) {
                        uriBuilder.appendQueryParameter("SourceType", intent.getStringExtra("SourceType"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("SourceId"))) {
                        uriBuilder.appendQueryParameter("SourceId", intent.getStringExtra("SourceId"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("format"))) {
                        uriBuilder.appendQueryParameter("format", intent.getStringExtra("format"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("CampaignID"))) {
                        uriBuilder.appendQueryParameter("CampaignID",
                                intent.getStringExtra("CampaignID"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("StoreID"))) {
                        uriBuilder.appendQueryParameter("StoreID",
                                intent.getStringExtra("StoreID"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("CustomerID"))) {
                        uriBuilder.appendQueryParameter("CustomerID",
                                intent.getStringExtra("CustomerID"));
                    }

                    final Uri uri = uriBuilder.build();
                    Log.info("CameraBasePanel", "startBarcodeActivity(): barcode uri = " + uri);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (final ActivityNotFoundException ex) {
                    ToastUtils.show("Can not direct to " + ExclusiveModeUnit.getBarcodeActionUri());
                }
            }

            @Override
            public void onBindViewHolder(final GridHolders.GridViewHolder holder, final int absIndex) {
                super.onBindViewHolder(holder, absIndex);

                // From a barcode, the button row and the container are forced visible, and the
                // scan button logs SCAN_PRODUCT before opening the barcode flow. Otherwise the
                // container copies the row's own visibility, so it hides whenever the row's
                // buttons are hidden.
                if (ExclusiveModeUnit.isFromBarcode()) {
                    actionContainer.setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.item_button_container).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.item_scan_new_product_button).setOnClickListener(view -> onScanProductClick(view));
                } else {
                    actionContainer.setVisibility(holder.itemView.findViewById(R.id.item_button_container)
                            .getVisibility());
                }
            }

            private void onScanProductClick(final View view) {
                CameraBasePanel.this.sendLiveCamEvent(YMKLiveCamEvent.Operation.SCAN_PRODUCT);
                startBarcodeActivity();
            }
        };

        actionAdapter.setItems(Collections.singletonList(
                new GridHolders.PaletteSource(valueSource.getId(), new ItemTemplate(), valueSource.getName(),
                        valueSource.getColors(), false, valueSource.getExtra()) {
                    @Override
                    public SkuController.SkuProduct<?> getProduct() {
                        return valueSource.getProduct();
                    }
                }
        ));

        // A hair-camera intent logs only the hair camera buy-now event. Otherwise the live camera
        // event is logged, and only when the controller is a CameraCtrl. Nothing is logged without
        // an activity.
        final Runnable buyNowRunnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    boolean isHairCam = CameraCtrl.isHairCamIntent(getActivity().getIntent());
                    if (isHairCam) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.BUY_NOW).send();
                        return;
                    }

                    CameraBasePanel.this.sendLiveCamEvent(YMKLiveCamEvent.Operation.BUY_NOW);
                }
            }
        };
        // A separate SkuUnit with the controller's config attaches the one-row adapter together
        // with the buy-now callback; position 0 is selected because it is the only row.
        final SkuUnit actionUnit = new SkuUnit(skuController.getConfig());
        actionUnit.attachItemWithCallbacks(actionAdapter, buyNowRunnable, null, getItemSubType());
        actionContainer.setAdapter(actionAdapter);
        actionAdapter.setSelectedPosition(0);
    }

    /**
     * Sends only while a consultation is connected; otherwise it returns false and sends nothing.
     * The message carries the current SKU and, as its item, the pattern GUID in pattern modes or
     * the sub-item GUID otherwise. A null or empty alpha sub-item becomes an empty sub-palette.
     * Needs skuController.
     */
    protected final boolean sendControlMessage(final String patternGuid, final String subItemGuid,
                                               final String alphaSkuSubitemGuid) {
        final boolean makeupEnable = consultationUnit.isMakeupEnabled();
        if (!makeupEnable) {
            return false;
        }

        final MakeupMessage.SkuMakeup skuMakeup = new MakeupMessage.SkuMakeup();
        skuMakeup.patternGuid = patternGuid;
        skuMakeup.type = getBeautyMode().getFeatureType().toString();
        skuMakeup.subtype = skuController.getSkuInfo().getSubtype().getName();
        skuMakeup.skuGuid = skuController.getSelectedSku().getGuid();
        skuMakeup.skuItemGuid = SkuTemplateUtils.usesPattern(getBeautyMode()) ? patternGuid : subItemGuid;
        skuMakeup.subPalette = StringUtils.isNullOrEmpty(alphaSkuSubitemGuid) ? "" : alphaSkuSubitemGuid;
        final BaseMessage message = MessageHelper.newTrySkuMessage(MessageHelper.Action.CONTROL,
                skuMakeup.type,
                Collections.singletonList(skuMakeup));
        messageService.sendMessage(message);
        return true;
    }

    public View getExtraView() {
        return null;
    }

    /**
     * Needs onCreateView to have run, because the lookup goes through the panel's own rootView.
     */
    public final <V extends View> V findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    /**
     * Called on MakeupCamKernel.EXECUTOR through createApplyFuture. The future it returns must
     * yield a valid request, or the apply fails.
     */
    protected abstract ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask();

    public abstract void refreshPanel();

    /** The color picker was closed: the palettes show the saved colors again. */
    void onColorPickerClosed() {
        refreshPanel();
    }

    /** The color picker is gone: the panel loads its palettes again without it. */
    void onColorPickerDestroyed() {
        reload();
    }

    protected abstract RecyclerView getPatternRecyclerView();

    private void initRecyclerView() {
        colorGridView = findView(R.id.liveColorGridView);
    }

    /**
     * Called with the intent flag from initPickedState, with false from markLocalSkuComplete, and
     * with the negated makeup-enabled flag after a series change.
     */
    protected abstract void updatePanelVisibility(boolean hasPickedSku);

    protected abstract CameraPaletteAdapter createPaletteAdapter(boolean hideLoadingPalette);

    protected abstract CameraPatternAdapter createPatternAdapter(RecyclerView parent, boolean enableRightColor);

    /**
     * Both hooks run in this order, once for the SKU chosen at load (finishInitSkuUnit) and again
     * on each series change.
     */
    void onSkuApplied(SkuMetadata metadata) {
        onSkuMetadataLoaded(metadata);
        onSkuIdChanged(metadata.getGuid());
    }

    /** The panel now shows the sku of the given guid. */
    protected void onSkuIdChanged(String skuId) {
    }

    /** The view that holds the panel's color rows. */
    public View getColorContainerView() {
        return getColorGridView();
    }

    /** The metadata of the applied sku is known, e.g. whether its colors may be edited. */
    void onSkuMetadataLoaded(SkuMetadata metadata) {
    }

    /** Sets up the consultation button of the panel; by default the button has no click of its own. */
    protected void attachFlingListener() {
        super.setupConsultationButton();
    }

    /**
     * Routed through attachFlingListener so a subclass can replace the button setup by overriding
     * that hook; the default calls the base setup.
     */
    @Override
    protected void setupConsultationButton() {
        attachFlingListener();
    }

    /**
     * Ignored once the activity or fragment is gone. Outside simple-UI and embedded mode, the
     * camera's menu, media buttons and top bar (plus the bottom bar and category row when the
     * intent has a bottom bar) turn INVISIBLE while the SKU panel is VISIBLE, and VISIBLE
     * otherwise; for example, GONE shows them. In the other modes the media container is hidden.
     * The camera controller hears every change.
     */
    public void onVisibilityChanged(final SkuController unit, final int visibility) {
        if (!PromisedTaskUtils.isActivityAlive(getActivity()) ||
                !PromisedTaskUtils.isFragmentAlive(this)) {
            return;
        }

        pendingVisibility = visibility;

        if (!simpleUiMode && !embeddedMode) {
            ViewGroupHelper cameraMedia;
            if (CameraCtrl.hasBottomBar(getActivity().getIntent())) {
                cameraMedia = ViewGroupHelper.of(getActivity(),
                        R.id.liveCamMenuContainer,
                        R.id.cameraMediaButtonContainer,
                        R.id.cameraTopBarContainer,
                        R.id.cameraBottomBarContainer,
                        R.id.liveCameraCategoryContainer);
            } else {
                cameraMedia = ViewGroupHelper.of(getActivity(),
                        R.id.liveCamMenuContainer,
                        R.id.cameraMediaButtonContainer,
                        R.id.cameraTopBarContainer);
            }
            if (cameraController instanceof CameraCtrl) {
                final CameraCtrl cameraCtrl = (CameraCtrl) cameraController;
                if (!ExclusiveModeUnit.isActive()) {
                    // The camera's own control groups are toggled only outside exclusive mode.
                    cameraCtrl.setControlsVisible(visibility != View.VISIBLE);
                }
            }

            cameraMedia.setVisibility(visibility != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        } else {
            ViewGroupHelper.of(getActivity(), R.id.cameraMediaButtonContainer).setVisibility(View.INVISIBLE);
        }
        if (cameraController != null) {
            if (visibility == View.VISIBLE) {
                cameraController.onPanelShown();
            } else {
                cameraController.onPanelHidden();
            }
        }
    }

    /**
     * The picked sku now offers another set of palettes, so the panel redraws its lists.
     */
    @Override
    public void onPaletteCountChanged(final SkuController panel, final int paletteCount) {
        refreshPanel();
    }

    /**
     * The item id comes from the pattern holder in pattern modes and from the palette holder
     * otherwise, always read from skuController. Product info is shown, then hidden again when the
     * controller says it is not to be shown, and the consultation button always receives the new
     * item id.
     */
    protected void updateSkuSelection(SkuController controller) {
        final String subItemId;
        if (SkuTemplateUtils.usesPattern(getBeautyMode())) {
            subItemId = skuController.getPatternHolder().getId();
        } else {
            subItemId = skuController.getPaletteHolder().getId();
        }

        productItemInfoUnit.bindProduct(controller.getSelectedSku().getGuid(), subItemId);
        productItemInfoUnit.showItemInfo();
        if (!controller.isProductInfoShown()) {
            productItemInfoUnit.hideItemInfo();
        }
        consultationUnit.setSelectedItem(subItemId);
    }

    protected void hideProductInfo() {
        productItemInfoUnit.hideItemInfo();
    }

    /**
     * A found index selects that palette, while -1 clears the selection and is still passed on to
     * the scroll. The retrying scroll is used only in a one-to-one call in remote mode.
     */
    final void initPaletteActivatedPosition() {
        final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "initPaletteActivatedPosition");
        final int idx = findPaletteIndex();
        if (idx > -1) {
            getPaletteAdapter().setSelectedPosition(idx);
        } else {
            getPaletteAdapter().clearSelection();
        }

        if (!oneToOneMode || !consultationUnit.isRemoteMode()) {
            RecyclerViewHelper.scrollToPosition(getColorGridView(), idx);
        } else {
            RecyclerViewHelper.scrollToPositionWithRetry(getColorGridView(), idx);
        }

        span.close();
    }

    final void initPatternActivatedPosition() {
        final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "initPatternActivatedPosition");
        final int idx = findPatternIndex();
        if (idx > -1) {
            getPatternAdapter().setSelectedPosition(idx);
        } else {
            getPatternAdapter().clearSelection();
        }

        RecyclerViewHelper.scrollToPosition(getPatternRecyclerView(), idx);
        span.close();
    }

    /**
     * In the teaching-mode default case, the camera's default palette GUID is looked up, or the
     * NONE entry when that GUID is empty. Otherwise the controller's palette holder is searched. A
     * result of -1 means the item is not listed.
     */
    protected int findPaletteIndex() {
        final CameraPaletteAdapter adapter = getPaletteAdapter();
        if (this.shouldUseTeachingModeDefault()) {
            final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel",
                    "indexOf::useTeachingModeBaDefaultItemRule()");
            final String subItemGuid = MakeupCameraManager.getInstance().getDefaultPaletteGuid(getBeautyMode());
            if (TextUtils.isEmpty(subItemGuid)) {
                return adapter.indexOf(SkuController.ColorSku.NONE);
            }
            final int idx = adapter.indexOf(subItemGuid);
            span.close();
            return idx;
        } else {
            final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "indexOf");
            final int idx = adapter.indexOf(skuController.getPaletteHolder());
            span.close();
            return idx;
        }
    }

    /**
     * Mirrors findPaletteIndex for patterns: indexOfPattern finds NONE or the controller's pattern
     * holder, and indexOf finds a default pattern GUID.
     */
    int findPatternIndex() {
        CameraPatternAdapter adapter = getPatternAdapter();
        if (shouldUseTeachingModeDefault()) {
            DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            String itemGuid = MakeupCameraManager.getInstance().getDefaultPatternGuid(getBeautyMode());

            int idx;
            if (TextUtils.isEmpty(itemGuid)) {
                idx = adapter.indexOfPattern(SkuController.PatternData.NONE);
            } else {
                idx = adapter.indexOf(itemGuid);
            }
            span.close();
            return idx;
        } else {
            DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "indexOf");
            int idx = adapter.indexOfPattern(skuController.getPatternHolder());
            span.close();

            return idx;
        }
    }

    /**
     * True only when the consultation button is in teaching mode and the camera has applied its
     * default for this mode. Both index finders then follow that default instead of the SKU
     * selection.
     */
    protected final boolean shouldUseTeachingModeDefault() {
        return consultationUnit.isTeachingMode() && MakeupCameraManager.getInstance().isDefaultApplied(getBeautyMode());
    }

    /**
     * createApplyTask runs on MakeupCamKernel.EXECUTOR, not on the caller's thread. Its future is
     * then checked: a null future, or a request whose isValid() is false, fails the result with
     * IllegalArgumentException. applied.get() blocks until the inner request is ready.
     */
    private ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyFuture() {
        final ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.EffectRequest>> futureTask =
                ListenableFutureTask.create(this::createApplyTask);
        MakeupCamKernel.EXECUTOR.execute(futureTask);
        return Futures.transformAsync(futureTask, applied -> {
            if (applied == null || !applied.get().isValid()) {
                throw new IllegalArgumentException("Configuration is invalid!");
            }
            return applied;
        }, CallingThread.ANY);
    }

    /**
     * The wrapping task runs on MakeupCamKernel.EXECUTOR and only returns applyFuture; nothing
     * comes back to the caller.
     */
    void applyEffectAsync(ListenableFuture<ApplyEffectCtrl.EffectRequest> applyFuture) {
        final ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.EffectRequest>> futureTask =
                ListenableFutureTask.create(() -> applyFuture);
        MakeupCamKernel.EXECUTOR.execute(futureTask);
    }

    /**
     * Clears the consultation button's item first. While a consultation is connected, the request
     * is built with no animation.
     */
    final ListenableFuture<ApplyEffectCtrl.EffectRequest> applyBeautyFuture() {
        consultationUnit.setSelectedItem("");
        final ApplyEffectCtrl.EffectRequest effectRequest = applyEffectCtrl.newEffectBuilder()
                .setBeautyMode(getBeautyMode())
                .setNoAnimation(consultationUnit.isMakeupEnabled())
                .build();
        return applyEffectCtrl.apply(effectRequest);
    }

    /**
     * The selected item has no data to apply for this mode: the mode's effect is turned off, so
     * the preview shows no stale makeup for it.
     */
    public static ListenableFuture<ApplyEffectCtrl.EffectRequest> clearEffect(
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraController controller,
            BeautyMode mode) {
        Log.w("CameraBasePanel", "no data to apply for " + mode + ", effect turned off");
        ApplyEffectCtrl.EffectRequest effectRequest = controller.getApplyEffectCtrl().newEffectBuilder()
                .setBeautyMode(mode)
                .setEnabled(false)
                .build();
        return controller.getApplyEffectCtrl().apply(effectRequest);
    }

    /**
     * Turns this panel's effect off on the camera it sits on.
     */
    protected final ListenableFuture<ApplyEffectCtrl.EffectRequest> clearEffect() {
        return clearEffect(cameraController, getBeautyMode());
    }

    /**
     * The two-argument form passes noAnimation as false. Either way the request is built from the
     * view's own camera, not from a panel.
     */
    public static ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEffectFuture(LiveCameraView liveCameraView,
                                                                                    BeautyMode mode) {
        return applyEffectFuture(liveCameraView, mode, false);
    }

    public static ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEffectFuture(LiveCameraView liveCameraView,
                                                                                    BeautyMode mode,
                                                                                    boolean noAnimation) {
        ApplyEffectCtrl.EffectRequest effectRequest = liveCameraView.getCamera().newEffectBuilder()
                .setBeautyMode(mode)
                .setNoAnimation(noAnimation)
                .build();
        return liveCameraView.getCamera().apply(effectRequest);
    }

    /**
     * Product info and the consultation item are updated before the apply. On success the preview
     * re-renders the SKU makeup, and failures are only logged. During a connected consultation the
     * same future is also handed to the message service.
     */
    protected final void applyCurrentEffect() {
        updateSkuSelection(skuController);
        final ListenableFuture<ApplyEffectCtrl.EffectRequest> future = createApplyFuture();
        FluentFuture2.from(future)
                .addCallback(new CallbackAdapter() {
                    @Override
                    public void onSuccess(Object result) {
                        onEffectApplied((ApplyEffectCtrl.EffectRequest) result);
                    }

                    public void onEffectApplied(ApplyEffectCtrl.EffectRequest result) {
                        CameraBasePanel.this.getPreviewUnit()
                                .refresh();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.d("CameraBasePanel", "applyAsync#onFailure", t);
                    }
                });
        if (consultationUnit.isConnected()) {
            messageService.setApplyFuture(future);
        }
    }

    /**
     * Routes SKU panel actions. In one-to-one mode, purchase, free-sample and more-info clicks
     * only log a one-to-one tryout event and skip the base behaviour; otherwise the base action
     * runs.
     */
    public class SkuPanelListener extends SkuPanel.SkuPanelActions {
        /** The feature's page was shown: the panel logs its page view. */
        @Override
        public void logPageView() {
            // Calls both hooks so a subclass may override either name; both do nothing here.
            onFeatureShown();
            logFeatureView();
        }

        /** Logs the page view of the panel's feature; panels with a page event override this. */
        public void onFeatureShown() {
        }

        /** The same hook under the name the lipstick panel uses. */
        public void logFeatureView() {
        }

        @Override
        public void onTryout() {
            CameraBasePanel.this.sendTryoutEvent(YMK1To1TryoutEvent.Operation.TRYOUT);
        }

        @Override
        public void onDownload() {
            // After a download the controller re-reads its selection, but only while the activity
            // and fragment pass and a controller exists. onSkuPanelChanged runs in every case.
            if (canApplyNow() && skuController != null) {
                skuController.refreshSelection();
            }
            onSkuPanelChanged();
        }

        /** A download changed what the sku panel offers. */
        public void onSkuPanelChanged() {
        }

        @Override
        public void onPurchaseClick(final SkuController.SkuProduct<?> skuProduct, YMKFeatures.EventFeature eventFeature) {
            if (oneToOneMode) {
                sendOneToOneTryoutEvent(YMK1To1TryoutEvent.Operation.SHOP_NOW);
            } else {
                super.onPurchaseClick(skuProduct, eventFeature);
            }
        }

        @Override
        public void onFreeSampleClick(final SkuController.SkuProduct<?> skuProduct, YMKFeatures.EventFeature eventFeature) {
            if (oneToOneMode) {
                sendOneToOneTryoutEvent(YMK1To1TryoutEvent.Operation.FREE_GIFT);
            } else {
                super.onFreeSampleClick(skuProduct, eventFeature);
            }
        }

        @Override
        public void onMoreInfoClick(final SkuController.SkuProduct<?> skuProduct, YMKFeatures.EventFeature eventFeature) {
            if (oneToOneMode) {
                sendOneToOneTryoutEvent(YMK1To1TryoutEvent.Operation.MORE_INFO);
            } else {
                super.onMoreInfoClick(skuProduct, eventFeature);
            }
        }

        /**
         * Building and sending happen on the event helper's scheduler, off the calling thread; the
         * emitted event goes to Observers.ignore().
         */
        private void sendOneToOneTryoutEvent(final YMK1To1TryoutEvent.Operation operation) {
            io.reactivex.Single.fromCallable(new Callable<YMKTryoutEvent>() {
                @Override
                public YMKTryoutEvent call() throws Exception {
                    return buildOneToOneTryoutEvent(operation);
                }
            }).subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(Observers.ignore());
        }

        /**
         * The event is filled with the subclass's edit data for this feature before it is sent.
         */
        private YMKTryoutEvent buildOneToOneTryoutEvent(final YMK1To1TryoutEvent.Operation operation) throws Exception {
            final YMKTryoutEvent
                    event = new YMK1To1TryoutEvent(getBeautyMode().getEventFeature(), consultationUnit, operation);
            YMKApplyBaseEvent.fillEditData(getBeautyMode().getEventFeature(), CameraBasePanel.this.getEditData(), event);
            event.buildEvent().send();
            return event;
        }
    }

    /**
     * In a one-to-one call, a TRYOUT is dropped when exactly one of teaching mode and remote mode
     * holds. Example: teaching true and remote false drops it; both true or both false send it.
     * Other operations, and any call outside one-to-one mode, are always sent.
     */
    protected void sendTryoutEvent(final YMK1To1TryoutEvent.Operation operation) {
        if (oneToOneMode && YMK1To1TryoutEvent.Operation.TRYOUT == operation
                && (consultationUnit.isTeachingMode() && !consultationUnit.isRemoteMode()
                || !consultationUnit.isTeachingMode() && consultationUnit.isRemoteMode())) {
            return;
        }
        io.reactivex.Single.fromCallable((Callable<YMKTryoutEvent>) () -> buildTryoutEvent(operation)).subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe(Observers.ignore());
    }

    private YMKTryoutEvent buildTryoutEvent(final YMK1To1TryoutEvent.Operation operation) throws Exception {
        final YMKTryoutEvent event = EventHelper.createTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage(),
                consultationUnit, operation);
        YMKApplyBaseEvent.fillEditData(getBeautyMode().getEventFeature(), getEditData(), event);
        event.buildEvent().send();
        return event;
    }

    /**
     * The live camera page by default; a subclass may report another page.
     */
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /** The GUID of the palette selected under the panel's SKU, or "" when none is selected. */
    public String getSelectedSubGuid() {
        final CameraPaletteAdapter adapter = getPaletteAdapter();
        final int position = adapter != null ? adapter.getSelectedPosition() : -1;
        // A missing adapter gives -1, which returns before the adapter is touched; a position at
        // or past the item count also returns "".
        if (position < 0 || position >= adapter.getItemCount()) {
            return "";
        }
        final String guid = adapter.getItem(position).getPaletteGuid();
        return guid != null ? guid : "";
    }

    protected abstract CameraPaletteAdapter getPaletteAdapter();

    protected abstract CameraPatternAdapter getPatternAdapter();

    protected abstract float getAnimationHeight();

    abstract DataEditCenter.DataEditItem getEditData();

    protected int getLayoutId() {
        return R.layout.panel_live_cam_base_multi_brand;
    }

    /**
     * The same activity-and-fragment filter pair as getHangUpFilter, but evaluated now rather than
     * wrapped around a task.
     */
    private boolean canApplyNow() {
        return PermissionChecker.and(PermissionChecker.filter(getActivity()), PermissionChecker.filter(this)).pass();
    }

    /**
     * Called once a deep-linked SKU is available. On the UI thread, and only if the fragment
     * passes, the panel is rebuilt from the link's URL, with shouldDownloadSku(url) as initUi's
     * intent flag. The deep-link overlay closes when the rebuild finishes or fails, and then the
     * animation unit is created through the given filter.
     */
    private void afterSkuReady(final PromisedTaskUtils.TokenTask filter, final SkuTemplateUtils.SkuTryItUrl url) {
        Log.info("CameraBasePanel",
                "afterSkuReady, HangUp.filter(this).pass(): " + PermissionChecker.filter(this).pass() + ", this: " + this);
        Globals.runOnUiThread(PermissionChecker.wrap(PermissionChecker.filter(this), new Runnable() {
            @Override
            public void run() {
                final boolean forceDownload = CameraBasePanel.shouldDownloadSku(url);
                initUi(forceDownload, TemplateSetting.fromSkuTryIt(url))
                        .doFinally(() -> hangUpHolder.hangUpSession.close())
                        .subscribe((io.reactivex.functions.Consumer<Boolean>) loaded -> initPanelAnimationUnit(rootView, filter),
                                (io.reactivex.functions.Consumer<Throwable>) error -> Log.e("CameraBasePanel", "afterSkuReady", error));
            }
        }));
    }

    /**
     * Out-of-date, unsupported or not-found template errors show an OK dialog, while other errors
     * only show a toast in debug builds. The panel is then rebuilt from the live session so it
     * still opens, the overlay closes, and an animation unit is created unless one exists.
     */
    private void afterSkuFailed(final Throwable throwable) {
        Log.info("CameraBasePanel", "afterSkuFailed");

        Globals.runOnUiThread(PermissionChecker.wrap(PermissionChecker.filter(getActivity()),
                new Runnable() {
                    @Override
                    public void run() {
                        if (throwable instanceof YMKNetworkAPI.TemplateOutOfDateException ||
                                throwable instanceof YMKNetworkAPI.TemplateNotSupportException ||
                                throwable instanceof YMKNetworkAPI.TemplateNotFoundException) {
                            if (PromisedTaskUtils.isActivityAlive(getActivity())) {
                                final AlertDialog.AlertDialogBuilder dialog =
                                        new AlertDialog.AlertDialogBuilder(getActivity());
                                dialog.setMessage(SkuDownloader.getErrorResId(throwable))
                                        .setPositiveButton(R.string.dialog_Ok, null)
                                        .show();
                            }
                        } else if (AppContext.isDebug()) {
                            if (PromisedTaskUtils.isActivityAlive(getActivity())
                                    && getActivity() instanceof BaseFragmentActivity) {
                                final BaseFragmentActivity baseActivity = (BaseFragmentActivity) getActivity();

                                baseActivity.showToastAsync("download sku failed");
                            }
                        }

                        CameraBasePanel.this.initUi(false, TemplateSetting.fromLiveSession(MakeupCameraManager.getInstance(),
                                CameraBasePanel.this.getBeautyMode(), CameraBasePanel.this.getItemSubType()))
                                .doFinally(() -> hangUpHolder.hangUpSession.close())
                                .subscribe((io.reactivex.functions.Consumer<Boolean>) loaded -> initPanelAnimationUnit(rootView, noAnimationUnitFilter),
                                        (io.reactivex.functions.Consumer<Throwable>) error -> Log.e("CameraBasePanel", "afterSkuFailed", error));
                    }
                }));
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        return oneToOneMode ? VideoConsultationPanelButtonUnit.Type.NO_BUTTON : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /**
     * The mode's default is marked applied, if it is not yet, before the rebuild, so that in
     * teaching mode the index finders follow the camera's default.
     */
    public void onNewIntent() {
        if (!MakeupCameraManager.getInstance().isDefaultApplied(getBeautyMode())) {
            MakeupCameraManager.getInstance().setDefaultApplied(getBeautyMode());
        }
        initUi(false, TemplateSetting.fromLiveSession(MakeupCameraManager.getInstance(), getBeautyMode(), getItemSubType()))
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), (io.reactivex.functions.Consumer<Throwable>) throwable ->
                        Log.e("CameraBasePanel", "onNewIntent", throwable));
    }

    /**
     * Does nothing until the controller reports ready. Otherwise it collapses the SKU panel, lets
     * the subclass rebuild its lists with the intent flag, and then runs the subclass's post-init
     * hook.
     */
    private void initPickedState(boolean isFromIntent) {
        if (!skuController.isReady()) {
            return;
        }
        skuController.collapse();
        updatePanelVisibility(isFromIntent);
        // The palettes are listed and one is picked: the panel finishes its own part of the UI.
        onPostUiInit();
    }

    protected void onPreUiInit() {}

    protected void onPostUiInit() {}

    /**
     * Parses the intent's deep-link extras for one beauty mode when it is constructed. intentState
     * keeps one instance for onActivityCreated's decisions, while handleIntentSku builds a fresh
     * one on each initSkuUnit. Once consumeDeeplink has removed the SkuType extra, later instances
     * see an invalid link and do nothing.
     */
    final class DeepLinkHandler {
        private final Intent intent;
        private final BeautyMode mode;
        private final SkuIntentStatus status;

        private DeepLinkHandler(Intent intent, BeautyMode mode) {
            this.intent = intent;
            this.mode = mode;
            this.status = parseIntent(intent, mode);
        }

        /**
         * A valid link that is not direct-apply: handle() will either fetch it or apply it from
         * the cache.
         */
        private boolean isPendingDownload() {
            return status.valid && !status.directApply;
        }

        /**
         * True only for a valid direct-apply link, which parseIntent marks only for a SKU that
         * SkuManager2.isPerfectSku accepts.
         */
        boolean isDirectApply() {
            if (!status.valid || !status.directApply) {
                return false;
            }

            return true;
        }

        // Returns true when a deep-linked sku is being loaded; the deep link extras are
        // consumed right away unless an asynchronous download takes over that duty.
        private boolean handle() {
            boolean consumeIntent = false;

            Log.info("CameraBasePanel", "[handleIntent] skuIntentStatus.isValid: " + status.valid);
            try {
                if (!status.valid) {
                    return false;
                }
                // A direct-apply link stores its GUIDs as the camera's defaults and returns false,
                // so initSkuUnit does not skip picking; the finally block consumes the link.
                if (status.directApply) {
                    applyDefaultSkuIds(status.paletteGuid, status.patternGuid, status.skuItemGuid);
                    return false;
                }

                // Clears this mode's defaults so the linked SKU replaces them. A single-SKU link
                // also stores the cached SKU metadata in LiveMakeupData before its URL is built. A
                // set link carries the set ids and the focused set.
                MakeupCameraManager.getInstance().clearDefault(mode);

                final SkuTemplateUtils.SkuTryItUrl url;
                if (CollectionUtils.isEmpty(status.skuSetIds)) {
                    LiveMakeupData.putSku(CameraBasePanel.this.getBeautyMode(), SkuManager2.getSkuCache()
                            .getSku(status.skuGuid, SkuController.isInWhiteList(status.skuGuid)));
                    url = new SkuTemplateUtils.SkuTryItUrl(status.skuType, status.skuGuid, status.paletteGuid,
                            status.patternGuid, status.applyNone, status.subPalette);
                } else {
                    url = new SkuTemplateUtils.SkuTryItUrl(status.skuType, status.skuSetIds, status.focusSkuSetId);
                }

                // shouldDownloadSku is true for an invalid URL SKU, an apply-none link or a set
                // link, and in those cases the mode's default is marked applied.
                if (shouldDownloadSku(url)) {
                    MakeupCameraManager.getInstance().setDefaultApplied(CameraBasePanel.this.getBeautyMode());
                }
                // The overlay opened here is the one hangUpHolder closes after the SKU is ready or
                // has failed.
                CameraBasePanel.this.setupBackPressHandler();

                // A single SKU that is already complete in the cache skips the download.
                // createLocalSkuCompletable runs, loading local SKUs if needed, and then
                // afterSkuReady runs with noAnimationUnitFilter. The finally block consumes the
                // link.
                if (CollectionUtils.isEmpty(status.skuSetIds) && SkuManager2.getSkuCache()
                        .isReady(url.skuGuid, SkuController.isInWhiteList(url.skuGuid))) {
                    CameraBasePanel.this.createLocalSkuCompletable()
                            .subscribe(CompletableObservers.of(() -> applySkuUrl(url)));
                } else {
                    // From here the download callbacks consume the link; the face-contour subtype
                    // branch returns before doing so.
                    consumeIntent = true;
                    CallbackBinder.bind(startDownloadSku(url), new FutureCallback<SkuMetadata>() {
                        @Override
                        public void onSuccess(final SkuMetadata result) {
                            handleDownloadedSku(result);
                        }

                        private void handleDownloadedSku(final SkuMetadata result) {
                            final ItemSubType itemSubType = ItemSubType.from(CameraBasePanel.this.getBeautyMode(),
                                    result.getSubType());
                            // A downloaded face-contour SKU with an item subtype other than this
                            // panel's is not applied here. Instead the overlay closes, the SKU is
                            // stored for that subtype, and the camera controller receives the SKU
                            // GUID.
                            if (CameraBasePanel.this.getBeautyMode() == BeautyMode.FACE_CONTOUR && CameraBasePanel.this
                                    .getItemSubType() != itemSubType) {
                                hangUpHolder.hangUpSession.close();

                                LiveMakeupData.putSku(CameraBasePanel.this.getBeautyMode(), SkuManager2.getSkuCache().getSku(url.skuGuid,
                                        SkuController.isInWhiteList(url.skuGuid)), itemSubType);
                                CameraBasePanel.this.cameraController.setSkuGuid(url.skuGuid);
                                return;
                            }

                            CameraBasePanel.this.afterSkuReady(PromisedTaskUtils.TokenTask.ALWAYS, url);
                            consumeDeeplink();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.info("CameraBasePanel", "startDownloadSku", t);
                            consumeDeeplink();
                        }
                    });
                }
                // True for every valid link that is not direct-apply, whether it was applied from
                // the cache or sent to download; initSkuUnit then skips picking.
                return true;
            } finally {
                if (!consumeIntent) {
                    consumeDeeplink();
                }
            }
        }

        /**
         * Removing SkuType makes later parseIntent calls on this intent return the invalid status,
         * so the link is handled only once.
         */
        private void consumeDeeplink() {
            Log.info("CameraBasePanel", "consumeDeeplink");
            intent.removeExtra("SkuType");
            intent.removeExtra("APPLY_NONE");
        }

        private void applySkuUrl(final SkuTemplateUtils.SkuTryItUrl url) throws Exception {
            CameraBasePanel.this.afterSkuReady(noAnimationUnitFilter, url);
        }

        /**
         * The result is invalid when there are no extras, no SkuType, or a SkuType for another
         * mode. A list of SKU set GUIDs makes it a valid set link, and the other fields are
         * ignored. A SKU accepted by SkuManager2.isPerfectSku becomes valid direct-apply with the
         * GUIDs as given; SkuGuid falls back to a fixed default when absent. Otherwise the palette
         * or pattern GUID is derived, and with SKU, palette and pattern all empty the result is
         * invalid.
         */
        private SkuIntentStatus parseIntent(final Intent intent, final BeautyMode mode) {
            final Bundle bundle = intent.getExtras();
            BeautyMode parsedMode = bundle == null ? BeautyMode.UNDEFINED : BeautyMode
                    .valueOfDeepLinkType(bundle.getString("SkuType"));
            if (bundle == null ||
                    TextUtils.isEmpty(bundle.getString("SkuType", "")) ||
                    parsedMode != mode) {
                return new SkuIntentStatus.SkuIntentBuilder().build();
            }
            final String skuType = bundle.getString("SkuType", "");
            String paletteGuid = bundle.getString("PaletteGuid", "");
            String patternGuid = bundle.getString("PatternGuid", "");
            final String skuGuid = bundle.getString("SkuGuid", "Perfect");
            final String skuItemGuid = bundle.getString("SkuItemGuid", "");
            final String skuSubItemGuid = bundle.getString("SkuSubitemGuid", "");
            final boolean applyNone = bundle.getBoolean("APPLY_NONE", false);
            final String subPalette = bundle.getString("subPalette", "");
            // The subPalette extra is split on commas; for example, "a,b" gives the two entries
            // "a" and "b".
            final List<String> subPalettes = Arrays.asList(subPalette.split(","));
            final ArrayList<String> skuSetIds = bundle.getStringArrayList("SkuSetGuids");
            final String focusSkuSetId = bundle.getString("focusSkuSetGuid", "");

            Log.info("CameraBasePanel", "[checkIntentSku] skuType: " + skuType + ", paletteGuid: "
                    + paletteGuid
                    + ", patternGuid: " + patternGuid + ", skuGuid: " + skuGuid + ", skuItemGuid: "
                    + skuItemGuid
                    + ", skuSubItemGuid: " + skuSubItemGuid + ", applyNone: " + applyNone
                    + ", subPalette: "
                    + subPalette + ", skuSetIds: " + skuSetIds + ", focusSkuSetId: " + focusSkuSetId);

            if (!CollectionUtils.isEmpty(skuSetIds)) {
                return new SkuIntentStatus.SkuIntentBuilder()
                        .setSkuType(skuType)
                        .setSkuSetIds(skuSetIds)
                        .setFocusSkuSetId(focusSkuSetId)
                        .markValid().build();
            }

            SkuIntentStatus.SkuIntentBuilder skuIntentBuilder = new SkuIntentStatus.SkuIntentBuilder()
                    .setSkuType(skuType)
                    .setSkuGuid(skuGuid)
                    .setSkuItemGuid(skuItemGuid)
                    .setSkuSubItemGuid(skuSubItemGuid)
                    .setPaletteGuid(paletteGuid)
                    .setPatternGuid(patternGuid)
                    .setApplyNone(applyNone)
                    .setSubPalette(subPalettes);

            if (SkuManager2.isPerfectSku(skuGuid)) {
                return skuIntentBuilder.markValid().markDirectApply().build();
            }

            if (SkuTemplateUtils.usesPattern(mode)) {
                // The link's own PatternGuid (or, in the else branch, PaletteGuid) is replaced by
                // the one derived from the SKU type, item and sub-item.
                patternGuid = SkuTemplateUtils.getPatternGuid(skuType, skuItemGuid, skuSubItemGuid);
                skuIntentBuilder.setPatternGuid(patternGuid);
            } else {
                paletteGuid = SkuTemplateUtils.getPaletteGuid(skuType, skuItemGuid, skuSubItemGuid);
                skuIntentBuilder.setPaletteGuid(paletteGuid);
            }

            if (TextUtils.isEmpty(skuGuid) && TextUtils.isEmpty(paletteGuid) && TextUtils.isEmpty(patternGuid)) {
                return new SkuIntentStatus.SkuIntentBuilder().build();
            }

            return skuIntentBuilder.markValid().build();
        }
    }

    /**
     * The immutable result of parseIntent. An empty builder gives valid and directApply both false
     * and null strings, which is the invalid status, so readers check valid before any other
     * field.
     */
    private static final class SkuIntentStatus {
        private final boolean valid;
        private final boolean directApply;
        private final String skuType, paletteGuid, skuSubItemGuid, skuGuid, patternGuid, skuItemGuid;
        private final List<String> subPalette, skuSetIds;
        private final String focusSkuSetId;
        private final boolean applyNone;

        private SkuIntentStatus(SkuIntentBuilder builder) {
            this.valid = builder.valid;
            this.directApply = builder.directApply;
            this.skuType = builder.skuType;
            this.paletteGuid = builder.paletteGuid;
            this.skuSubItemGuid = builder.skuSubItemGuid;
            this.skuGuid = builder.skuGuid;
            this.patternGuid = builder.patternGuid;
            this.skuItemGuid = builder.skuItemGuid;
            this.focusSkuSetId = builder.focusSkuSetId;
            this.applyNone = builder.applyNone;
            this.subPalette = builder.subPalette;
            this.skuSetIds = builder.skuSetIds;
        }

        /**
         * Fields start as false or null; markValid and markDirectApply only ever set their flag,
         * never clear it.
         */
        private static final class SkuIntentBuilder {
            private boolean valid;
            private boolean directApply;
            private String skuType, paletteGuid, skuSubItemGuid, skuGuid, patternGuid, skuItemGuid;
            private List<String> subPalette, skuSetIds;
            private String focusSkuSetId;
            private boolean applyNone;

            private SkuIntentBuilder markValid() {
                this.valid = true;
                return this;
            }

            private SkuIntentBuilder markDirectApply() {
                this.directApply = true;
                return this;
            }

            private SkuIntentBuilder setSkuType(String skuType) {
                this.skuType = skuType;
                return this;
            }

            private SkuIntentBuilder setSkuGuid(String skuGuid) {
                this.skuGuid = skuGuid;
                return this;
            }

            private SkuIntentBuilder setPatternGuid(String patternGuid) {
                this.patternGuid = patternGuid;
                return this;
            }

            private SkuIntentBuilder setSkuItemGuid(String skuItemGuid) {
                this.skuItemGuid = skuItemGuid;
                return this;
            }

            private SkuIntentBuilder setPaletteGuid(String paletteGuid) {
                this.paletteGuid = paletteGuid;
                return this;
            }

            private SkuIntentBuilder setSkuSubItemGuid(String skuSubItemGuid) {
                this.skuSubItemGuid = skuSubItemGuid;
                return this;
            }

            private SkuIntentBuilder setApplyNone(boolean applyNone) {
                this.applyNone = applyNone;
                return this;
            }

            private SkuIntentBuilder setSubPalette(List<String> subPalette) {
                this.subPalette = subPalette;
                return this;
            }

            public SkuIntentBuilder setSkuSetIds(List<String> skuSetIds) {
                this.skuSetIds = skuSetIds;
                return this;
            }

            public SkuIntentBuilder setFocusSkuSetId(String focusSkuSetId) {
                this.focusSkuSetId = focusSkuSetId;
                return this;
            }

            private SkuIntentStatus build() {
                return new SkuIntentStatus(this);
            }
        }
    }

    /**
     * Builds the controller from the camera view's SKU configuration. On a series change it
     * re-runs, in order, the applied-SKU hooks, product info, list visibility and button layout.
     * Series switching is turned off after setSkuPanelEnabled(false) or during a video
     * consultation, where a SKU that isPerfectSku accepts is also locked. The template setting is
     * applied to the activity before the builder is returned.
     */
    SkuController.SkuBuilder createSkuControllerBuilder(final TemplateSetting template) {
        final SkuController.SkuBuilder builder = new SkuController.SkuBuilder(this)
                .setConfiguration(cameraView.getSkuConfiguration())
                .setupDefaults()
                .setEmbeddedMode(embeddedMode)
                .setShowProductInfo(!VideoConsultationUtility.isEnabled())
                .setSeriesChangeListener(new SkuController.SkuSeriesChangeCallback() {
                    @Override
                    public void onSeriesChange(SkuController controller, SkuMetadata metadata, boolean changed) {
                        CameraBasePanel.this.onSkuApplied(metadata);
                        CameraBasePanel.this.updateSkuSelection(controller);
                        CameraBasePanel.this.updatePanelVisibility(!consultationUnit.isMakeupEnabled());
                        CameraBasePanel.this.initUiAfterSkuReady();
                    }
                });
        if (!skuPanelEnabled) {
            builder.disableSeriesSwitch();
        }
        if (getItemSubType() != null) {
            builder.setItemSubTypes(new ItemSubType[]{getItemSubType()});
        }
        final boolean isPerfectSku = SkuManager2.isPerfectSku(template.getSkuGuid());
        if (VideoConsultationUtility.isEnabled()) {
            if (isPerfectSku) {
                builder.options().lockSku();
            }
            builder.disableSeriesSwitch();
        }
        SkuTemplateUtils.applyTemplateSetting(getActivity(), template);
        return builder;
    }

    /**
     * Runs eagerly when initUi is called: the controller is built, skuUnit aliases it, and the
     * deep link is handled before anything subscribes. handleIntentSku is evaluated first, so a
     * pending link is handled even when local SKUs are not ready; only the loading chain is
     * deferred.
     */
    private io.reactivex.Single<Boolean> initSkuUnit(final TemplateSetting template) {
        final DebugTrace.TraceSpan span = DebugTrace.begin("CameraBasePanel", "initSkuUnit");

        Log.info("CameraBasePanel", "begin initSkuUnit");
        skuController = createSkuControllerBuilder(template).build();
        skuUnit = skuController;
        final boolean skipNeeded = handleIntentSku() || !localSkuReady;
        final CameraBasePanel self = this;
        final boolean skipInit = skipNeeded;
        // Appended to the previous chain: the IAP config loads, then the controller's template,
        // bound to the fragment's filter, then the finishing step. That step emits the skip flag
        // computed above rather than the loaded value.
        skuUnitInit = skuUnitInit
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource>) value -> loadIapConfig(value)))
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource>) value -> loadSkuTemplate(template, value)))
                .compose(RxHangUpSingle.bind(PermissionChecker.filter(self)))
                .map(value -> finishInitSkuUnit(skipInit, (Boolean) value))
                .cache();
        span.close();
        return skuUnitInit;
    }

    /**
     * The previous value is ignored; when the IAP config load completes, this emits false.
     */
    private static io.reactivex.SingleSource loadIapConfig(Boolean value) throws Exception {
        return IapConfig.IapConfigHolder.load().toSingleDefault(Boolean.valueOf(false));
    }

    /**
     * Replaces the previous value with whatever the controller's load emits; the finishing step
     * ignores that value.
     */
    private io.reactivex.SingleSource loadSkuTemplate(TemplateSetting template, Boolean value) throws Exception {
        return skuController.load(template);
    }

    /**
     * The selected SKU is reported through onSkuApplied and the product info is updated before the
     * skip flag is emitted.
     */
    private Boolean finishInitSkuUnit(boolean skipInit, Boolean value) throws Exception {
        onSkuApplied(skuController.getSelectedSku());
        updateSkuSelection(skuController);
        Log.info("CameraBasePanel", "finish initSkuUnit skipInit=" + skipInit);
        return skipInit;
    }

    /**
     * Example: a single-SKU URL with a valid SKU and no apply-none gives false. The same URL with
     * apply-none, or any URL with set ids, gives true.
     */
    private static boolean shouldDownloadSku(SkuTemplateUtils.SkuTryItUrl url) {
        return !url.isSkuValid() || url.isApplyNone() || !CollectionUtils.isEmpty(url.getSkuSetIds());
    }

    /**
     * Returns false without an activity, so no picking is skipped on the link's account.
     */
    private boolean handleIntentSku() {
        if (getActivity() != null) {
            final DeepLinkHandler deepLinkHandler = new DeepLinkHandler(getActivity().getIntent(), getBeautyMode());
            return deepLinkHandler.handle();
        }
        return false;
    }


    /**
     * Nothing happens when both GUIDs are empty. Otherwise the GUID that the mode uses falls back
     * to the item GUID when it is empty. Example: in a palette mode, palette "", pattern "p" and
     * item "i" store palette "i" and pattern "p".
     */
    private void applyDefaultSkuIds(String defPaletteGuid,
                                    String defPatternGuid, String itemGuid) {
        if (!TextUtils.isEmpty(defPaletteGuid) || !TextUtils.isEmpty(defPatternGuid)) {

            if (SkuTemplateUtils.usesPattern(getBeautyMode())) {
                if (TextUtils.isEmpty(defPatternGuid)) {
                    defPatternGuid = itemGuid;
                }
            } else {
                if (TextUtils.isEmpty(defPaletteGuid)) {
                    defPaletteGuid = itemGuid;
                }
            }

            applyLookUris(defPaletteGuid, defPatternGuid);
        }
    }

    /**
     * True only when the activity is alive and its intent carries a back-target Intent, under the
     * BACK_TARGET_INTENT string resource key, whose extras hold a non-empty c_id. The result is
     * passed to the download parameters.
     */
    private boolean hasBackTarget() {
        if (!PromisedTaskUtils.isActivityAlive(getActivity())) {
            return false;
        }

        final Intent backTargetIntent = (Intent) getActivity().getIntent()
                .getParcelableExtra(AppContext.getContext().getString(R.string.BACK_TARGET_INTENT));

        if (backTargetIntent != null
                && backTargetIntent.getExtras() != null
                && !TextUtils.isEmpty(backTargetIntent.getExtras().getString("c_id"))) {
            return true;
        }
        return false;
    }

    /**
     * For a set link, outside exclusive mode the ids are first registered as exclusive SKU sets.
     * The sets are then fetched in chunks of at most 30 ids (65 ids make requests of 30, 30 and
     * 5), the payloads are saved, and the stored SKU GUIDs are emitted as one list, with
     * SkuController.setFocusSku called for each in order. A single-SKU link emits a one-item list.
     */
    private static io.reactivex.Single<List<String>> loadSkuSetsForUrl(SkuTemplateUtils.SkuTryItUrl url) {
        if (!CollectionUtils.isEmpty(url.getSkuSetIds())) {
            if (!ExclusiveModeUnit.isActive()) {
                SkuSetUnit.addExclusiveSkuSetIds(url.getSkuSetIds());
            }
            return io.reactivex.Observable.fromIterable(Lists.partition(url.getSkuSetIds(), 30))
                    .flatMapSingle(skuSetIds -> {
                        final NetworkApi.FetchSkuSetTask task =
                                new NetworkApi.FetchSkuSetTask((List) skuSetIds).prepare();
                        if (ExclusiveModeUnit.isActive()) {
                            task.setMode(GetSkuSetList.Mode.EXCLUSIVE);
                        }
                        return task.execute();
                    })
                    .flatMapIterable(SkuSetListResponse::getSkuSetPayloads)
                    .toList()
                    .flatMapCompletable(loadedSkuSets -> {
                        for (final Object loadedSkuSet : (List) loadedSkuSets) {
                            Log.info("CameraBasePanel",
                                    "getSkuSetList, skuSetId: " + ((SkuSetListResponse.SkuSet) loadedSkuSet).skuSetId);
                        }

                        return PanelDataCenter.SkuSetCenter.saveSkuSets((List) loadedSkuSets);
                    })
                    .andThen(PanelDataCenter.SkuSetCenter.getSkuGuids(url.getSkuSetIds()).toObservable())
                    .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                    .map(skuGuid -> {
                        SkuController.setFocusSku(skuGuid);
                        return skuGuid;
                    })
                    .toList();
        } else {
            return io.reactivex.Single.just(Collections.singletonList(url.skuGuid));
        }
    }

    /**
     * Bridges the Rx download to a Guava future for handle(). The SKU download runs first and
     * fails on the first unsuccessful SkuResult; a local SKU reload that emits result follows.
     * toList gathers both, so for a set link index 0 holds the downloaded GUIDs and its first GUID
     * is looked up. On error the panel is rebuilt, a connected consultation gets
     * DOWNLOAD_SKU_FAIL, and the future fails; disposal also rebuilds and cancels it.
     */
    private ListenableFuture<SkuMetadata> startDownloadSku(final SkuTemplateUtils.SkuTryItUrl url) {
        final SettableFuture<SkuMetadata> future = SettableFuture.create();
        Log.info("CameraBasePanel", "startDownloadSku");

        final boolean hasBackTarget = hasBackTarget();

        // Once the download finishes, the emitted value for a single-sku link is this id, not the
        // downloaded list. For a sku-set link it is the first downloaded sku guid, which is then
        // looked up in the sku cache.
        final String result = CollectionUtils.isEmpty(url.getSkuSetIds()) ? url.skuGuid : url.getFocusSkuSetId();

        addDisposable(io.reactivex.Single.concat(loadSkuSetsForUrl(url).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, io.reactivex.SingleSource>) skuIds ->
                        SkuManager2.getInstance().download(skuIds,
                                new SkuTaskParams.SkuTaskParamsBuilder().setPriority(NetworkTaskManager.TaskPriority.HIGH)
                                        .setBackTarget(hasBackTarget)
                                        .setExclusive(ExclusiveModeUnit.isActive() || VideoConsultationUtility.isEnabled())
                                        .build())
                                .map(skuResult -> {
                                    if (!((SkuResult) skuResult).isSuccess()) {
                                        throw ExceptionUtils.toException(((SkuResult) skuResult).getError());
                                    }
                                    return (String) ((SkuResult) skuResult).getResult();
                                }).toList())),
                createLocalSkuCompletable().toSingle(() -> result))
                .toList()
                .map(downloaded -> CollectionUtils.isEmpty(url.getSkuSetIds()) ? result
                        : (String) ((List) ((List) downloaded).get(0)).get(0))
                .map(skuGuid -> SkuManager2.getSkuCache()
                        .getSku((String) skuGuid, SkuController.isInWhiteList((String) skuGuid)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnDispose(() -> {
                    Log.info("CameraBasePanel", "Download sku disposed");
                    afterSkuFailed(new Throwable("Download sku is disposed"));
                    future.cancel(false);
                })
                .subscribe((io.reactivex.functions.Consumer<SkuMetadata>) skuMetadata -> {
                    Log.info("CameraBasePanel", "sku " + skuMetadata.getGuid() + " is downloaded");
                    Log.info("CameraBasePanel", "skuUrlContent isReady: " + SkuManager2.getSkuCache()
                            .isReady(url.skuGuid,
                                    SkuController.isInWhiteList(url.skuGuid)));
                    future.set(skuMetadata);
                }, (io.reactivex.functions.Consumer<Throwable>) throwable -> {
                    afterSkuFailed(throwable);
                    if (consultationUnit.isConnected()) {
                        messageService.sendAck(MessageHelper.Error.DOWNLOAD_SKU_FAIL);
                    }
                    future.setException(throwable);
                }));
        return future;
    }

    /**
     * Replaces this mode's camera defaults with the given palette and pattern GUIDs and stores
     * PERFECT_SKU as the mode's SKU in LiveMakeupData.
     */
    private void applyLookUris(String paletteId, String patternId) {
        MakeupCameraManager.getInstance().clearDefault(getBeautyMode());
        MakeupCameraManager.getInstance().setDefaultPaletteGuid(getBeautyMode(), paletteId);
        MakeupCameraManager.getInstance().setDefaultPatternGuid(getBeautyMode(), patternId);
        LiveMakeupData.putSku(getBeautyMode(), SkuManager2.PERFECT_SKU);
    }

    /**
     * Requires the busy session to be an OverlayController, since the cast fails otherwise. The
     * overlay shows the camera back button. On back it closes the held session and replays a back
     * key-up to the activity. Any overlay already held is closed before this one is stored, so the
     * holder keeps one at a time.
     */
    private void setupBackPressHandler() {
        final OverlayController overlayController = (OverlayController) getSession();
        overlayController.setViews(
                ViewGroupHelper.of(CameraBasePanel.this.getActivity(), R.id.cameraBackButton));
        overlayController.setVisible(true);
        overlayController.setDialog(new BackPressListener() {
            @Override
            public boolean onBackPressed() {
                CameraBasePanel.this.hangUpHolder.hangUpSession.close();

                final KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0,
                        -1, 0, 512);
                if (PromisedTaskUtils.isActivityAlive(getActivity())) {
                    getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, event);
                }
                return false;
            }
        });

        if (hangUpHolder.hangUpSession.hasSession()) {
            hangUpHolder.hangUpSession.close();
        }
        hangUpHolder.hangUpSession.setSession(overlayController);
    }

    /**
     * Null here. A subclass that returns a subtype limits the controller to it and passes it to
     * the live-session template in every rebuild.
     */
    public ItemSubType getItemSubType() {
        return null;
    }

    /**
     * Sends nothing when the controller is not a CameraCtrl; otherwise the event carries the
     * camera's mode and tab category.
     */
    private void sendLiveCamEvent(final YMKLiveCamEvent.Operation operation) {
        if (cameraController instanceof CameraCtrl) {
            final CameraCtrl cameraCtrl = (CameraCtrl) cameraController;
            new YMKLiveCamEvent(operation, cameraCtrl.getMode(), cameraCtrl.getTabCategory()).send();
        }
    }

    /**
     * The consultation side of the panel: the teaching button of the panel and the message
     * service of the camera it sits on.
     */
    final class ConsultationUnit implements LiveMakeupPanel.Callback {
        void show() {
            buttonHelper.show();
        }

        void hide() {
            buttonHelper.hide();
        }

        @Override
        public boolean isTeachingMode() {
            return buttonHelper.isTeachingMode();
        }

        /**
         * The adviser on the other side of the call is applying the makeup.
         */
        @Override
        public boolean isRemoteMode() {
            return messageService.isInTeachMode();
        }

        boolean isConnected() {
            return messageService.isConnected();
        }

        /**
         * Makeup changes are shared with the peer only while a consultation is connected.
         */
        boolean isMakeupEnabled() {
            return isConnected();
        }

        void setSelectedItem(final String itemGuid) {
            buttonHelper.updateButtonForItem(itemGuid);
        }
    }

    /**
     * The camera preview behind the panel: told when the panel comes and goes, and refreshed
     * after an effect was applied.
     */
    /**
     * The state a sub panel checks before it acts: whether a busy session is open, whether a look
     * is on the camera, who drives the makeup in a consultation and which camera gets the effect.
     */
    final class PanelSession implements LiveMakeupPanel.Callback {
        /** A busy session (overlay) is open, so taps on the palettes wait. */
        boolean isBusy() {
            return sessionHolder.hasSession();
        }

        /** A whole look is applied to the camera, so single features follow the look. */
        boolean isLookMode() {
            return !TextUtils.isEmpty(MakeupCameraManager.getInstance().getLookGuid());
        }

        /** This side changes the makeup (teaching mode). */
        boolean isModified() {
            return consultationUnit.isTeachingMode();
        }

        /** The makeup is changed from the other side of the consultation. */
        boolean wasModified() {
            return consultationUnit.isRemoteMode();
        }

        @Override
        public boolean isTeachingMode() {
            return consultationUnit.isTeachingMode();
        }

        @Override
        public boolean isRemoteMode() {
            return consultationUnit.isRemoteMode();
        }

        /** The camera kernel the effect requests of this panel go to, or null without a camera. */
        Object getTarget() {
            return cameraController != null ? cameraController.getApplyEffectCtrl() : null;
        }
    }

    /**
     * The live makeup settings of the camera as the effect requests of a panel carry them.
     */
    final class EffectSettings {
        Object getParams() {
            return MakeupCameraManager.getInstance().getCameraSettings();
        }

        Object getDefaults() {
            return MakeupCameraManager.getInstance().getCurrentSetting();
        }

        Object getConfig() {
            return MakeupCameraManager.getInstance().getConfig();
        }

        /** The live settings as a blush request carries them. */
        Object getSettings() {
            return MakeupCameraManager.getInstance().getCurrentSetting();
        }

        /** The makeup mode the request runs in: live, or none while makeup is bypassed. */
        Object getMode() {
            return MakeupCameraManager.getInstance().getMakeupMode();
        }

        /** Same as {@link #getMode()}, as the skin toner request carries it. */
        Object getEffectMode() {
            return getMode();
        }

        /** An apply is running (a busy session is open), so the settings may not change now. */
        boolean isLocked() {
            return session.isBusy();
        }
    }

    /** What the palette panels ask of the camera screen. */
    final CameraUnit cameraCtrl = new CameraUnit();
    /** The panel as the host of its SKU panel. */
    final PanelHost panelHost = new PanelHost();

    final class PanelHost {
        /** The SKU panel of the panel's SKU controller. */
        SkuPanel getSkuPanel() {
            return skuController.getSkuPanel();
        }
    }

    final class CameraUnit {
        /** The SKU panel may show while the camera is not saving a shot. */
        SkuController.ShowCondition getSkuPanelHost() {
            // The lambda reads cameraController on each check, so a controller attached or
            // replaced later is taken into account.
            return () -> cameraController == null || !cameraController.isSaving();
        }

        /** The camera's premium content is locked for this user. */
        boolean isRestricted() {
            return cameraController != null && cameraController.isPremiumLocked();
        }
    }

    final class PanelState {
        /** The UI was built once the sku was ready. */
        boolean isInitialized() {
            return uiInitialized;
        }

        boolean isBusy() {
            return session.isBusy();
        }
    }

    /** The camera preview shows the panel's makeup again. */
    void refreshPreview() {
        getPreviewUnit().refresh();
    }

    final class PreviewUnit {
        void resume() {
            if (cameraController != null) {
                cameraController.onVisibilityChanged(true);
            }
        }

        void pause() {
            if (cameraController != null) {
                cameraController.onVisibilityChanged(false);
            }
        }

        /**
         * Like resume and pause, this does nothing without a camera controller; otherwise it asks
         * for the SKU makeup to be refreshed with true.
         */
        void refresh() {
            if (cameraController != null) {
                cameraController.refreshSkuMakeup(true);
            }
        }
    }

    /**
     * Wraps one session holder so the deep-link overlay can be closed from the back handlers, the
     * SKU callbacks and the overlay's own back listener.
     */
    private static final class HangUpHolder {
        final Session.SessionHolder hangUpSession = new Session.SessionHolder();
    }
}
