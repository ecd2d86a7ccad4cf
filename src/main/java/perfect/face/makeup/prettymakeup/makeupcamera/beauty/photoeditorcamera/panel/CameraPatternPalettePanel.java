/*
 * Pairs a palette row of colours with a pattern row for a live camera makeup panel, and keeps both
 * picks, the sku unit and the camera effect in step. Entering runs prepareSkuUnit to create the
 * adapters once, then doEnter to fill the palettes at once, then loadPanel, which builds the
 * pattern list on a background scheduler and attaches it on the main thread; updatePanelVisibility
 * waits for all of this and then applies or restores the effect. A tap on either row goes through
 * a trigger listener that ignores a repeated tap and any tap while the adviser drives the makeup;
 * it then updates skuUnit and the effect, sends the pick to a consultation peer when makeup is
 * shared, and refreshes the purchase bar. The purchase bar asks the network store for the product
 * of the current sku guid, caches each answer in productCache, and binds prices, sold-out state
 * and add-to-cart. The adapters, the base class's skuUnit and the four mode flags set in
 * onActivityCreated are shared by all of these paths.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.SingleObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMK1To1TryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;

import ui.dialogs.AlertDialog;

/**
 * Subclasses change the flow through the hooks that are empty or default here: resetColorPicker,
 * applyPaletteColors, initColorPicker, tryLeaveExclusiveMode, preparePatternRecyclerView,
 * shouldSkipPatternSetup, isPaletteSelected, updatePatternVisibility and syncPaletteSelection.
 * Each is called at a fixed point of the flow in this class.
 */
public abstract class CameraPatternPalettePanel extends CameraBasePanel {
    private static final String TAG = "CameraPatternPalettePanel";

    /**
     * Created in prepareRecyclerViewsAfterInit and null until then; resetSelection, areViewsReady
     * and the purchase-bar callback check it for null before they use it.
     */
    protected CameraPaletteAdapter paletteAdapter;
    /**
     * prepareSkuUnit takes a null value here to mean the adapters have not been created yet, so it
     * must stay null until prepareRecyclerViewsAfterInit runs.
     */
    protected CameraPatternAdapter patternAdapter;

    /**
     * The pattern row. Its visibility decides whether getAnimationHeight returns the expanded
     * height or the collapsed one.
     */
    private RecyclerView subMenuRecyclerView;

    // Purchase bottom bar
    private View purchaseBottomBar;
    /**
     * initShoppingViews fills these from one of two layouts. In the live-preview store case,
     * purchaseBottomBar, soldOutView and addToCartText are never assigned, so every use checks for
     * null.
     */
    private TextView sellingPriceText;
    private TextView originalPriceText;
    private View soldOutView;
    private View addToCartButton;
    private TextView addToCartText;
    /**
     * Found in initViews. setupPanelTransparent and canApplyNow colour it without a null check, so
     * it must be found before either of them runs.
     */
    private View skuCloseContainer;

    /**
     * Product answers keyed by sku guid. An answer is stored only when it still matches the
     * current pick. updatePurchaseBottomBar and the consultation add-to-cart trigger read it. A
     * ConcurrentHashMap takes no null keys or values.
     */
    private final Map<String, QueryProductBySkuResponse> productCache = new ConcurrentHashMap<>();

    public RecyclerView paletteRecyclerView;

    /** Shown over a consultation, so the panel background is fully transparent. */
    boolean isTransparentStyle;
    /** A one-to-one video consultation is running. */
    boolean isVideoConsultation;
    /** The store's live preview of a purchasable item. */
    boolean isYcsShopping;
    /** Opened from the shop, so the purchase bar is shown for the picked item. */
    boolean isShoppingEnabled;

    /** The consultation state the palette reads before it reacts to a tap. */
    final VideoConsultationUnit videoConsultationUnit = new VideoConsultationUnit();
    /** The camera's message bar and the report of consultation applies. */
    final PanelController panelController = new PanelController();
    /** What the panel asks of the camera screen: full-screen preview, adviser mode. */
    final CameraHost cameraHost = new CameraHost();
    /** A preview that is not applied yet; applied once on the first refresh without apply. */
    PreviewState previewState = new PreviewState(true);
    /** The state after the pending preview has been applied. */
    final PreviewState appliedPreviewState = new PreviewState(false);

    /**
     * The state of a one-to-one consultation as the palette reads it.
     */
    final class VideoConsultationUnit {
        /** A one-to-one video consultation is running. */
        boolean a() {
            return isVideoConsultation;
        }

        /** This side teaches in a meeting, so the consultation's products fill the palette and taps stay local. */
        boolean g() {
            return buttonHelper.isTeachingModeWithMeeting();
        }

        /** The adviser drives the makeup from the other side, so taps on the palette are swallowed. */
        boolean h() {
            return consultationUnit.isRemoteMode();
        }

        /** Makeup changes are shared with the peer. */
        boolean b() {
            return consultationUnit.isMakeupEnabled();
        }

        /** Applies are reported to the peer while connected. */
        boolean c() {
            return consultationUnit.isConnected();
        }

        /** The consultation button of the panel runs the given click. */
        void a(final View.OnClickListener listener) {
            buttonHelper.setupButton(listener);
        }
    }

    /**
     * Shows messages on the camera and reports consultation applies.
     */
    final class PanelController {
        /** The camera's message bar, or null while the panel has no camera. */
        MessageBar U() {
            // A new MessageBar is built on each call, so callers that check for null and then use
            // the bar call this twice.
            return cameraController != null ? new MessageBar(cameraController) : null;
        }

        /** Once the consultation apply is done, the pick is shared with the peer. */
        void a(final ListenableFuture<ApplyEffectCtrl.EffectRequest> future) {
            // Guava runs the listener once the future is done, whether it succeeded, failed or was
            // cancelled, on the executor given.
            future.addListener(() -> applyCurrentPreview(), com.pf.common.concurrent.CallingThread.MAIN);
        }
    }

    /**
     * Turns a string resource id into text for the camera's message call, using the app context
     * for the lookup.
     */
    static final class MessageBar {
        private final CameraController controller;

        MessageBar(final CameraController controller) {
            this.controller = controller;
        }

        /** Shows the text of the given string resource on the camera. */
        void b(final int messageId) {
            controller.showMessage(AppContext.get().getString(messageId));
        }
    }

    /**
     * Both answers are false while cameraController is null, so callers need no null check of
     * their own.
     */
    final class CameraHost {
        /** The preview fills the screen, so the palette lies over it. */
        boolean L() {
            return cameraController != null && cameraController.isWideAspectPreview();
        }

        /** The camera runs for a beauty adviser, who does not shop. */
        boolean Q() {
            return cameraController != null && cameraController.isBa();
        }
    }

    /**
     * Only two instances are used. previewState starts pending, and refreshPanelState swaps it for
     * appliedPreviewState after one apply, so the pending apply happens at most once for each
     * panel instance.
     */
    static final class PreviewState {
        private final boolean pending;

        PreviewState(final boolean pending) {
            this.pending = pending;
        }

        /** The preview still has to be applied. */
        boolean a() {
            return pending;
        }
    }

    /** Sends a one-to-one tryout event of the given operation. */
    final void a(final YMK1To1TryoutEvent.Operation operation) {
        sendTryoutEvent(operation);
    }

    /** Tells the consultation button which color of the palette is picked now. */
    final void a(final String colorId) {
        buttonHelper.updateButtonForItem(colorId);
    }

    /** Nothing is picked: the product name and color number are hidden. */
    final void F() {
        hideProductInfo();
    }

    /** The pick was cleared: the purchase bar follows. */
    final void O() {
        if (isShoppingEnabled || isYcsShopping) {
            updatePurchaseBottomBar();
        }
    }

    /** The shown pick is shared with the peer of a consultation. */
    final void P() {
        applyCurrentPreview();
    }

    /** The panel's height may have changed: the layout runs again. */
    final void r() {
        // getView is null before the view exists or after it is destroyed, and then nothing is
        // laid out.
        final View view = getView();
        if (view != null) {
            view.requestLayout();
        }
    }

    /**
     * The colors of the picked palette row as its sku stores them, empty without a pick. The
     * controller and mode are those of the caller's panel; the row carries the colors.
     */
    @SuppressWarnings("unchecked")
    static <T extends YMKPrimitiveData.Color> List<T> getPaletteColors(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        // A missing adapter and an adapter without a pick both give a new, mutable empty list, so
        // callers may add to it.
        if (adapter == null || !adapter.hasSelection()) {
            return new ArrayList<>();
        }
        // A row with two colours gives two ColorInfo entries in the row's order. Colours that are
        // not yet ColorInfo are wrapped, and those that are go in as they stand.
        final List<T> colors = new ArrayList<>();
        for (final YMKPrimitiveData.Color color : adapter.getSelectedItem().getColors()) {
            // ColorInfo is the most derived colour type, so the list serves callers that want any of them.
            colors.add((T) (color instanceof YMKPrimitiveData.ColorInfo ? color : new YMKPrimitiveData.ColorInfo(color)));
        }
        return colors;
    }

    /** The colors of the picked palette row with the colors edited in the color picker in their place. */
    @SuppressWarnings("unchecked")
    static <T extends YMKPrimitiveData.Color> List<T> getEditedPaletteColors(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        final List<T> colors = getPaletteColors(controller, mode, adapter);
        // Without a sku there is no key for the picker session, so the stored colours are returned
        // unedited.
        if (colors.isEmpty() || adapter.getSelectedItem().getSku() == null) {
            return colors;
        }
        final SkuController.ColorSku sku = adapter.getSelectedItem().getSku();
        // Each index is checked on its own, keyed by sku guid, sku id and index. With three
        // colours where only index 1 was adjusted, the result is stored 0, picker 1, stored 2.
        for (int i = 0; i < colors.size(); ++i) {
            if (ColorPickerSession.getInstance().isAdjusted(sku.getSkuGuid(), sku.getId(), i)) {
                colors.set(i, (T) ColorPickerSession.getInstance().getColor(sku.getSkuGuid(), sku.getId(), i));
            }
        }
        return colors;
    }

    /** The same as {@link #getPaletteColors}: the colors the sku stores. */
    static <T extends YMKPrimitiveData.Color> List<T> getSkuColors(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        return getPaletteColors(controller, mode, adapter);
    }

    /**
     * Returns exactly what getPaletteColors returns, so both change together.
     */
    static <T extends YMKPrimitiveData.Color> List<T> buildDefaultColors(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        return getPaletteColors(controller, mode, adapter);
    }

    /** The same as {@link #getEditedPaletteColors}: the colors as the color picker left them. */
    static <T extends YMKPrimitiveData.Color> List<T> getPickerColors(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        return getEditedPaletteColors(controller, mode, adapter);
    }

    /**
     * Returns exactly what getEditedPaletteColors returns.
     */
    static <T extends YMKPrimitiveData.Color> List<T> buildDownloadedColors(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        return getEditedPaletteColors(controller, mode, adapter);
    }

    /** The first color of the picked row, edited by the picker while it is active; null without one. */
    static YMKPrimitiveData.MakeupColor getMakeupColor(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        // Picker edits count only while the picker downloader is active. Otherwise the stored
        // first colour is used, even when the session holds edits.
        final List<YMKPrimitiveData.MakeupColor> colors = SkuDownloader.ColorPickerSkuDownloader.isActive()
                ? getEditedPaletteColors(controller, mode, adapter) : getPaletteColors(controller, mode, adapter);
        // Only the first colour is used, so the other colours of a multi-colour row are dropped
        // here.
        return colors.isEmpty() ? null : colors.get(0);
    }

    /**
     * Same value as getMakeupColor.
     */
    static YMKPrimitiveData.MakeupColor buildColor(final SkuController controller, final BeautyMode mode, final CameraPaletteAdapter adapter) {
        return getMakeupColor(controller, mode, adapter);
    }

    /** The pick changed: the exclusive buttons, the product info and the color picker follow it. */
    void updateSelectionState() {
        initExclusiveActionButtons();
        // isPaletteSelected is a hook. By default it needs both a palette and a pattern pick, so a
        // palette pick alone takes the else branch.
        if (isPaletteSelected()) {
            updateSkuSelection(skuUnit);
            applyPaletteColors();
        } else {
            hideProductInfo();
            resetColorPicker();
        }
    }

    /** Nothing is picked: a panel with a color picker hides it. */
    protected void resetColorPicker() {
    }

    /** A palette is picked: a panel with a color picker shows its colors there. */
    protected void applyPaletteColors() {
    }

    /** The palette pick changed: the palette row scrolls to it. */
    void updatePaletteState() {
        // Without a pick, the palette row keeps its scroll position.
        if (paletteAdapter.hasSelection()) {
            RecyclerViewHelper.scrollToPosition(paletteRecyclerView, paletteAdapter.getSelectedPosition());
        }
    }

    /** The rows may have changed height: the panel is laid out again. */
    void refreshLayout() {
        r();
    }

    /**
     * The none row at the position was picked: the effect of the panel is taken off. A panel
     * without a pattern row (the hair panel) resets only its palette pick.
     */
    void selectNonePalette(final int position) {
        if (patternAdapter != null) {
            onPaletteItemSelected(position);
            return;
        }
        // This path runs only when patternAdapter is null. It matches onPaletteItemSelected except
        // that there is no pattern pick to clear, no add-to-cart prompt in the shop and no pattern
        // reload in a consultation.
        paletteAdapter.setSelectedPosition(position);
        initExclusiveActionButtons();
        F();
        skuUnit.F();
        O();
    }

    /** The camera shows the makeup the panel had before, without applying a new pick. */
    void restoreEffect() {
        refreshPreview();
    }

    /** The palette rows are drawn again. */
    void refreshPalettes() {
        paletteAdapter.refreshAll();
    }

    /** The pattern row is shown when there are patterns to pick; panels with other rules override this. */
    void updatePatternVisibility() {
        // With zero pattern items the row is gone and the top spacer is shown (see initLocalSku2).
        initLocalSku2(patternAdapter.getDataCount() != 0);
    }

    /** Enters the panel: adapters, then the palettes, then the rest of the panel's content. */
    io.reactivex.Completable enterPanelAsync() {
        // The order matters. prepareSkuUnit must create the adapters before doEnter fills the
        // palette adapter, and the default loadPanel reads the palette pick that doEnter leaves,
        // through createLocalSkuCompletable.
        prepareSkuUnit();
        doEnter();
        // The default loadPanel clears the pattern pick at once, but it builds the pattern list
        // only when the returned Completable is subscribed.
        return loadPanel();
    }

    /** The work that finishes entering once the palettes are filled. */
    io.reactivex.Completable createEnterCompletable() {
        return loadPaletteData();
    }

    /** Loads the content of the panel after the palettes; by default the pattern list. */
    io.reactivex.Completable loadPanel() {
        return loadPaletteData();
    }

    /** Loads the pattern list that goes with the palettes. */
    io.reactivex.Completable loadPaletteData() {
        return initPatternRecyclerView();
    }

    /** The panel has a pick to show: a palette and a pattern; panels without patterns override this. */
    boolean isPaletteSelected() {
        return isPatternItemReady();
    }

    /** Drops the pick of palette and pattern. */
    public void resetSelection() {
        if (paletteAdapter != null) {
            paletteAdapter.clearSelection();
        }
        if (patternAdapter != null) {
            patternAdapter.clearSelection();
        }
    }

    /**
     * Creates the adapters before the palettes are filled, once: later menu updates refill them,
     * keeping the picks that the panel goes on to read.
     */
    void prepareSkuUnit() {
        if (patternAdapter == null) {
            prepareRecyclerViewsAfterInit();
        }
    }

    /**
     * Set on the items of both adapters. During a consultation in which this side does not teach,
     * it returns true for every touch, which consumes the event on the item view, and a confirmed
     * single tap shows the ask-your-adviser message.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // U() is null while there is no camera. The check and the use call it separately,
                // and each call builds a new MessageBar.
                if(panelController.U() != null){
                    panelController.U().b(R.string.ask_your_beauty_advisor_for_help);
                }
                return true;
            }

        });
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches pass through when no consultation runs or when this side teaches in a
            // meeting. Every other consultation case is intercepted.
            if (!videoConsultationUnit.a()||videoConsultationUnit.g()) {
                return false;
            } else {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        }
    };

    @Override
    protected CameraPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected final RecyclerView getPatternRecyclerView() {
        return subMenuRecyclerView;
    }

    void initLocalSku2(boolean initPalette){
        // The top spacer is shown exactly when the pattern row is gone, and hidden when the row is
        // visible.
        getPatternRecyclerView().setVisibility(initPalette ? View.VISIBLE : View.GONE);
        findView(R.id.liveColorContainerViewTopSpace).setVisibility(initPalette ? View.GONE : View.VISIBLE);
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The shopping flags are read before the base class starts loading, which may already
        // lay out the menus; the style flag needs the consultation flag the base class reads.
        final Intent intent = getActivity().getIntent();
        isVideoConsultation = VideoConsultationUtility.isEnabled();
        isYcsShopping = CameraCtrl.isLivePreviewIntent(intent);
        isShoppingEnabled = CameraCtrl.isShopIntent(intent);
        super.onActivityCreated(savedInstanceState);
        isTransparentStyle = fromConsultation;
        Log.b(TAG, "onActivityCreated");
        // Runs last because it reads all four mode flags, including the style flag set just above.
        setupPanelTransparent();
    }

    void setupPanelTransparent() {
        Log.b(TAG, "setupPanelTransparent. isHairCategory " + isHairCategory);
        // When PermissionChecker.b(this).pass() is false, nothing is styled and the layout's own
        // colours stay.
        if (!PermissionChecker.b(this).pass()){
            return;
        }
        int transColor;
        // Full transparency is used for the transparent style, consultation, live-preview shopping
        // and hair. Every other case gets the half-transparent colour.
        if (isTransparentStyle || isVideoConsultation || isYcsShopping || isHairCategory){
            transColor = ResourceUtils.c(R.color.camera_panel_background_full_transparent);
        }else {
            transColor = ResourceUtils.c(R.color.camera_panel_background_half_transparent);
        }
        int videoTrans = ResourceUtils.c(R.color.camera_panel_background_transparent_video);
        int orgColor = ResourceUtils.c(R.color.camera_panel_background);

        int colorPaletteViewBg;
        // The palette background keeps the opaque panel colour only when the preview is not
        // full-screen and no transparent mode is on. A normal camera with a full-screen preview
        // gets transColor.
        if (!cameraHost.L() && !isTransparentStyle && !isVideoConsultation && !isYcsShopping){
            colorPaletteViewBg = orgColor;
        }else{
            colorPaletteViewBg = transColor;
        }
        // Hair without the colour picker: the three palette containers take transColor even in
        // video mode, while the series container gets the video colour or the opaque colour.
        if (isHairCategory && !SkuDownloader.ColorPickerSkuDownloader.isActive()){
            findView(R.id.liveColorContainerView).setBackgroundColor(transColor);
            findView(R.id.liveColorContainerViewTopSpace).setBackgroundColor(transColor);
            findView(R.id.camera_pattern_menu_container).setBackgroundColor(transColor);
            findView(R.id.skuSeriesContainer).setBackgroundColor(cameraController.isVideoMode()? videoTrans : orgColor);
        }else {

            // In every other case, video mode puts the video colour on all four containers in
            // place of colorPaletteViewBg.
            findView(R.id.liveColorContainerView).setBackgroundColor(cameraController.isVideoMode() ? videoTrans : colorPaletteViewBg);
            findView(R.id.liveColorContainerViewTopSpace).setBackgroundColor(cameraController.isVideoMode() ? videoTrans : colorPaletteViewBg);
            findView(R.id.camera_pattern_menu_container).setBackgroundColor(cameraController.isVideoMode() ? videoTrans : colorPaletteViewBg);
            findView(R.id.skuSeriesContainer).setBackgroundColor(cameraController.isVideoMode() ? videoTrans : colorPaletteViewBg);
        }
        int colorCloseButton;
        if (cameraController.isVideoMode()){
            colorCloseButton  = ResourceUtils.c(R.color.camera_panel_background_transparent_video);
        } else {
            colorCloseButton = ResourceUtils.c(R.color.camera_panel_close_button_haf_transparent);
        }
        int orgColorCloseButton = ResourceUtils.c(R.color.camera_panel_close_button);

        // The transparent close-button colour is kept only over a full-screen preview or for hair.
        // Otherwise the opaque close-button colour replaces it, even in video mode.
        colorCloseButton = cameraHost.L() || isHairCategory ? colorCloseButton : orgColorCloseButton;

        closeButtonContainer.setBackgroundColor(colorCloseButton);
        skuCloseContainer.setBackgroundColor(colorCloseButton);
        if (cameraController.isVideoMode()) {
            ImageView closeBtn = closeButtonContainer.findViewById(R.id.live_cam_close_button_icon_image);
            closeBtn.setImageResource(R.drawable.image_selector_video_feature_icon);
            ImageView skuCloseBtn = skuCloseContainer.findViewById(R.id.sku_close_button_icon_image);
            skuCloseBtn.setImageResource(R.drawable.image_selector_video_feature_icon);
        }
        // Runs after the styling above, so in a consultation its close-button colours and icons
        // replace the ones just set.
        canApplyNow();
    }

    @Override
    public String getDeepLink() {
        return getBeautyMode().getDeepLinkType();
    }

    /**
     * Restyles both close buttons only in a consultation; in every other case it returns at once.
     */
    private void canApplyNow() {
        if (!isVideoConsultation){
            return;
        }
        int colorCloseButton = ResourceUtils.c(R.color.camera_panel_close_button_haf_transparent_video_consultation);
        closeButtonContainer.setBackgroundColor(colorCloseButton);
        ImageView closeBtn = closeButtonContainer.findViewById(R.id.live_cam_close_button_icon_image);
        closeBtn.setImageResource(R.drawable.image_selector_video_consultation_close_button);
        skuCloseContainer.setBackgroundColor(colorCloseButton);
        ImageView skuCloseBtn = skuCloseContainer.findViewById(R.id.sku_close_button_icon_image);
        skuCloseBtn.setImageResource(R.drawable.image_selector_video_consultation_close_button);
    }

    @Override
    protected float getAnimationHeight() {
        // Expanded when the pattern row is visible, collapsed when the row is missing or hidden.
        if (subMenuRecyclerView != null && subMenuRecyclerView.getVisibility() == View.VISIBLE) {
            return getExpandedMenuHeight();
        } else {
            return getCollapsedMenuHeight();
        }
    }

    /**
     * Passes three dimension ids to ResourceUtils.a and adds 1. The collapsed height below differs
     * only in its third id, t13dp in place of t45dp.
     */
    static float getExpandedMenuHeight() {
        return ResourceUtils.a(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t45dp}) + 1;
    }

    static float getCollapsedMenuHeight() {
        return ResourceUtils.a(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t13dp}) + 1;
    }

    @Override
    protected int getLayoutId() {
        // Reads cameraController without a null check, so the controller must be set before the
        // layout is chosen.
        return cameraController.isVideoMode() ? R.layout.panel_unit_live_2gridview_video : R.layout.panel_unit_live_2gridview_camera;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Looked up after super.initViews, and before setupPanelTransparent and canApplyNow use it
        // without a null check.
        skuCloseContainer = findView(R.id.skuCloseBtnContainer);
        initShoppingViews();
    }

    /**
     * The store preview layout and the shop layout use different view ids, so each branch fills a
     * different subset of the shopping fields. Fields left out stay null.
     */
    void initShoppingViews() {
        if (isYcsShopping) {
            sellingPriceText = (TextView) findView(R.id.product_selling_price);
            originalPriceText = (TextView) findView(R.id.product_original_price);
            if (originalPriceText != null) {
                // The strike-through flag is added to the existing paint flags, so the other flags
                // are kept.
                originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            addToCartButton = findView(R.id.add_to_cart_button);
        } else {
            purchaseBottomBar = findView(R.id.camera_purchase_bottom_bar);
            soldOutView = findView(R.id.shopping_sold_out);
            addToCartButton = findView(R.id.shopping_add_to_cart);
            addToCartText = (TextView) findView(R.id.shopping_add_to_cart_text);
            sellingPriceText = (TextView) findView(R.id.shopping_price);
            originalPriceText = (TextView) findView(R.id.shopping_price_strikethrough);
        }
    }

    /**
     * Runs the same steps as enterPanelAsync with the default loadPanel, except that it always
     * recreates the adapters, while prepareSkuUnit creates them only when patternAdapter is null.
     */
    io.reactivex.Completable prepareRecyclerViews() {
        prepareRecyclerViewsAfterInit();
        doEnter();
        return initPatternRecyclerView();
    }

    void doEnter() {
        DebugTrace.TraceSpan traceSpan = DebugTrace.begin(TAG, "initPaletteRecyclerView");
        // populatePaletteHolders uses paletteAdapter, so it needs the adapter created before
        // doEnter runs.
        populatePaletteHolders();
        // The old pick is cleared before the new items arrive, so a position from the previous
        // list does not carry over.
        paletteAdapter.clearSelection();

        DebugTrace.TraceSpan getPalettesSpan = DebugTrace.begin(TAG, "getPalettes");
        List<SkuController.ColorSku> palettes = skuUnit.d();
        getPalettesSpan.close();

        DebugTrace.TraceSpan setPalettesSpan = DebugTrace.begin(TAG, "setPalettes");
        paletteAdapter.setItems(palettes);
        setPalettesSpan.close();

        paletteRecyclerView.setAdapter(paletteAdapter);
        registerPaletteTriggers();
        initPaletteActivatedPosition();
        traceSpan.close();
    }

    /**
     * Runs two independent steps. When this side teaches in a consultation, the adapter gets the
     * consultation's products. Then, whenever any consultation products exist, a separate SkuUnit
     * is attached to the palette adapter.
     */
    final void populatePaletteHolders() {
        if (videoConsultationUnit.g() && videoConsultationUnit.a()) {
            Map<String, QueryProductBySkuResponse> videoConsultationSku = VideoConsultationUtility.getInstance().getProducts();
            paletteAdapter.a(videoConsultationSku, panelController);
        }
        if (!VideoConsultationUtility.getInstance().hasProducts()) {
            return;
        }

        // The new SkuUnit shares the panel's SkuPanel, takes null as its second argument and is
        // not kept in a field here.
        SkuUnit vcSkuUnit = new SkuUnit(skuUnit.getSkuPanel(), null);
        vcSkuUnit.a(this::isCartEnabled);
        // With the shop open, item triggers record an event and add to the cart. Otherwise items
        // are attached with the panel's sub type and no listener.
        if (isShoppingEnabled) {
            vcSkuUnit.attachItemWithListener(paletteAdapter, new SkuUnit.ItemTriggerListener(getActivity(), paletteAdapter, getItemSubType()) {
                @Override
                protected void onTriggerFeature(SkuController.SkuProduct<?> item, YMKFeatures.EventFeature feature) {
                    // Sends an analytics event for the add-to-cart tap, carrying the camera mode,
                    // the tab and the product guids.
                    new YMKLiveCamEvent(
                            YMKLiveCamEvent.Operation.ADD_TO_CART_ON_BALL,
                            ((CameraCtrl) cameraController).getMode(), ((CameraCtrl) cameraController).getTabCategory()).setProduct(CameraPatternPalettePanel.this.getBeautyMode().getEventFeature(), item.getSkuGuid(), item.getItemGuid()).send();
                }

                @Override
                protected void onTriggerItem(SkuController.SkuProduct<?> item) {
                    Long cartId = ((CameraCtrl) cameraController).getShoppingCartWidget().b();
                    // The product id comes only from productCache, keyed by the current pattern
                    // sku guid or palette sku guid depending on the beauty mode. A guid that
                    // updatePurchaseBottomBar has not fetched yet shows the unavailable toast
                    // instead of adding to the cart.
                    String cacheKey = SkuTemplateUtils.usesPattern(CameraPatternPalettePanel.this.getBeautyMode())
                            ? skuUnit.a().f()
                            : skuUnit.b().f();
                    QueryProductBySkuResponse productBySku = productCache.get(cacheKey);
                    String productId = (productBySku != null) ? productBySku.productId : null;
                    if (TextUtils.isEmpty(productId)) {
                        AppContext.b(() -> showItemUnavailable());
                    } else {
                        addToCart(productId, cartId);
                    }
                }

                private void showItemUnavailable() {
                    ToastUtils.b(R.string.item_not_available);
                }
            });
        } else {
            vcSkuUnit.attachItemWithType(paletteAdapter, getItemSubType());
        }
    }

    private boolean isCartEnabled(){
        // The cart is off whenever the camera runs for a beauty adviser.
        return (!cameraHost.Q());
    }

    io.reactivex.Completable initPatternRecyclerView() {
        DebugTrace.TraceSpan traceSpan = DebugTrace.begin(TAG, "initPatternRecyclerView");
        // preparePatternRecyclerView is an empty hook here. It and the clear run at call time,
        // before anything subscribes.
        preparePatternRecyclerView();
        patternAdapter.clearSelection();
        // The pattern list is built on AppContextHolder.BACKGROUND_SCHEDULER. Adapter holders are then set and the
        // recycler is attached on the main thread, so the returned Completable finishes only after
        // onPatternRecyclerReady has run.
        return Single.fromCallable((Callable<List>) this::getPatternList)
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) (io.reactivex.functions.Function<List, SingleSource>) this::setPatternHoldersAsync)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .toCompletable()
                .andThen(io.reactivex.Completable.fromCallable((Callable<Object>) () -> onPatternRecyclerReady(traceSpan)));
    }

    /**
     * Runs on the background scheduler, so createLocalSkuCompletable and anything it calls must
     * not touch views.
     */
    private List<SkuController.PatternData> getPatternList() throws Exception {
        DebugTrace.TraceSpan getPatternsSpan = DebugTrace.begin(TAG, "getPatterns");
        List<SkuController.PatternData> patternList = createLocalSkuCompletable();
        getPatternsSpan.close();
        return patternList;
    }

    /**
     * Runs on the main thread after observeOn. The span times only the call to loadPatterns, not
     * the wait for the Single it returns.
     */
    private SingleSource setPatternHoldersAsync(List<SkuController.PatternData> patternDataList) throws Exception {
        DebugTrace.TraceSpan setPatternsSpan = DebugTrace.begin(TAG, "setHolders(List<SkuUnit.PatternHolder>)");
        Single<List<PaletteAdapterHost.PatternItemBase>> completable = patternAdapter.loadPatterns(patternDataList);
        setPatternsSpan.close();
        return completable;
    }

    private Object onPatternRecyclerReady(DebugTrace.TraceSpan traceSpan) throws Exception {
        // Pattern-row visibility is set from the loaded count before the adapter is attached.
        syncPaletteSelection();
        subMenuRecyclerView.setAdapter(patternAdapter);
        onPatternAdapterSetup();
        // As with the palettes, the pattern of the selection is picked once the list is set.
        initPatternActivatedPosition();
        onPreUiInit();
        traceSpan.close();
        // The value is only a result for Completable.fromCallable, which ignores it.
        return io.reactivex.Completable.complete();
    }

    void syncPaletteSelection() {
        // By default this only sets pattern-row visibility.
        updatePatternVisibility();
    }

    protected List<SkuController.PatternData> createLocalSkuCompletable() {
        // With no palette pick and skuUnit.l() false, the palette adapter builds the list from
        // skuUnit. In every other case the list comes from skuUnit.c().
        if (!paletteAdapter.hasSelection() && !skuUnit.l()) {
            return paletteAdapter.a(skuUnit);
        }
        return skuUnit.c();
    }

    void prepareRecyclerViewsAfterInit() {
        // Creates both adapters and finds the pattern row. It reads cameraController without a
        // null check. Both adapters get touchListener, so consultation touches are intercepted on
        // either row.
        DebugTrace.TraceSpan traceSpan = DebugTrace.begin(TAG, "setupRecyclerView");
        identityString("setupRecyclerView");
        paletteRecyclerView = getRecyclerView();

        paletteAdapter = createPaletteAdapter(cameraController.isVideoMode());
        paletteAdapter.setItemTouchListener(touchListener);
        subMenuRecyclerView = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        // subMenuRecyclerView is assigned on the line above because the default
        // createPatternAdapter reads that field.
        patternAdapter = createPatternAdapter(subMenuRecyclerView, cameraController.isVideoMode());

        patternAdapter.setItemTouchListener(touchListener);
        traceSpan.close();
    }

    /**
     * Wires the taps of the pattern row for panels whose rows have more kinds of items than
     * patterns (none, original, built-in); such a panel overrides this, and
     * {@link #onPatternAdapterSetup()} calls it once the row's adapter is set. The plain pattern
     * row needs nothing more.
     */
    protected void initColorPicker() {
    }

    protected void onPatternAdapterSetup() {
        // A pattern tap on the item already picked, or while the adviser drives remotely, changes
        // nothing. Otherwise the tap is logged and selectPattern runs. The listener returns true
        // in every case.
        patternAdapter.setTriggerListener(CameraPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                if (holder.getAdapterPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                }

                if (videoConsultationUnit.h()) {
                    return true;
                }
                LiveMakeupPanel.logTryoutUserSelected();
                selectPattern(holder.getAdapterPosition());
                return true;
            }
        });
        // initColorPicker and tryLeaveExclusiveMode are hooks, and both are empty here.
        initColorPicker();
        tryLeaveExclusiveMode();
    }

    /**
     * Runs once the pattern list is set up: panels whose pattern list takes the shop actions of a
     * consultation bind them here; by default nothing is bound.
     */
    void tryLeaveExclusiveMode() {
    }

    public void selectPattern(int position) {
        // Applies the pick in this order: the row, the sku's pattern, a palette pick if there is
        // none, the sku's colour, the buttons, the effect, the peer message and the purchase bar.
        patternAdapter.setSelectedPosition(position);
        RecyclerViewHelper.scrollToPositionWithRetry(subMenuRecyclerView, position);

        // getSelectedItem is read right after setSelectedPosition, so position must be a valid
        // pattern index.
        skuUnit.a(patternAdapter.getSelectedItem().getPattern());
        // When the palette has no pick, this sets it to the palette's first non-default item, so
        // for a first pattern pick the palette block below can run too.
        refreshPatternIndex();
        if (paletteAdapter.hasSelection()) {
            SkuController.ColorSku colorSku = paletteAdapter.getSelectedItem().getSku();
            // Passes colorSku.c() to the consultation button's update.
            a(colorSku.c());
            skuUnit.a(colorSku);
        }

        initExclusiveActionButtons();
        applyCurrentEffect();
        applyCurrentPreview();
        if(isShoppingEnabled || isYcsShopping){
            updatePurchaseBottomBar();
        }
    }

    boolean isPatternItemReady() {
        // True only with both picks. The default isPaletteSelected uses this.
        return paletteAdapter.hasSelection() && patternAdapter.hasSelection();
    }

    void refreshPatternIndex() {
        // Called from selectPattern, so a pattern picked while no palette is picked gets the
        // palette's first non-default item.
        if (!paletteAdapter.hasSelection()) {
            paletteAdapter.setSelectedPosition(paletteAdapter.indexOfFirstNonDefault());
        }
    }

    void registerPaletteTriggers() {
        // Colour taps use the same guards as pattern taps and then call selectPalette.
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                if (holder.getAdapterPosition() == paletteAdapter.getSelectedPosition()) {
                    return true;
                }

                if (videoConsultationUnit.h()) {
                    return true;
                }
                LiveMakeupPanel.logTryoutUserSelected();
                selectPalette(holder.getAdapterPosition());
                return true;
            }
        });

        // A tap on the none item clears the pattern pick through onPaletteItemSelected and applies
        // the beauty setting without waiting for the result. It then sends three empty strings
        // through sendControlMessage, which here is not checked against makeup sharing.
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                if (holder.getAdapterPosition() == paletteAdapter.getSelectedPosition()) {
                    return true;
                }

                if (videoConsultationUnit.h()) {
                    return true;
                }
                LiveMakeupPanel.logTryoutUserSelected();
                onPaletteItemSelected(holder.getAdapterPosition());
                applyBeautyFuture();
                sendControlMessage("", "", "");

                return true;
            }
        });
    }

    io.reactivex.Completable refreshPatternSelection() {
        // When skuUnit.l() is false or a subclass asks for it, the pattern list is reloaded for
        // the new palette and the scroll waits for that. Otherwise the scroll runs at once and an
        // already complete Completable is returned.
        if (!skuUnit.l() || shouldSkipPatternSetup()) {
            return initPatternRecyclerView().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnComplete(this::scrollToSelectedPattern);
        }
        scrollToSelectedPattern();
        return io.reactivex.Completable.complete();
    }

    private void scrollToSelectedPattern() {
        // Without a pattern pick, the row takes findPatternIndex. The second hasSelection check
        // guards the scroll in case that index still leaves no pick.
        if (!patternAdapter.hasSelection()) {
            patternAdapter.setSelectedPosition(findPatternIndex());
        }
        if (patternAdapter.hasSelection()) {
            RecyclerViewHelper.scrollToPositionAfterLayout(subMenuRecyclerView, patternAdapter.getSelectedPosition(), true);
        }
    }

    public void selectPalette(int position) {
        // The palette step runs at once. The effect, the peer message and the purchase bar are
        // updated only after the pattern refresh completes, in the subscriber.
        onPaletteSelected(position);
        onPanelHiddenOnFlag();
        initExclusiveActionButtons();
        refreshPatternSelection().subscribe(CompletableObservers.a(this::refreshPreviewAndPurchaseBar));
    }

    private void refreshPreviewAndPurchaseBar() throws Exception {
        // These are the same final steps as in selectPattern, run once the pattern list is ready.
        applyCurrentEffect();
        applyCurrentPreview();
        if (isShoppingEnabled || isYcsShopping) {
            updatePurchaseBottomBar();
        }
    }

    /**
     * The palette, pattern and colorNo strings fall back to "" when unselected.
     */
    protected boolean applyCurrentPreview() {
        // Nothing is sent, and false is returned, unless makeup changes are shared.
        if (!videoConsultationUnit.b())
            return false;

        String palette = "";
        if (paletteAdapter.hasSelection()) {
            palette = paletteAdapter.getSelectedItem().getPaletteGuid();
        }
        String pattern = patternAdapter.hasSelection() ? patternAdapter.getSelectedItem().getGuid() : "";
        // Both palette and colorNo come from the palette pick. With a palette picked but no
        // pattern, the message is ("", palette guid, colour number).
        String colorNo = paletteAdapter.hasSelection() ? paletteAdapter.getSelectedItem().getSku().getColorNumber() : "";

        return sendControlMessage(pattern, palette, colorNo);
    }


    void onPaletteSelected(int position) {
        // Sets the pick, scrolls with retry, gives the sku to skuUnit, updates the consultation
        // button, then makes the sku keep its pattern or take one.
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewHelper.scrollToPositionWithRetry(paletteRecyclerView, position);
        // getSelectedItem is read right after setSelectedPosition, so position must point at a
        // colour item that has a sku.
        SkuController.ColorSku skuHolder = paletteAdapter.getSelectedItem().getSku();
        skuUnit.a(skuHolder);

        a(skuHolder.c());
        markSelectionChanged();
    }

    /**
     * The palette pick changed: the sku keeps the pattern picked in the pattern row; with none
     * picked (after "none"), it takes the first pattern of the row that the colour is stored with.
     */
    void markSelectionChanged() {
        if (patternAdapter != null && patternAdapter.hasSelection()) {
            skuUnit.setPattern(patternAdapter.getSelectedItem().getPattern());
        } else if (patternAdapter != null) {
            // The pattern guids stored for this colour are read from the database on the calling
            // thread. The first guid found in the pattern row wins. If none is found, skuUnit's
            // pattern is left unchanged.
            for (String patternGuid : ColorPatternRepository.ColorPatternQuery.query(AppContextHolder.getReadableDatabase(),
                    ((YMKPrimitiveData.ColorPattern) skuUnit.getColorSku().getData()).getGuid(), null)) {
                final int index = patternAdapter.indexOf(patternGuid);
                if (index != -1) {
                    skuUnit.setPattern(patternAdapter.getItem(index).getPattern());
                    return;
                }
            }
        }
    }

    void onPanelHiddenOnFlag() {
        skuUnit.a(true);
    }

    void onPaletteItemSelected(int position) {
        // The path for picks that carry no colour (the none item, reset). It clears the pattern
        // pick and hides product info. In the shop, applyLocalSku(true) makes add-to-cart ask the
        // user to pick a product.
        paletteAdapter.setSelectedPosition(position);
        patternAdapter.clearSelection();
        initExclusiveActionButtons();
        F();
        skuUnit.F();
        if(isShoppingEnabled){
            applyLocalSku(true);
        }
        O();
        // In a consultation, the pattern list is rebuilt in the background and passed to
        // loadPatterns. It is not attached or scrolled here, and it is subscribed with
        // SingleObservers.a().
        if (VideoConsultationUtility.isEnabled()) {
            Single.fromCallable((Callable<List>) this::createLocalSkuCompletable)
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .flatMap((io.reactivex.functions.Function) (io.reactivex.functions.Function<List, SingleSource>) list -> patternAdapter.loadPatterns(list))
                    .subscribe(SingleObservers.a());
        }
    }

    private boolean areViewsReady() {
        // All four are set in prepareRecyclerViewsAfterInit, so this is false for any call made
        // before that.
        return paletteAdapter != null
                && patternAdapter != null
                && paletteRecyclerView != null
                && subMenuRecyclerView != null;
    }

 @Override
    public void resetEffect() {
        if (!PermissionChecker.b(this).pass()){
            return;
        }
        // Takes the no-colour path at palette position 0, scrolls there, resets the base panel
        // state, then calls skuUnit.V(). When the views are not ready, nothing changes.
        if (areViewsReady() && skuUnit != null) {
            onPaletteItemSelected(0);
            RecyclerViewHelper.scrollToPosition(paletteRecyclerView, 0);
            resetPanelState();
            skuUnit.V();
        } else {
            return;
        }
    }



    @Override
    public final void onPanelHidden() {
        // With no sku unit, or an empty result from CameraController.a for this mode, the palette
        // goes back to its default item and product info hides. Otherwise the UI is rebuilt from
        // the live session's template.
        if (skuUnit == null || TextUtils.isEmpty(CameraController.a(getBeautyMode()))) {
            if (paletteAdapter != null) {
                // The pick returns to the adapter's default entry, found by its sku.
                paletteAdapter.setSelectedPosition(paletteAdapter.indexOf(paletteAdapter.defaultItem.getSku()));
                if (videoConsultationUnit.g() && videoConsultationUnit.a()) {
                    Map<String, QueryProductBySkuResponse> videoConsultationSku = VideoConsultationUtility.getInstance().getProducts();
                    paletteAdapter.a(videoConsultationSku, panelController);
                } else {
                    paletteAdapter.g();
                }
            }
            F();
            return;
        }
        // Subscribed here rather than returned. Errors are only logged through
        // onEffectSettingError.
        initUi(false, TemplateSetting.fromLiveSession(MakeupCameraManager.getInstance(), getBeautyMode(), getItemSubType()))
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), CameraPatternPalettePanel::onEffectSettingError);
    }

    private static void onEffectSettingError(Throwable e) throws Exception {
        Log.e(TAG, "onEffectSettingChanged", e);
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Only horizontal flings move the palette. An empty adapter, or LiveMakeupCtrl.a() being
        // true, stops the move.
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }
        BaseColorAdapter adapter = getPaletteAdapter();
        if (adapter == null || adapter.getDataCount() == 0){
            return;
        }
        if(LiveMakeupCtrl.a()){
            return;
        }

        // The start set is adapter.u() when adapter.s() is true, otherwise {0}. Index 1 is the
        // lowest index the fling can land on.
        int newIndex = getNextPatternIndex(direction, 1, adapter.getDataCount(),
                adapter.s() ? adapter.u() : Collections.singleton(0));
        if (newIndex == -1) {
            return;
        }
        // Scrolls before selectPalette, which scrolls again with retry.
        RecyclerViewHelper.scrollToPosition(getRecyclerView(), newIndex);
        selectPalette(newIndex);
    }

    /** The same step from a single selected index. */
    public static int getNextPatternIndex(FlingGestureListener.Direction direction, int defaultNoneSkuIndex, int adapterItemCount, int current) {
        return getNextPatternIndex(direction, defaultNoneSkuIndex, adapterItemCount, Collections.singleton(current));
    }

    /**
     * LEFT moves to a higher index and any other direction to a lower one. The start is the set's
     * minimum, except that LEFT, or a set that spans more than one index, starts from the maximum.
     * An empty set makes Collections.max throw, and then defaultNoneSkuIndex is returned.
     */
    public static int getNextPatternIndex(FlingGestureListener.Direction direction, int defaultNoneSkuIndex, int adapterItemCount, Collection<Integer> set){
        int newIndex;
        try {
            int future1 = Collections.max(set);
            int current = Collections.min(set);
            if (future1 - current <= 1 && direction != FlingGestureListener.Direction.LEFT) {
                newIndex = current;
            } else {
                newIndex = future1;
            }
            newIndex = newIndex + (direction == FlingGestureListener.Direction.LEFT ? 1 : -1);
        } catch (Throwable e) {
            return defaultNoneSkuIndex;
        }

        // Results below defaultNoneSkuIndex wrap to the last item. With 5 items, default 1 and set
        // {1}, RIGHT gives 0, which wraps to 4.
        if (newIndex < defaultNoneSkuIndex) {
            newIndex = adapterItemCount - 1;
        }
        // out of current palette
        if (newIndex >= adapterItemCount) {
            // Results past the end wrap to defaultNoneSkuIndex, or to -1 when that index is itself
            // out of range. With 5 items, default 1 and set {4}, LEFT gives 5, which wraps to 1.
            newIndex = defaultNoneSkuIndex < adapterItemCount ? defaultNoneSkuIndex : -1;
        }
        return newIndex;
    }

    @Override
    protected void updatePanelVisibility(boolean needToApply) {
        Log.b(TAG, "updateMenu needToApply: " + needToApply, new NotAnError());
        DebugTrace.TraceSpan updateMenuSpan = DebugTrace.begin(TAG, "updateMenu");
        DebugTrace.TraceSpan initRecyclerSpan = DebugTrace.begin(TAG, "initRecyclerView");
        // Builds the menus through enterPanelAsync. onMenuReady then runs on the main thread with
        // needToApply and closes both spans.
        enterPanelAsync().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(CompletableObservers.a(() -> onMenuReady(initRecyclerSpan, needToApply, updateMenuSpan)));
    }

    private void onMenuReady(DebugTrace.TraceSpan initRecyclerSpan, boolean needToApply,
            DebugTrace.TraceSpan updateMenuSpan) throws Exception {
        initRecyclerSpan.close();
        refreshPanelState(needToApply);
        Log.b(TAG, "end of updateMenu");
        updateMenuSpan.close();
    }

    protected void refreshPanelState(boolean needToApply) {
        DebugTrace.TraceSpan actionBtnSpan = DebugTrace.begin(TAG, "updateExclusiveActionBtn");
        initExclusiveActionButtons();
        actionBtnSpan.close();

        DebugTrace.TraceSpan itemsReadySpan = DebugTrace.begin(TAG, "areItemsReady");
        boolean itemsReady = isPaletteSelected();
        itemsReadySpan.close();

        // There are three cases. A pick with needToApply applies it. A pick without needToApply
        // applies only while the preview is pending, then shows product info and shares the pick.
        // No pick resets the panel and, with needToApply, applies the beauty setting.
        if (itemsReady) {
            if (needToApply) {
                DebugTrace.TraceSpan previewSpan = DebugTrace.begin(TAG, "updatePreview");
                applyCurrentEffect();
                previewSpan.close();
            } else {
                if (previewState.a()) {
                    applyCurrentEffect();
                    // After this swap, every later call with needToApply false skips the apply.
                    previewState = appliedPreviewState;
                }
                DebugTrace.TraceSpan productInfoSpan = DebugTrace.begin(TAG, "showProductNameAndColorNumber");
                updateSkuSelection(skuUnit);
                P();
                productInfoSpan.close();
            }
        } else {
            DebugTrace.TraceSpan resetSpan = DebugTrace.begin(TAG, "resetUiForNoEffect");
            resetPanelState();
            resetSpan.close();
            if (needToApply) {
                DebugTrace.TraceSpan applySpan = DebugTrace.begin(TAG, "needToApply");
                // While connected, the pick is shared only after the apply's future finishes,
                // through PanelController.a.
                if (videoConsultationUnit.c()) {
                    ListenableFuture<ApplyEffectCtrl.EffectRequest> future = applyBeautyFuture();
                    panelController.a(future);
                } else {
                    applyBeautyFuture();
                }
                applySpan.close();
            }
        }

        if (isShoppingEnabled || isYcsShopping) {
            DebugTrace.TraceSpan purchaseBarSpan = DebugTrace.begin(TAG, "updatePurchaseBottomBar");
            updatePurchaseBottomBar();
            purchaseBarSpan.close();
        }

        DebugTrace.TraceSpan layoutSpan = DebugTrace.begin(TAG, "triggerLayoutHeightChanged");
        // r() runs last, after every visibility change above.
        r();
        layoutSpan.close();
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isVideoMode) {
        // The recyclerView argument is not read; the field is.
        return new CameraPatternAdapter.LivePatternAdapter(this, subMenuRecyclerView, isVideoMode);
    }

    @Override
    public void refreshPanel() {

    }

    @Override
    public void onDestroyView() {
        identityString("onDestroyView");
        super.onDestroyView();
    }

    public int getPaletteIndex(String guid) {
        return paletteAdapter.indexOf(guid);
    }

    public int getPatternIndex(String guid) {
        return patternAdapter.indexOf(guid);
    }

    protected void updatePurchaseBottomBar() {
        // When skuUnit.l() is true, the bar is hidden and nothing else happens.
        if (skuUnit.l()) {
            if (purchaseBottomBar != null) {
                purchaseBottomBar.setVisibility(View.GONE);
            }
            return;
        }

        // Prices and sold-out are cleared and the button is disabled first, so the previous
        // product's prices are not shown while the lookup runs.
        applyLocalSku(false);
        String skuGuid;
        // Pattern modes take the guid from skuUnit.a(), other modes from skuUnit.b(), both through
        // f().
        if (SkuTemplateUtils.usesPattern(getBeautyMode())) {
            skuGuid = skuUnit.a().f();
        } else {
            skuGuid = skuUnit.b().f();
        }

        // An empty guid shows the unavailable toast. The button stays disabled from the call
        // above.
        if(TextUtils.isEmpty(skuGuid)){
            ToastUtils.b(R.string.item_not_available);
            return;
        }

        // A cached guid is bound at once, with no request.
        if (productCache.containsKey(skuGuid)) {
            bindProductToButton(productCache.get(skuGuid));
            return;
        }

        ListenableFuture<List<QueryProductBySkuResponse>> listenableFuture =
                NetworkStore.INSTANCE.a(Collections.singletonList(skuGuid));

        // The guid is kept so the callback can compare it with the pick when the answer arrives.
        String requestedSkuGuid = skuGuid;
        CallbackBinder.a(listenableFuture, new FutureCallback<List<QueryProductBySkuResponse>>() {
            @Override
            public void onSuccess(List<QueryProductBySkuResponse> result) {

                // When CollectionUtils.a(result) is true, the answer is handled as a failure,
                // which logs it and leaves the button disabled.
                if (CollectionUtils.a(result)) {
                    onFailure(new Throwable("QueryProductBySku returns null"));
                    return;
                }
                final QueryProductBySkuResponse product = result.get(0);
                if (SkuTemplateUtils.usesPattern(getBeautyMode())) {
                    if (patternAdapter == null || patternAdapter.getSelectedItem() == null) {
                        onFailure(new IllegalStateException("Pattern adapter: " + patternAdapter +
                                (patternAdapter != null ? " , active pattern: " + patternAdapter.getSelectedItem() : "")
                        ));
                        return;
                    }

                    // If patternAdapter.a holds for the picked item, the button asks for a product
                    // pick. Otherwise the product is bound and cached only while the picked guid
                    // still equals the requested one, so a late answer for an older pick is
                    // dropped.
                    if (patternAdapter.a(patternAdapter.getSelectedItem())) {
                        applyLocalSku(true);
                    } else if (patternAdapter.getSelectedItem().getGuid().equals(requestedSkuGuid)) {
                        bindProductToButton(product);
                        productCache.put(requestedSkuGuid, product);
                    }
                } else {
                    if (paletteAdapter == null || paletteAdapter.getSelectedItem() == null) {
                        onFailure(new IllegalStateException("Palette adapter: " + paletteAdapter +
                                (paletteAdapter != null ? " , active palette: " + paletteAdapter.getSelectedItem() : "")
                        ));
                        return;
                    }

                    // The same check for palette modes, against the picked palette guid.
                    if (paletteAdapter.b(paletteAdapter.getSelectedItem())) {
                        applyLocalSku(true);
                    } else if (paletteAdapter.getSelectedItem().getPaletteGuid().equals(requestedSkuGuid)) {
                        bindProductToButton(product);
                        productCache.put(requestedSkuGuid, product);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.d(TAG, "", throwable);
                // On failure, prices stay hidden and the button stays disabled with no click
                // listener.
                applyLocalSku(false);
            }
        });
    }

    private void bindProductToButton(final QueryProductBySkuResponse product) {
        // Nothing is bound while PromisedTaskUtils.b(getActivity()) is false.
        if(!PromisedTaskUtils.b(getActivity())){
            return;
        }
        showProductPrices(product);

        if (soldOutView != null) {
            // The sold-out label and the button exclude each other: a sold-out product shows the
            // label and hides, disables and unhooks the button.
            soldOutView.setVisibility(product.isSoldOut ? TextView.VISIBLE : TextView.GONE);
        }

        if (addToCartButton != null) {
            addToCartButton.setVisibility(product.isSoldOut ? View.GONE : View.VISIBLE);
            addToCartButton.setEnabled(!product.isSoldOut);
            addToCartButton.setOnClickListener(product.isSoldOut ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds to the cart only when the controller is a CameraCtrl with a cart
                    // widget. The analytics event below is sent either way while an activity
                    // exists.
                    if (cameraController instanceof CameraCtrl && (((CameraCtrl) cameraController).getShoppingCartWidget() != null)) {
                        Long id = ((CameraCtrl) cameraController).getShoppingCartWidget().b();
                        addToCart(product.productId, id);
                    }
                    if (getActivity() != null) {
                        if(CameraCtrl.isHairCamIntent(getActivity().getIntent())) {
                            new YMKHairCamEvent(
                                    YMKHairCamEvent.Operation.ADD_TO_CART).
                                    setProduct(getBeautyMode().getEventFeature(),  product.skuGuid, product.skuItemGuid).send();
                        }else{
                            new YMKLiveCamEvent(
                                    YMKLiveCamEvent.Operation.ADD_TO_CART,
                                    ((CameraCtrl) cameraController).getMode(), ((CameraCtrl) cameraController).getTabCategory()).
                                    setProduct(getBeautyMode().getEventFeature(),  product.skuGuid, product.skuItemGuid).send();
                        }
                    }
                }
            });
            if(addToCartText != null){
                // A marquee needs single-line text and the selected state, and a repeat limit of
                // -1 makes it scroll without end.
                addToCartText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                addToCartText.setSingleLine(true);
                addToCartText.setMarqueeRepeatLimit(-1);
                addToCartText.setSelected(true);
            }
        }

        // The purchase bar is made visible only here, once a product is bound.
        if (purchaseBottomBar != null) {
            purchaseBottomBar.setEnabled(true);
            purchaseBottomBar.setVisibility(View.VISIBLE);
        }
    }

    private void showProductPrices(final QueryProductBySkuResponse product) {
        // Both prices fade in from 0.1 to full alpha over 300 ms, sharing one animation object.
        AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
        fadeIn.setDuration(300);
        fadeIn.setInterpolator(new AccelerateInterpolator());

        if (sellingPriceText != null) {
            sellingPriceText.setText(product.formattedSellingPrice);
            sellingPriceText.setVisibility(View.VISIBLE);

            ((Runnable) () -> startSellingPriceAnimation(fadeIn)).run();
        }

        if (originalPriceText != null) {
            originalPriceText.setText(product.formattedOriginalPrice);
            try {
                // The original price is shown only when both prices parse and the original is
                // higher, e.g. "20" over "15". Equal prices, a missing price or text that is not a
                // number leave the view as it was, which after updatePurchaseBottomBar is hidden.
                if (product.originalPrice != null && product.sellingPrice != null && Float.valueOf(product.originalPrice) > Float.valueOf(product.sellingPrice)) {
                    originalPriceText.setVisibility(View.VISIBLE);

                    ((Runnable) () -> startOriginalPriceAnimation(fadeIn)).run();
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    private void startSellingPriceAnimation(AlphaAnimation fadeInAnimation) {
        sellingPriceText.startAnimation(fadeInAnimation);
    }

    private void startOriginalPriceAnimation(AlphaAnimation fadeInAnimation) {
        originalPriceText.startAnimation(fadeInAnimation);
    }

    /**
     * Clears any product: prices are emptied and hidden, sold-out is hidden and the button is
     * always shown. true enables the button with a dialog asking for a product pick; false
     * disables it and removes its listener.
     */
    void applyLocalSku(boolean visible) {
        if (sellingPriceText != null) {
            sellingPriceText.setText("");
            sellingPriceText.setVisibility(View.GONE);
        }

        if (originalPriceText != null) {
            originalPriceText.setText("");
            originalPriceText.setVisibility(View.GONE);
        }

        if (addToCartButton != null) {
            if (visible) {
                addToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog is built only while PromisedTaskUtils.b(getActivity()) holds.
                        if(PromisedTaskUtils.b(getActivity())){
                            new AlertDialog.AlertDialogBuilder(getActivity())
                                    .d()
                                    .g(R.string.ycs_please_select_a_product)
                                    .c(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).h();
                        }
                    }
                });
                addToCartButton.setEnabled(true);
            } else {
                addToCartButton.setOnClickListener(null);
                addToCartButton.setEnabled(false);
            }
            addToCartButton.setVisibility(View.VISIBLE);
        }

        if (soldOutView != null) {
            soldOutView.setVisibility(View.GONE);
        }
    }

    private void addToCart(String productId, Long cartId) {
        // On a non-null answer the cart widget gets the new cart id and total quantity, and a
        // toast layout is shown. Failures are only logged.
        CallbackBinder.a(NetworkStore.INSTANCE.a(productId, cartId), new FutureCallback<AddProductResponse>() {
            @Override
            public void onSuccess(AddProductResponse result) {
                if (result != null && PermissionChecker.a(getActivity()).pass()) {
                    ShoppingCartWidget costCtrl = ((CameraCtrl) cameraController).getShoppingCartWidget();
                    costCtrl.a(result.cartId,  result.totalQuantity);
                    ToastUtils.a(getActivity(), R.layout.add_to_cart);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "", t);
            }
        });
    }

    @Override
    protected void attachFlingListener() {
        // Sets the consultation button's click to VideoConsultationClickListener. No fling
        // handling is set up in this method.
        videoConsultationUnit.a(new VideoConsultationClickListener());
    }


    /**
     * Add-to-cart for the consultation button. The sku id comes from the pattern pick in pattern
     * modes and from the palette pick otherwise, and the product comes from the consultation's
     * cache.
     */
    private class VideoConsultationClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            ShoppingCartWidget costCtrl = ((CameraCtrl) cameraController).getShoppingCartWidget();
            String skuGuid;
            if (SkuTemplateUtils.usesPattern(getBeautyMode())) {
                PaletteAdapterHost.PatternItemBase pattern = patternAdapter.getSelectedItem();
                skuGuid = pattern.getPattern().getId();
            } else {
                BaseColorAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
                skuGuid = colorItem.getSku().getId();
            }
            final QueryProductBySkuResponse product = VideoConsultationUtility.getInstance().getCachedProduct(skuGuid);
            // Without a cart widget it logs and stops. A missing product or product id is only
            // logged, a sold-out product shows a toast, and any other product sends a tryout event
            // and then passes its id to costCtrl.c and costCtrl.a in that order.
            if (costCtrl == null) {
                Log.e(TAG, "OnVideoConsultationPanelButtonClick shoppingCartWidget is null");
                return;
            }
            if (product == null || TextUtils.isEmpty(product.productId))
            {
                Log.e(TAG, "OnVideoConsultationPanelButtonClick QueryProductBySkuResponse=" + product);
            }else if (product.isSoldOut) {
                ToastUtils.a(getActivity(), R.layout.sold_out);
            } else {
                a(YMK1To1TryoutEvent.Operation.ADD_CART);
                if (product.productId != null) {
                    costCtrl.c(product.productId);
                    costCtrl.a(product.productId);
                }
            }
        }
    }


    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        // The add-to-cart type is returned only in a consultation, and NONE otherwise.
        return isVideoConsultation ? VideoConsultationPanelButtonUnit.Type.ADD_TO_CART: VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /**
     * Hook called by initPatternRecyclerView before the pattern pick is cleared; it is empty here.
     */
    void preparePatternRecyclerView() {
    }

    /**
     * A subclass returning true makes refreshPatternSelection always reload the pattern list.
     */
    boolean shouldSkipPatternSetup() {
        return false;
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return skuPanelCallback;
    }

    SkuPanel.SkuPanelChangeListener skuPanelCallback = new SkuPanelListener();

    /**
     * Logs msg with a NotAnError that carries the beauty mode. It is called from
     * prepareRecyclerViewsAfterInit and onDestroyView.
     */
    void identityString(String msg) {
        Log.b(TAG, msg, new NotAnError("logFabricFor121223, beautyMode: " + getBeautyMode()));
    }
}
