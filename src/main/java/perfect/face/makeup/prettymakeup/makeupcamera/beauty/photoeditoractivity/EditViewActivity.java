package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrottleHelper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.FaceChangeController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.FineTunePageController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.BeautifierEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TouchDispatcher;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.PanZoomViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditor;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.BusyIndicatorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ConfigValues;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FaceSwitcherUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MediaUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.ViewerWidget;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.compare.CompareFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.DetailDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.FaceSwitcherDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.FineTuneToolBar;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.FineTuneToolbarState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.MakeupLooksBottomToolbar;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.MakeupMenuBottomToolbar;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.WatermarkToolbar;

/**
 * The photo editor: shows the photo being edited in a pan-zoom viewer and hosts the editing
 * toolbars and panels ({@link EditToolbarFragment}) below it.
 */
public class EditViewActivity extends BaseFragmentActivity implements ClickThrottle.Host, ClickThrottle.Provider, BusyIndicatorHost, ThrottleHelper.Provider {

    private static final String TAG = "EditViewActivity";

    /** Set when a panel sent the user to another app (store, browser), read when coming back. */
    public static boolean launchedOtherApp;
    /** Set when a SKU action (buy, more info) was used in this editing session. */
    public static boolean skuActionTriggered;
    /** Set when the help button of a panel was clicked. */
    public static boolean helpClicked;
    /** Set when a help page was opened from a panel. */
    public static boolean helpOpened;
    /** Set when a help page was opened from a fine-tune dialog. */
    public static boolean helpPageOpened;

    /**
     * One throttle serves as both host and provider, so the editor and its toolbars share one
     * click throttle.
     */
    protected final ClickThrottle callbacks = getCallbackSet();
    /** Thins out the progress events of the panels' seek bars. */
    private final ThrottleHelper throttleHelper = new ThrottleHelper();

    /** The widgets over the viewer; made by {@link #initImageViewer()}. */
    protected ViewerWidget.WidgetPool widgetPool;
    /** The viewer of the photo; null until {@link #initViews()} ran (or when the layout has none). */
    @Nullable
    protected PanZoomViewer panZoomViewer;

    protected final Drawers drawers = new Drawers();

    private final BusySessions busySessions = new BusySessions();
    /**
     * Copy-on-write, so an observer may remove itself while notifyScanFaceComplete is walking the
     * list.
     */
    private final List<ScanFaceCompleteObserver> scanFaceCompleteObservers = new CopyOnWriteArrayList<>();
    /**
     * Publish subjects: a subscriber gets only the events sent after it subscribed.
     */
    private final PublishSubject<FaceChangeController.Source> faceChangeEvents = PublishSubject.create();
    private final PublishSubject<FineTunePageController.Source> fineTunePageEvents = PublishSubject.create();
    /**
     * Once completed, a later subscriber to awaitReady() gets the completion at once.
     */
    private final CompletableSubject ready = CompletableSubject.create();
    private final TouchController touchController = new TouchController();

    private View bottomBar;
    private View detailButton;
    private View colorPickerButton;
    private View quickLaunchButton;
    private View barrier;

    /** The photo as it was opened: compare shows it, and the save shows it beside the edited one. */
    @Nullable
    private Bitmap originalPhoto;
    private boolean compactMode;
    private boolean fineTuning;
    private boolean colorPickerMode;
    private boolean processing;
    private boolean editingToolsEnabled = true;
    private boolean comparing;
    private boolean inEditMode;
    private boolean interactionEnabled = true;
    private int bottomBarVisibility = View.VISIBLE;
    @Nullable
    private ConfigValues configValues;
    @Nullable
    private String selectedLookId;

    /** Shows the photo before editing while pressed, the edited one when released. */
    public final View.OnTouchListener compareTouchListener = (v, event) -> {
        // Every event is consumed, so this view keeps the gesture up to its end; CANCEL also ends
        // comparing, so the original never stays shown.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateCompareState(true, false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                updateCompareState(false, false);
                return true;
            default:
                return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the views must exist before the listeners, and loadImage needs the viewer
        // found by initViews.
        setLayout();
        initImageViewer();
        initViews();
        initListeners();
        loadImage();
        // Only on a first create; after re-creation the fragment manager brings the menu back, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            // commitNow, so the menu is attached before ready completes.
            getSupportFragmentManager().beginTransaction().add(R.id.editViewBottomToolbar, new MakeupMenuBottomToolbar()).commitNow();
        }
        // Completes last, after the views, the photo load and the menu.
        ready.onComplete();
    }

    @Override
    protected void onDestroy() {
        // Observers and busy sessions are dropped here, so nothing reaches them after the activity
        // is destroyed.
        releaseResources();
        scanFaceCompleteObservers.clear();
        busySessions.close();
        super.onDestroy();
    }

    /**
     * Subclasses override setLayout, initImageViewer, initViews, loadImage and getImageSource;
     * onCreate calls them in that order.
     */
    protected void setLayout() {
        setContentView(R.layout.activity_edit_view);
    }

    protected void initImageViewer() {
        ImageViewer.InitParam initParam = new ImageViewer.InitParam();
        widgetPool = new ViewerWidget.WidgetPool(this, initParam);
    }

    protected void initViews() {
        // Any of these views may be missing from a layout; every later use checks for null.
        panZoomViewer = findViewById(R.id.panZoomViewer);
        bottomBar = findViewById(R.id.editViewBottomBar);
        detailButton = findViewById(R.id.EditViewDetailBtn);
        colorPickerButton = findViewById(R.id.editViewColorPickerButton);
        quickLaunchButton = findViewById(R.id.editViewQuickLaunchButton);
        barrier = findViewById(R.id.editViewBarrier);
    }

    protected void initListeners() {
        View back = findViewById(R.id.editViewBackButton);
        if (back != null) {
            back.setOnClickListener(callbacks.wrap((View.OnClickListener) v -> performBackPressed()));
        }
        if (panZoomViewer != null) {
            // Whether the viewer or a tool gets the touch is decided by the touch controller.
            panZoomViewer.setOnTouchListener((v, event) -> touchController.dispatch(v, event));
        }
        View save = findViewById(R.id.editViewSaveButton);
        if (save != null) {
            // Save first shows the watermark toolbar; the save itself is that toolbar's.
            save.setOnClickListener(callbacks.wrap((View.OnClickListener) v -> showWatermarkToolbar()));
        }
        View switchFace = findViewById(R.id.editViewSwitchFaceButton);
        if (switchFace != null) {
            switchFace.setOnClickListener(callbacks.wrap((View.OnClickListener) v -> switchFace()));
        }
        View fineTune = findViewById(R.id.editViewFineTuneButton);
        if (fineTune != null) {
            fineTune.setOnClickListener(callbacks.wrap((View.OnClickListener) v -> fineTune()));
        }
        if (detailButton != null) { // the makeup of the photo's edit state, item by item
            detailButton.setOnClickListener(callbacks.wrap((View.OnClickListener) v ->
                    new DetailDialog.Builder(this, StatusManager.getCurrent().getDataEdit()).setFromEditor(true).build().show()));
        }
    }

    /**
     * Shows the photo to tap the face to edit: the detected face there becomes the face of the photo's
     * state and of the features, and the panels are told.
     */
    protected void switchFace() {
        FaceSwitcherUtils.openSwitcher(this, null, new FaceSwitcherDialog.Listener() {
            @Override
            public void onFaceSelected(PointF point) {
                for (FaceData face : StatusManager.getCurrent().getDetectedFaces()) {
                    // Faces with no rectangle are skipped; the first face whose rectangle holds
                    // the tapped point wins, and a tap outside every face changes nothing.
                    if (face.getFaceRect().isPresent() && face.getFaceRect().get().contains((int) point.x, (int) point.y)) {
                        StatusManager.getCurrent().applyFaceData(face);
                        useFace(face);
                        onFaceSwitched();
                        return;
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /** The fine-tune step over the photo: the menu and the panel make way for it until back ends it. */
    protected void fineTune() {
        // Hidden here; restoreBottomBar as the closer shows it again when fine-tune ends.
        setBottomBarVisibility(View.GONE);
        openManualEdit(this::restoreBottomBar);
    }

    /**
     * The last step before saving: the watermark toolbar takes the place of the menu and the open
     * panel until back; its Save saves the photo ({@link EditController#save()}).
     */
    protected void showWatermarkToolbar() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The panel and the menu are hidden, not removed, so popping this back-stack entry shows
        // them again.
        for (int id : new int[] {R.id.editViewPanelContainer, R.id.editViewBottomToolbar}) {
            Fragment shown = getSupportFragmentManager().findFragmentById(id);
            if (shown != null) {
                transaction.hide(shown);
            }
        }
        // On the back stack, so back (performBackPressed) removes the watermark toolbar. The
        // commit may come after the state was saved; the change is then not kept in saved state.
        transaction.add(R.id.editViewBottomToolbar, new WatermarkToolbar()).addToBackStack(null).commitAllowingStateLoss();
    }

    /** Shows the photo the editor was started with (a file) in the viewer. */
    protected void loadImage() {
        Object source = getImageSource();
        // Only a Uri source is loaded, through its file path; any other source loads nothing, and
        // the editor then has no photo, no state and no face scan.
        EditDocument document = source instanceof Uri ? MediaUtils.loadImageBuffer(((Uri) source).getPath()) : null;
        if (document != null && panZoomViewer != null) {
            long imageId = StatusManager.getCurrent().getImageId();
            // A copy is kept as the original, since the document goes to the view engine and takes
            // the edits.
            originalPhoto = document.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            // Released first, so the engine holds only the new document under this id.
            ViewEngine.getInstance().release(imageId); // the photo as opened is the image's source
            ViewEngine.getInstance().putDocument(imageId, document);
            // The photo as it is: the first state of its editing session, with no edits yet.
            StatusManager.getCurrent().saveState(ImageStateInfo.builder().imageId(imageId).width(document.getWidth())
                    .height(document.getHeight()).setDataEditor(new DataEditor(new DataEditCenter())).build(), document);
            panZoomViewer.reloadBuffer(ImageLoader.BufferName.curView, null);
            // Faces are looked for only after the first state exists.
            scanFaces(imageId);
        }
    }

    /**
     * Finds the faces of the photo as the photo chooser's load does (StatusManager.detectFaces), gives the first
     * one's face and skin colour to the features, and tells the scan observers (null: no face found).
     */
    protected void scanFaces(final long imageId) {
        StatusManager.getCurrent().detectFaces(new VenusHelper.FaceDetectCallback() {
            @Override
            public void onComplete(final List<FaceData> faces) {
                // Faces are used and observers told on the main thread.
                runOnUiThread(() -> {
                    if (!faces.isEmpty()) {
                        // Only the first face is used; the others can be chosen with switchFace.
                        useFace(faces.get(0));
                    }
                    notifyScanFaceComplete(faces.isEmpty() ? null : StatusManager.getCurrent().getStatusInfo(imageId), false);
                });
            }

            @Override
            public void onError() {
                // An error reads to the observers the same as no face found.
                runOnUiThread(() -> notifyScanFaceComplete(null, false));
            }
        });
    }

    /** Gives the face and its skin colours to the features. */
    private void useFace(FaceData face) {
        BeautifierEditCenter.getInstance().setFaceInfo(face.getRect(), face.getAlignment(),
                face.getWidth(), face.getHeight(), false, BeautifierTaskInfo.builder().withFace().build());
        Stylist.getInstance().setPrimaryColor(face.getAttributes().getPrimaryColor().getValue());
        Stylist.getInstance().setSecondaryColor(face.getAttributes().getSecondaryColor().getValue());
    }

    /** Turns off pan and zoom of the viewer. */
    protected void disableViewer() {
        if (panZoomViewer != null) {
            panZoomViewer.setEnabled(false);
        }
    }

    /** What to do once a try-look was chosen; the plain editor only closes its drawers. */
    protected Consumer<Object> createTryLookConsumer() {
        // What was chosen is ignored; the second drawer closes before the first.
        return any -> {
            drawers.secondDrawer.close();
            drawers.firstDrawer.close();
        };
    }

    /** Frees what the editor holds when it is destroyed. */
    protected void releaseResources() {
        if (widgetPool != null) {
            widgetPool.release();
        }
    }

    /** The photo to edit: the uri the editor was started with. */
    protected Object getImageSource() {
        return getIntent().getData();
    }

    @Override
    public void performBackPressed() {
        // Back first undoes the last fragment step (e.g. the watermark toolbar) and leaves only
        // when there is none.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        navigateBack();
    }

    /** Leaves the editor by the default back handling. */
    @Override
    public void navigateBack() {
        super.performBackPressed();
    }

    /** Leaves the editor at once, whatever panel is open. */
    public void exitEditor() {
        // Busy indicators are closed before finishing so none outlives the editor.
        busySessions.close();
        finish();
    }

    @Override
    public ClickThrottle getCallbacks() {
        return callbacks;
    }

    @Override
    public ThrottleHelper getThrottleHelper() {
        return throttleHelper;
    }

    @Override
    public ClickThrottle getClickThrottle() {
        return callbacks;
    }

    public Session openSession() {
        return openSession(0L, 0);
    }

    /** A busy indicator that closes by itself after timeoutMs. */
    public Session showBusyIndicator(long timeoutMs, int textResId) {
        // The text id is only logged; no text is shown.
        final Session session = openSession(0L, 0);
        final Runnable timeout = session::close;
        final View decor = getWindow().getDecorView();
        decor.postDelayed(timeout, timeoutMs);
        Log.d(TAG, "busy indicator text=" + textResId);
        // Only closing the returned session cancels the timer; closing it removes the pending
        // timeout, so the close does not run again later.
        return () -> {
            decor.removeCallbacks(timeout);
            session.close();
        };
    }

    public BusySessions getBusySessions() {
        return busySessions;
    }

    /** Puts the panel into the panel area of the editor; the caller commits. */
    public FragmentTransaction replacePanel(Fragment panel) {
        // Not committed here; nothing changes until the caller commits.
        return getSupportFragmentManager().beginTransaction().replace(R.id.editViewPanelContainer, panel);
    }

    public void setPanelVisible(boolean visible) {
        View container = findViewById(R.id.editViewPanelContainer);
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Completes once the editor has made its views. */
    public Completable awaitReady() {
        return ready;
    }

    public void addScanFaceCompleteObserver(ScanFaceCompleteObserver observer) {
        scanFaceCompleteObservers.add(observer);
    }

    public void removeScanFaceCompleteObserver(ScanFaceCompleteObserver observer) {
        scanFaceCompleteObservers.remove(observer);
    }

    /** Tells the observers that face detection of the photo ended; imageInfo is null when no face was found. */
    public void notifyScanFaceComplete(@Nullable ImageStateInfo imageInfo, boolean shiftFace) {
        for (ScanFaceCompleteObserver observer : scanFaceCompleteObservers) {
            observer.onScanFaceComplete(imageInfo, shiftFace);
        }
    }

    public Observable<FaceChangeController.Source> getFaceChangeEvents() {
        return faceChangeEvents;
    }

    public Observable<FineTunePageController.Source> getFineTunePageEvents() {
        return fineTunePageEvents;
    }

    /** Shows the given state of the photo; null goes back to the photo as it is saved. */
    public void applyImageState(@Nullable ImageStateInfo state) {
        // null forgets the edits; a state is saved with no image.
        if (state == null) {
            resetEditing();
        } else {
            StatusManager.getCurrent().saveState(state, null);
        }
        refreshButtons();
    }

    /**
     * Saves the photo's edits as the next step of its history: the edit state the panel saved to the
     * status manager, on the session's image (a global step keeps it), with the photo's size and faces.
     */
    public ListenableFuture<ImageStateInfo> saveImageState(boolean keepSession, ImageStateInfo.ImageStateInfoBuilder builder) {
        StatusManager status = StatusManager.getCurrent();
        ImageStateInfo current = status.getState();
        // Size, orientation, layers, selected index and Venus data are carried over from the
        // current state; with no current state the builder keeps what the caller set.
        if (current != null) {
            builder.setImageWidth(current.imageWidth).setImageHeight(current.imageHeight).setOrientation(current.orientation)
                    .setLayers(current.getLayers()).setAltLayers(current.getAltLayers())
                    .setSelectedIndex(current.selectedIndex).setVenusData(current.getVenusData());
        }
        // The id and the keep-session flag always come from here, whatever the caller put in the
        // builder.
        ImageStateInfo state = builder.setImageId(status.getImageId()).setKeepSession(keepSession)
                .setDataEditor(new DataEditor(new DataEditCenter(status.getDataEdit()))).build();
        EditDocument image = status.getCurrentStatus().getCachedImage();
        ListenableFuture<ImageStateInfo> saved = status.saveStateAsync(state, image);
        if (image != null) {
            // The cached image is released once saving ends, on success or failure, on the thread
            // that ends the future.
            saved.addListener(image::release, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        }
        return saved;
    }

    public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistTask task) {
        // processing stays set until applyTaskInfo or resetEditing clears it; until then canEdit()
        // is false.
        setProcessing(true);
        return Stylist.getInstance().apply(task);
    }

    /** Shows the result of a beautifier task that ran elsewhere. */
    public void applyTaskInfo(BeautifierTaskInfo taskInfo) {
        setProcessing(false);
        StatusManager.getCurrent().dispatchRefresh();
    }

    /** Opens the look of the given mode with the given look selected. */
    public void applyLook(MakeupMode makeupMode, BeautyMode beautyMode, String lookId) {
        // The look id is set before the modes change and the refresh, so refreshed panels read the
        // new look.
        selectLook(lookId);
        StatusManager.getCurrent().setMakeupMode(makeupMode, true);
        StatusManager.getCurrent().setBeautyMode(beautyMode);
        StatusManager.getCurrent().dispatchRefresh();
    }

    public void selectLook(String lookId) {
        selectedLookId = lookId;
    }

    @Nullable
    public String getSelectedLookId() {
        return selectedLookId;
    }

    /** Forgets the edits of the current photo. */
    public void resetEditing() {
        setProcessing(false);
        // Forced, so a compare fragment left behind is removed even when the flag already says not
        // comparing.
        updateCompareState(false, true);
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public boolean canEdit() {
        return !processing && editingToolsEnabled;
    }

    /** Shows a view over the editor that takes the touches with the given listener. */
    public void showBarrier(View anchor, View.OnTouchListener listener) {
        if (barrier != null) {
            barrier.setOnTouchListener(listener);
            barrier.setVisibility(View.VISIBLE);
        }
    }

    public void hideBarrier() {
        if (barrier != null) {
            barrier.setOnTouchListener(null);
            barrier.setVisibility(View.GONE);
        }
    }

    public void post(Runnable r) {
        getWindow().getDecorView().post(r);
    }

    /** Shows (comparing) the photo before editing; force updates even when unchanged. */
    public void updateCompareState(boolean comparing, boolean force) {
        // Nothing to do when unchanged, unless forced.
        if (this.comparing == comparing && !force) {
            return;
        }
        this.comparing = comparing;
        View compareView = findViewById(R.id.compareView);
        if (compareView != null) {
            compareView.setVisibility(comparing ? View.VISIBLE : View.GONE);
            // The photo as it was opened shows over the edited one while comparing.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.compareView);
            // Comparing with no original photo shows the compare view with no fragment in it.
            if (comparing && originalPhoto != null) {
                CompareFragment original = new CompareFragment();
                original.setBitmap(originalPhoto);
                getSupportFragmentManager().beginTransaction().replace(R.id.compareView, original).commitAllowingStateLoss();
            } else if (!comparing && shown != null) {
                getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
            }
        }
    }

    /** The photo as it was opened, before any edit; null when none was loaded. */
    @Nullable
    public Bitmap getOriginalPhoto() {
        return originalPhoto;
    }

    public void setColorPickerMode(boolean colorPickerMode) {
        this.colorPickerMode = colorPickerMode;
    }

    public boolean isColorPickerMode() {
        return colorPickerMode;
    }

    public void setBottomBarVisibility(int visibility) {
        // Remembered even when the layout has no bottom bar.
        bottomBarVisibility = visibility;
        if (bottomBar != null) {
            bottomBar.setVisibility(visibility);
        }
    }

    public void restoreBottomBar() {
        setBottomBarVisibility(View.VISIBLE);
    }

    public void setDetailButtonVisibility(int visibility) {
        if (detailButton != null) {
            detailButton.setVisibility(visibility);
        }
    }

    public void restoreDetailButton() {
        if (detailButton != null) {
            detailButton.setVisibility(View.VISIBLE);
        }
    }

    public void setColorPickerButtonVisible(boolean visible) {
        if (colorPickerButton != null) {
            colorPickerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setQuickLaunchVisible(boolean visible) {
        if (quickLaunchButton != null) {
            quickLaunchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setEditingToolsEnabled(boolean enabled) {
        editingToolsEnabled = enabled;
        refreshButtons();
    }

    public void applyConfigValues(ConfigValues configValues) {
        this.configValues = configValues;
        refreshButtons();
    }

    @Deprecated
    public void applyConfig(ConfigValues config) {
        applyConfigValues(config);
    }

    /** Re-reads the face state of the photo and updates the buttons. */
    public void refreshButtons() {
        StatusManager.getCurrent().dispatchEditView();
    }

    public boolean isCompactMode() {
        return compactMode;
    }

    public void updateCompactButtons(boolean hasFace, boolean hasMotion) {
        // Compact mode: details are on when there is a face or motion.
        setButtonEnabled(R.id.EditViewDetailBtn, hasFace || hasMotion);
    }

    public void updateButtons(boolean canSwitchFace, boolean canFineTune, boolean hasMotion, boolean canAdjust) {
        // Turning the editing tools off disables all three buttons, whatever the face state says.
        setButtonEnabled(R.id.editViewSwitchFaceButton, canSwitchFace && editingToolsEnabled);
        setButtonEnabled(R.id.editViewFineTuneButton, canFineTune && editingToolsEnabled);
        setButtonEnabled(R.id.EditViewDetailBtn, canAdjust && editingToolsEnabled);
    }

    private void setButtonEnabled(int id, boolean enabled) {
        View button = findViewById(id);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /** The viewer of the photo, or null before the views are made. */
    @Nullable
    public ImageViewer getImageViewer() {
        return panZoomViewer;
    }

    /** Whether a panel is editing (its items are being edited), so touches go to the panel. */
    public boolean isInEditMode() {
        return inEditMode;
    }

    public void onPanelEditStart() {
        inEditMode = true;
    }

    /** A panel ended its editing. */
    public void onPanelEditEnd() {
        inEditMode = false;
        refreshButtons();
    }

    /** A feature room (a makeup feature's panel) was entered from the menu. */
    public void onEnterFeatureRoom(BeautyMode beautyMode) {
        StatusManager.getCurrent().setBeautyMode(beautyMode);
        setInteractionEnabled(true);
    }

    /** Turns the touches of the editor's views on or off, e.g. while a look is applied. */
    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
        if (barrier != null) {
            // While disabled, the barrier is shown and takes every touch.
            barrier.setOnTouchListener(enabled ? null : (v, e) -> true);
            barrier.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    public boolean isInteractionEnabled() {
        return interactionEnabled;
    }

    /** Runs r once the main thread has nothing else to do. */
    public void runWhenIdle(final Runnable r) {
        // Returning false runs r once; it is skipped when the activity is finishing by then.
        Looper.myQueue().addIdleHandler(() -> {
            if (!isFinishing()) {
                r.run();
            }
            return false;
        });
    }

    /** Back to the looks menu: the open panel closes and touches are on again. */
    public void resetToLooks() {
        // The looks toolbar takes the feature panel's place: it lists the looks and applies the one chosen.
        getSupportFragmentManager().beginTransaction().replace(R.id.editViewPanelContainer, new MakeupLooksBottomToolbar())
                .commitAllowingStateLoss();
        // Edit mode is left and touches are on again, whatever the closed panel had set.
        inEditMode = false;
        setInteractionEnabled(true);
        restoreBottomBar();
    }

    public boolean isFineTuning() {
        return fineTuning;
    }

    /**
     * Opens the manual (fine-tune) page on a local session of the photo's state; back ends it: its state is
     * saved as the photo's next step (FineTuneToolbarState), and the closer ends it.
     */
    public void openManualEdit(final EditingSessionPanel.Closer closer) {
        // Stays true until back ends fine-tuning in the registered task.
        fineTuning = true;
        final StatusManager status = StatusManager.getCurrent();
        // The local session starts from the photo's current state and document.
        status.saveLocalState(status.getState(), ViewEngine.getInstance().getDocument(status.getImageId()), FineTuneToolBar.FineTuneTabType.NONE);
        support.registerTask(() -> {
            // Expects the bottom toolbar to be an EditToolbarFragment. The fine-tune state is
            // committed as the next step before the local sessions are cleared.
            new FineTuneToolbarState((EditToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar)).commit();
            status.clearLocalSessions();
            fineTuning = false;
            closer.close();
            fineTunePageEvents.onNext(FineTunePageController.Source.CLOSE);
        });
    }

    /** The face to edit was changed by the switch-face button. */
    public void onFaceSwitched() {
        faceChangeEvents.onNext(FaceChangeController.Source.SWITCH_FACE_BUTTON);
    }

    public TouchController getTouchController() {
        return touchController;
    }

    /** The menu of a long-pressed look: add or remove favourite, and the look's action. */
    public void showLookActionMenu(boolean isFavorite, int flags, final LookActionListener listener) {
        View anchor = findViewById(R.id.editViewPanelContainer);
        if (anchor == null) {
            anchor = getWindow().getDecorView();
        }
        PopupMenu menu = new PopupMenu(this, anchor);
        // Item ids: 1 for the favourite, 2 for the action.
        final int favoriteId = 1;
        final int actionId = 2;
        menu.getMenu().add(0, favoriteId, 0, R.string.eye_shadow_category_favorite);
        // The action item is shown only when flags is not zero.
        if (flags != 0) {
            menu.getMenu().add(0, actionId, 1, R.string.action_delete);
        }
        menu.setOnMenuItemClickListener(item -> {
            // Any item but the favourite counts as the action.
            if (item.getItemId() == favoriteId) {
                listener.onFavoriteClicked();
            } else {
                listener.onActionClicked();
            }
            return true;
        });
        // PopupMenu is also dismissed after an item is chosen, so onDismissed follows either
        // click.
        menu.setOnDismissListener(m -> listener.onDismissed());
        menu.show();
    }

    /** The busy sessions of entering a panel from the launch of the editor. */
    public static final class BusySessions {
        public final SessionGroup launchSession = new SessionGroup();
        public final SessionGroup loadSession = new SessionGroup();
        public final SessionGroup panelSession = new SessionGroup();

        /**
         * Closes all three groups; each group can take new sessions afterwards.
         */
        void close() {
            launchSession.close();
            loadSession.close();
            panelSession.close();
        }
    }

    /** Sessions closed together. */
    public static final class SessionGroup implements Session {
        private final List<Session> sessions = new CopyOnWriteArrayList<>();

        public void add(Session session) {
            sessions.add(session);
        }

        @Override
        public void close() {
            for (Session session : sessions) {
                session.close();
            }
            // Emptied after closing, so a second close closes nothing again.
            sessions.clear();
        }
    }

    /** Two drawers of the editor's side menus. */
    public final class Drawers {
        public final Drawer firstDrawer = new Drawer(R.id.editViewFirstDrawer);
        public final Drawer secondDrawer = new Drawer(R.id.editViewSecondDrawer);
    }

    public final class Drawer {
        private final int viewId;

        Drawer(int viewId) {
            this.viewId = viewId;
        }

        public void open() {
            View v = findViewById(viewId);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }

        public void close() {
            View v = findViewById(viewId);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Which touch session takes the touches of the viewer: the viewer itself
     * ({@link PanZoomViewer#DEFAULT_SESSION_ID}) or a tool through the {@link TouchDispatcher}.
     */
    public static final class TouchController {
        /**
         * Starts with the viewer's own session: pan and zoom take the touches.
         */
        private UUID touchSession = PanZoomViewer.DEFAULT_SESSION_ID;

        public void setTouchSession(UUID session) {
            touchSession = session;
        }

        public UUID getTouchSession() {
            return touchSession;
        }

        boolean dispatch(View v, MotionEvent event) {
            // The viewer handles its own touches; any other session sends them to the
            // TouchDispatcher, and the event always counts as consumed.
            if (PanZoomViewer.DEFAULT_SESSION_ID.equals(touchSession)) {
                return v.onTouchEvent(event);
            }
            TouchDispatcher.getInstance().onTouch(event, false);
            return true;
        }
    }

    public interface ScanFaceCompleteObserver {
        void onScanFaceComplete(ImageStateInfo imageInfo, boolean shiftFace);
    }

    public interface LookActionListener {
        void onFavoriteClicked();

        void onActionClicked();

        void onDismissed();
    }

    /** The photo with the current edits on it. */
    public interface Preview {
        void refresh();
    }

    /** State a panel keeps across its resets. */
    public interface PanelState {
    }

    /**
     * One state per beauty mode; putting again replaces it, and a null mode is not allowed as a
     * key.
     */
    private final java.util.Map<BeautyMode, PanelState> panelStates = new java.util.EnumMap<>(BeautyMode.class);

    /** Keeps the panel's state for its beauty mode until the panel is shown again. */
    public void putPanelState(BeautyMode mode, PanelState state) {
        panelStates.put(mode, state);
    }

    /** The state the panel of the beauty mode kept; null when none. */
    public PanelState getPanelState(BeautyMode mode) {
        return panelStates.get(mode);
    }

    /** A toolbar or panel of the editor. */
    public static class EditToolbarFragment extends Fragment {
        /**
         * Used when the fragment is not in an editor, so clicks are still throttled.
         */
        private final ClickThrottle fallbackThrottle = new ClickThrottle();

        @Nullable
        public EditViewActivity getEditViewActivity() {
            Activity activity = getActivity();
            // null when detached or when the host is not an editor.
            return activity instanceof EditViewActivity ? (EditViewActivity) activity : null;
        }

        /** Throttles the clicks of the toolbar's views. */
        public ClickThrottle getClickWrapper() {
            EditViewActivity activity = getEditViewActivity();
            return activity != null ? activity.getCallbacks() : fallbackThrottle;
        }

        /** The toolbar (or panel) came into view in the editor; subclasses refresh their views. */
        public void onPanelShown() {
        }

        /** The photo as the toolbar's edits show on it. */
        public Preview getPreview() {
            return () -> StatusManager.getCurrent().dispatchRefresh();
        }

        public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistTask task) {
            // Needs the fragment to be in an editor; getEditViewActivity() is null otherwise.
            return getEditViewActivity().applyStyle(task);
        }

        /** The editor's actions on the whole photo (saving it). */
        public EditController getEditController() {
            // A new controller on each call; the fragment must be in an editor.
            return new EditController(getEditViewActivity());
        }
    }
}
