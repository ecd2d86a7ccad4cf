package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pf.common.base.StringNormalizer;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.util.List;
import java.util.Random;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DisposableRegistry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ProductItemInfoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageService;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CategoryPickerView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.AccessibilityGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;

public abstract class LiveMakeupPanel extends Fragment implements DisposableRegistry, AccessibilityGestureListener {
    private static final String TAG = "LiveBaseFragment";

    public class ButtonHelper {
        VideoConsultationPanelButtonUnit unit = VideoConsultationPanelButtonUnit.NO_OP;

        public void setupButton(@Nullable View.OnClickListener onClickListener) {
            // A unit is created only once while the field still holds NO_OP; later calls reuse it
            // and only refresh its button.
            if (unit == VideoConsultationPanelButtonUnit.NO_OP) {
                unit = VideoConsultationPanelButtonUnit.create(getButtonType(), hasMeetingInfo, LiveMakeupPanel.this, messageService);
            }
            unit.setupButton(getButtonType(), onClickListener);
        }

        public boolean isTeachingMode() {
            return unit.isTeachingMode();
        }

        public boolean isTeachingModeWithMeeting() {
            // Requires a real message service as well as the unit's own answer.
            return messageService != null && unit.isTeachingModeInMeeting();
        }

        public boolean isTeachingModeWithoutMeeting() {
            return unit.isTeachingModeWithoutMeeting();
        }

        void showTeachModeIndicatorIfNeeded() {
            unit.showTeachModeIndicatorIfNeeded();
        }

        public void show() {
            unit.show();
        }

        public void hide() {
            unit.hide();
        }

        public void refreshLookDetails(String lookGuid) {
            unit.updateButtonForLook(lookGuid);
        }

        public void refreshAddToCart(String skuGuid) {
            unit.updateButtonForSku(skuGuid);
        }

        public void refreshTeachingMode(String itemGuid) {
            unit.updateButtonForItem(itemGuid);
        }

        public boolean hasMeeting() {
            return unit.hasMeeting();
        }

        /**
         * True in teaching mode only when there is no meeting.
         */
        public boolean isTeachingModeOnly() {
            if (isTeachingMode()) {
                return !hasMeeting();
            }
            return false;
        }

        public MeetingInfo getMeetingInfo() {
            return unit.getMeetingInfo();
        }

        /**
         * Tells the consultation button which item of the panel is picked now.
         */
        public void updateButtonForItem(String itemGuid) {
            unit.updateButtonForItem(itemGuid);
        }
    }

    /**
     * The consultation state of a panel that tryout events report.
     */
    public interface Callback {
        boolean isTeachingMode();

        boolean isRemoteMode();
    }

    public final ButtonHelper buttonHelper = new ButtonHelper();

    /**
     * The state of the panel's feature that the SKU bar checks before it takes a click: ready
     * once the panel has faded in after its initial task, finished once the panel is destroyed.
     */
    public static final class FeatureController {
        private volatile boolean ready;
        private volatile boolean finished;

        public boolean isReady() {
            return ready;
        }

        public boolean isFinished() {
            return finished;
        }

        void setReady() {
            ready = !finished;
        }

        void finish() {
            ready = false;
            finished = true;
        }
    }

    public final FeatureController featureController = new FeatureController();

    public interface LiveMakeupListener {
        void onIndexChanged(int index);
    }

    protected boolean fromConsultation;
    protected boolean fromExclusive;
    protected boolean hasMeetingInfo;
    protected boolean isHairCategory;
    public CameraController cameraController;
    /**
     * The camera's view side (title, grid, front facing) when the controller provides one; set
     * with the controller in setCameraController, else null.
     */
    protected perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView cameraView;
    protected CategoryPickerView categoryPickerView;
    protected ProductItemInfoUnit productItemInfoUnit;
    /**
     * Starts from the consultation unit's camera mode when the panel is constructed.
     */
    private int selectedIndex = ConsultationModeUnit.getInstance().getCameraMode();
    private Bundle pendingBundle;

    protected ApplyEffectCtrl applyEffectCtrl;
    /** The camera controller that applies the panel's effects (set with the controller). */
    protected CameraController effectManager;
    /** Builds the panel's effect requests for the controller's apply-effect control. */
    protected ApplyEffectCtrl.EffectRequestBuilder applyEffectBuilder;
    /**
     * Static, so one overlay session is shared by all panels; opening a new one closes the
     * previous.
     */
    final protected static Session.SessionHolder sessionHolder = new Session.SessionHolder();

    protected BaseFragmentActivity.Support support;

    private @Nullable
    CompositeDisposable disposables;
    protected MessageService messageService = MessageService.NOP;

    /**
     * Stands in until a subclass assigns its own task; the panel fades in once this completes.
     */
    protected Completable initialTask = Completable.complete();

    @Override
    public void addDisposable(@NonNull Disposable disposable) {
        // A local copy is read because onDestroy sets the field to null.
        CompositeDisposable ds = disposables;
        // Calls made before onCreate or after onDestroy are logged and dropped; the disposable is
        // neither tracked nor disposed here.
        if (ds == null) {
            Log.error(TAG, "call addDisposable before fragment create!", new Throwable());
            return;
        }
        ds.add(disposable);
    }

    @Override
    public void removeDisposable(@NonNull Disposable disposable) {
        CompositeDisposable ds = disposables;
        if (ds == null) {
            Log.error(TAG, "call removeDisposable before fragment create!", new Throwable());
            return;
        }
        ds.remove(disposable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
    }

    @Override
    public void onDestroy() {
        // The button unit is released and reset to NO_OP so a later setupButton builds a fresh
        // unit instead of reusing this one.
        featureController.finish();
        buttonHelper.unit.release();
        buttonHelper.unit = VideoConsultationPanelButtonUnit.NO_OP;
        // Disposes everything registered through addDisposable; the field then goes to null so
        // later registrations are rejected.
        this.disposables.dispose();
        this.disposables = null;
        super.onDestroy();
    }

    /**
     * Returns the bundle at most once; the field is cleared so a second call gets null.
     */
    public Bundle takePendingBundle() {
        final Bundle saved = pendingBundle;
        pendingBundle = null;
        return saved;
    }

    public void setPendingBundle(final Bundle pendingBundle) {
        this.pendingBundle = pendingBundle;
    }

    /**
     * The extras the panel starts with (e.g. that it was opened by a new intent); the same as
     * {@link #setPendingBundle(Bundle)}.
     */
    public void setExtras(final Bundle extras) {
        setPendingBundle(extras);
    }

    /**
     * Loads the panel again, e.g. after a new intent; panels that list items override this.
     */
    public void reload() {
        updateFeatureFlags();
    }

    /**
     * Whether the panel used the back press (to close a page of its own); it does not by default.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The view that slides in and out when the panel shows or hides.
     */
    public View getAnimationTarget() {
        return getPanelView();
    }

    /**
     * The consultation's camera mode changed; the panel's selected mode follows it.
     */
    public void onConsultationModeChanged(final int consultationMode) {
        setSelectedIndex(consultationMode);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity is assumed non-null from here on; its intent is read without a check.
        Activity activity = StringNormalizer.normalize(getActivity());
        // Activities that are not BaseFragmentActivity get their own Support built around them.
        if (activity instanceof BaseFragmentActivity) {
            this.support = ((BaseFragmentActivity) activity).getSupport();
        } else {
            this.support = new BaseFragmentActivity.Support(activity);
        }

        // These flags are read from the launching intent once; onNewIntent does not refresh them
        // here.
        fromConsultation = CameraCtrl.isFromConsultation(activity.getIntent());
        fromExclusive = CameraCtrl.isFromExclusive(activity.getIntent());
        hasMeetingInfo = activity.getIntent().hasExtra("MEETING_INFO");
        isHairCategory = CameraCtrl.isHairCamIntent(activity.getIntent());
        Log.debug(TAG, "isHairCategory assign to " + isHairCategory);
        // findProductInfoView changes view visibility, so this also picks the shop or generic
        // product info section.
        this.productItemInfoUnit = new ProductItemInfoUnit(getBeautyMode(), findProductInfoView());
        View panelView = getPanelView();
        if (null != panelView) {
            panelView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                // The token is created when the listener is built and is checked both by the
                // hang-up wrapper and when the animation ends.
                final PromisedTaskUtils.TokenTask tokenTask = PermissionChecker.createToken(LiveMakeupPanel.this);

                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself first so the fade-in runs only on the first
                    // layout, not on every later layout change.
                    view.removeOnLayoutChangeListener(this);
                    // The panel stays hidden until initialTask completes; it is made visible only
                    // when the animation starts.
                    view.setVisibility(View.INVISIBLE);
                    // fade the panel in once the initial task completes on the main thread
                    addDisposable(initialTask.observeOn(AndroidSchedulers.mainThread())
                            .compose(RxHangUpCompletable.create(tokenTask))
                            .subscribe(new Action() {
                                @Override
                                public void run() throws Exception {
                                    Animator animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.panel_slide_fade_in_top);
                                    animator.setTarget(view);
                                    animator.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // The indicator is shown only if the token still
                                            // passes once the animation ends.
                                            if (tokenTask.pass()) {
                                                showTeachModeIndicatorIfNeeded();
                                            }
                                        }
                                    });
                                    animator.start();
                                    view.setVisibility(View.VISIBLE);
                                    featureController.setReady();
                                }
                            }, throwable -> {
                                Log.error(TAG, "initial task failed", throwable);
                                view.setVisibility(View.VISIBLE);
                                featureController.setReady();
                            }));
                }
            });
        }
        // Without a view to fade in, the feature is ready at once.
        if (null == panelView) {
            featureController.setReady();
        }
        // Feature flags come after the button is set up; they need cameraController already set.
        setupConsultationButton();
        updateFeatureFlags();
    }

    /**
     * get the product info view
     * @return the view to add product info
     * NOTE: should return the original view if get any null.
     */
    protected View findProductInfoView() {
        // With no root view, a dead activity, or either section missing, the root view (or null)
        // is returned and no visibility is touched.
        View rv = getView();
        if (null == rv) {
            return rv;
        }

        if (!PromisedTaskUtils.isActivityAlive(getActivity())) {
            return rv;
        }

        View generic = rv.findViewById(R.id.generic_product_info);
        View shop = rv.findViewById(R.id.shop_product_info);

        if (null == generic || null == shop) {
            return rv;
        }

        // Exactly one of the two sections is left visible, chosen by whether the intent came from
        // the shop.
        if (CameraCtrl.isShopIntent(getActivity().getIntent())) {
            shop.setVisibility(View.VISIBLE);
            generic.setVisibility(View.GONE);
            rv = shop;
        } else {
            shop.setVisibility(View.GONE);
            generic.setVisibility(View.VISIBLE);
            rv = generic;
        }

        return rv;
    }

    protected void setupConsultationButton() {
        this.buttonHelper.setupButton(null);
    }

    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        return VideoConsultationPanelButtonUnit.Type.NONE;
    }

    protected void showTeachModeIndicatorIfNeeded() {
        this.buttonHelper.showTeachModeIndicatorIfNeeded();
    }

    // this should be called after set the cameraController.
    protected void updateFeatureFlags() {
        // Only a CameraCtrl has sharing and editing controls, so other controllers are left alone.
        if (!(cameraController instanceof CameraCtrl)) {
            return;
        }

        // Sharing needs quick launch enabled, exclusive mode off, and either sharing or edit
        // support.
        boolean showSharingFeature = !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isDisabled() &&
                !ExclusiveModeUnit.isActive() &&
                (((CameraCtrl)cameraController).isSharingSupported() || DataEditCenter.isEditSupported(getBeautyMode()));

        DataEditCenter makeupData = LiveMakeupData.buildMakeupData();
        // Editing also needs edit data present and the camera manager ready.
        boolean showEditingFeature = !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isDisabled() &&
                !ExclusiveModeUnit.isActive() &&
                makeupData.hasEditData() &&
                MakeupCameraManager.getInstance().isReady();

        ((CameraCtrl)cameraController).setSharingFeatureVisible(showSharingFeature);
        ((CameraCtrl)cameraController).setEditingFeatureVisible(showEditingFeature);
    }

    /**
     * The controller must be non-null; it also serves as the category picker and, when it
     * implements MessageService, as the message service.
     */
    public final void setCameraController(CameraController controller) {
        this.cameraController = controller;
        this.categoryPickerView = controller;
        this.cameraView = controller instanceof perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView
                ? (perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView) controller : null;
        this.applyEffectCtrl = controller.getMakeupCamera().getApplyEffectCtrl();
        this.effectManager = controller;
        this.applyEffectBuilder = this.applyEffectCtrl.newBuilder();
        // A controller that is not a MessageService falls back to NOP, which makes
        // isTeachingModeWithMeeting false.
        this.messageService = controller instanceof MessageService ? (MessageService) controller : MessageService.NOP;
    }

    /**
     * Attaches the panel to the camera controller that hosts it; the same as setCameraController.
     */
    public final void attach(CameraController controller) {
        setCameraController(controller);
    }

    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        return SkuPanel.SkuPanelChangeListener.NO_OP;
    }

    public abstract BeautyMode getBeautyMode();

    public abstract View getPanelView();

    public abstract String getScreenName();

    /** The view that holds the panel's transition (preview) content; null for panels without one. */
    public View getTransitionContainer() {
        return null;
    }

    /** The tag of the panel's SKU for the events; null for panels that report none. */
    public String getSkuTag() {
        return null;
    }

    /** The deep link type of the panel's feature, checked before the zoom hint shows; the beauty mode's by default. */
    protected String getDeepLinkType3() {
        return getBeautyMode().getDeepLinkType();
    }

    /** The SKU controller changed its selection (index or state); panels with a color menu show or hide it here. */
    public void onSkuSelectionChange(SkuController skuController, int selectedIndex) {
    }

    /**
     * The GUID of the item (SKU, look, effect) selected in the panel, or null when none is;
     * panels with selectable items override this.
     */
    public String getSelectedGuid() {
        return null;
    }

    public CameraController getCameraController() {
        return this.cameraController;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Bundle saved = takePendingBundle();
        // The new-intent flag is removed once acted on, so the same bundle cannot trigger
        // onGestureEnd twice.
        if (saved != null && saved.getBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", false)) {
            saved.remove("BUNDLE_KEY_CALL_ON_NEW_INTENT");
            onGestureEnd();
        }
        // hide icon if meeting ended
        if (this.buttonHelper.isTeachingMode() && PromisedTaskUtils.isActivityAlive(getActivity())) {
            MeetingInfo meetingInfo = getActivity().getIntent().getParcelableExtra("MEETING_INFO");
            if (meetingInfo != null && !meetingInfo.isActive) {
                hideCloseButton();
            }
        }
    }

    private void hideCloseButton() {
        if (PromisedTaskUtils.isActivityAlive(getActivity())) {
            View v = getActivity().findViewById(R.id.livePanelCloseBtnContainer);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If last time is already set color, then will use last cached color
     */
    public static YMKPrimitiveData.Color resolveSkuColor(
            final SkuController skuController,
            final BeautyMode beautyMode,
            final BaseColorAdapter<?, ?> colorAdapter) {
        // A selected item with no colors yields null, so callers must handle a null color.
        if(CollectionUtils.isEmpty(((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getColors())) {
            return null;
        }
        YMKPrimitiveData.Color rv = ((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getColors().get(0);
        YMKPrimitiveData.Color color = MakeupCameraManager.getInstance().getCachedColor(beautyMode);
        // The cached color is used only when it equals the selected item's first color, so a stale
        // cache from another item never leaks in.
        if(color != null && color.equals(rv)) {
            rv = color;
        }
        YMKPrimitiveData.Color exclusiveColor = new YMKPrimitiveData.Color(rv);
        // A color value of -1 is replaced by the value the SKU controller reports for this beauty
        // id; the copy is changed, so the color from the adapter or cache keeps -1.
        if(rv.getColorValue() == -1) {
            exclusiveColor.setColorValue(skuController.query(new SkuController.Query.Builder()
                    .setBeautyId(MakeupCameraManager.getBeautyId(beautyMode))
                    .build()).getValue());
        }
        return exclusiveColor;
    }

    /**
     * Returns the selected item's colors, or the matching cached list, with every -1 value
     * replaced by the SKU color for this beauty mode.
     */
    public static List<YMKPrimitiveData.Color> resolveSkuColors(
            final SkuController skuController,
            final BeautyMode beautyMode,
            final BaseColorAdapter<?, ?> colorAdapter) {
        List<YMKPrimitiveData.Color> rv = ((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getColors();
        List<YMKPrimitiveData.Color> cachedColors = MakeupCameraManager.getInstance().getCachedColors(beautyMode);
        // The cached list wins only when it is non-empty, equal to the selected colors and from
        // the same palette id.
        if(!CollectionUtils.isEmpty(cachedColors)
                && cachedColors.equals(rv)
                && ((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getPalette().getId().equals(
                MakeupCameraManager.getInstance().getCachedPaletteId(beautyMode))) {
            rv = cachedColors;
        }
        int skuColorInt = skuController.query(new SkuController.Query.Builder()
                .setBeautyId(MakeupCameraManager.getBeautyId(beautyMode))
                .build()).getValue();
        // Colors with value -1 are filled in place, so the adapter's item list or the cached list
        // is changed for later callers too.
        for(YMKPrimitiveData.Color color : rv) {
            if (color.getColorValue() == -1) {
                color.setColorValue(skuColorInt);
            }
        }
        return rv;
    }

    /**
     * Same filling as resolveSkuColors but without the cache check; the selected item's list is
     * changed in place.
     */
    public static List<YMKPrimitiveData.Color> resolveSkuColorsFallback(
            final SkuController skuController,
            final BeautyMode beautyMode,
            final BaseColorAdapter<?, ?> colorAdapter) {

        List<YMKPrimitiveData.Color> rv = ((BaseColorAdapter.ColorItem) colorAdapter.getSelectedItem()).getColors();
        int skuColorInt = skuController.query(new SkuController.Query.Builder()
                .setBeautyId(MakeupCameraManager.getBeautyId(beautyMode))
                .build()).getValue();
        for(YMKPrimitiveData.Color color : rv) {
            if (color.getColorValue() == -1) {
                color.setColorValue(skuColorInt);
            }
        }

        return rv;
    }

    public static void logTryoutUserSelected() {
        YMKTryoutEvent.setFlags(true, false);
    }

    public static void logTryoutKissMode() {
        YMKTryoutEvent.setFlags(true, true);
    }

    // The consultation panels call the step of logTryoutUserSelected by these names: the user
    // picked an item, so the next tryout event counts as the user's own choice.

    public static void onItemSelected() {
        logTryoutUserSelected();
    }

    public static void onUserInteraction() {
        logTryoutUserSelected();
    }

    public void onLayoutReady() {

    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(int index) {
        // The callback runs only on a real change; setting the same index again does nothing.
        if (index != getSelectedIndex()) {
            selectedIndex = index;
            onSelectedIndexChanged(index);
        }
    }

    protected void onSelectedIndexChanged(final int index) {
    }

    /**
     * Opens a new empty session on each call; the caller owns and must close it.
     */
    @MainThread
    public Session getSession() {
        return this.support.openEmptySession();
    }

    public void setupOverlay() {
        Log.debugWithTrace(TAG, "", new NotAnError());
        // Any earlier overlay is closed before a new one is opened, so only one stays open.
        if (sessionHolder.hasSession()) {
            sessionHolder.close();
        }
        final OverlayController session = (OverlayController) support.openEmptySession();
        sessionHolder.setSession(session);

        session.attachView(ViewGroupHelper.findView(getActivity(), R.id.cameraBackButton));
        session.setVisible(true);
        // The callback closes the session before passing back to the activity; it returns false in
        // every case.
        session.setWindowCallback((ui.dialogs.BackPressListener) () -> {
            session.close();
            Activity activity = getActivity();
            // Back is forwarded only to an activity that is still alive.
            if (PromisedTaskUtils.isActivityAlive(activity)) {
                activity.onBackPressed();
            }
            return false;
        });
    }

    public int pickRandomIndex(final int sizeOfList, final int lastItemIndex) {
        // With zero or one item there is nothing to choose between, so 0 is returned without
        // drawing.
        if (sizeOfList <= 1) {
            return 0;
        }
        // index 0 is never picked, thus "sizeOfList - 1"
        int randomIndex = new Random().nextInt(sizeOfList - 1) + 1;
        return randomIndex == lastItemIndex && sizeOfList > 2 ? pickRandomIndex(sizeOfList, lastItemIndex) : randomIndex;
    }

    protected String getDeepLink() {
        return getBeautyMode().getDeepLinkType();
    }

    protected boolean isStartConsultationLink() {
        List<String> list = ConsultationModeUnit.getInstance().startConsultationTasks();
        // An empty or null task list means no deep link starts consultation.
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }

        return list.contains(getDeepLink());
    }

    protected boolean isConsultationLink() {
        List<String> ls = ConsultationModeUnit.getInstance().isConsultationEnabled();
        if (CollectionUtils.isEmpty(ls)) {
            return false;
        }

        return ls.contains(getDeepLink());
    }

    protected void updateConsultationTorch(boolean isOn) {
        if (cameraController instanceof LiveCameraListener) {
            ((LiveCameraListener) cameraController).setTorch(isConsultationLink() && isOn);
        }

    }

    public void onShow() {
    }

    /** Shows the busy indicator of the panel's activity until the returned session is closed. */
    public Session openSession() {
        return support.openEmptySession();
    }

    /** The arguments the camera opens the panel with; kept like {@link #setExtras(Bundle)}. */
    public void applyArguments(final Bundle args) {
        setPendingBundle(args);
    }

    /** Shows the panel's state again, e.g. after a new intent; by default loads it again. */
    public void refresh() {
        reload();
    }

    /**
     * Whether the panel handles the back press itself; panels without pages of their own leave it
     * to the camera.
     */
    public boolean canGoBack() {
        return false;
    }

    /** The panel finished loading its items; layout-dependent work may run now. */
    public void setPanelReady(boolean ready) {
        if (ready) {
            onLayoutReady();
        }
    }

    /** Whether the panel offers the feature room (the panel's article page); none by default. */
    public boolean showFeatureRoom() {
        return false;
    }

    /** A view the panel adds under its items; none by default. */
    public View getExtraView() {
        return null;
    }

    /** The text shown with the extra view; none by default. */
    public String getExtraText() {
        return null;
    }

    /** Puts the panel back to its starting state; panels with a selection override this. */
    public void reset() {
    }

    /** Whether the camera may close the panel now. */
    public boolean canClose() {
        return true;
    }

    /** The name the panel is logged under; by default its screen name. */
    public String getPanelName() {
        return getScreenName();
    }

    /** The list view of the panel's items; the panel view where the panel has no list of its own. */
    public View getRecyclerView() {
        return getPanelView();
    }
}
