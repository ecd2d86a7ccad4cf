package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.BrandCampaignPreference;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

/**
 * The live camera's look panel: a list of looks (the empty look first) that applies the tapped
 * look to the camera. A long press opens the look's action menu (favorite, edit); in
 * consultation mode the list stays locked until the advisor unlocks it.
 */
public class LookEffectPanel extends LiveMakeupPanel implements PanelCallbacks {
    private static final String TAG = "LookEffectPanel";

    /** The consultation lock of the list: taps show a help message while it is locked. */
    public static final class LockState {
        /** The lock exists in consultation mode only. */
        public boolean isEnabled() {
            return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode();
        }

        /** The advisor's consultation session unlocks the list. */
        public boolean isUnlocked() {
            return ConsultationModeUnit.getInstance().isActive();
        }
    }

    /** Shows the camera's hint for a while after the look menu opened. */
    final class HintDisplay {
        void show(Activity activity, long durationMillis, boolean keep) {
            // Taken into a local, so the delayed hide goes to the controller the hint was shown
            // on.
            final CameraController host = cameraHost;
            if (host == null || !PermissionChecker.isActivityAlive(activity)) {
                return;
            }
            host.showHint(true);
            // With keep set, the hint stays until something else hides it.
            if (!keep && getView() != null) {
                getView().postDelayed(() -> host.showHint(false), durationMillis);
            }
        }
    }

    final LockState editMode = new LockState();
    /** The same lock, under the name the consultation panel reads. */
    final LockState consultationState = editMode;
    final HintDisplay hintDisplay = new HintDisplay();
    boolean hintEnabled = true;

    LookEffectAdapter<LookEffectItem.LookItem> lookAdapter;
    /** The camera the panel applies looks to; the panel's controller once the activity exists. */
    CameraController cameraHost;
    /** The camera asked for the event mode and tab, the same controller. */
    protected CameraController mCameraUiInterface;

    private RecyclerView listView;
    private boolean panelVisible = true;
    private boolean redDotVisible;
    private boolean active = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both fields hold the base panel's cameraController.
        cameraHost = cameraController;
        mCameraUiInterface = cameraController;
        // The favorite panel does not build its list here.
        if (!isFavoriteEnabled()) {
            setupPanel();
        }
    }

    /** Builds the list and loads the looks into it. */
    protected void setupPanel() {
        lookAdapter = createAdapter();
        lookAdapter.setTouchListener(getTouchCallback());
        // Panels that listen to item clicks or long clicks (the consultation panel) get them.
        lookAdapter.addListener(this);
        listView = getView() != null ? (RecyclerView) getView().findViewById(R.id.stickerRecyclerView) : null;
        if (listView != null) {
            listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            listView.setAdapter(lookAdapter);
        }
        // Cached, so the fade-in of the panel waits on this same load instead of starting another.
        initialTask = lookAdapter.prepareLooks().cache();
        addDisposable(initialTask.subscribe(this::onLooksLoaded, RxUtils.ERROR_CONSUMER));
    }

    /** The adapter of the panel's looks; the favorite panel lists the favorite looks only. */
    LookEffectAdapter<LookEffectItem.LookItem> createAdapter() {
        return isFavoriteEnabled() ? new MakeupLookLoader(this, cameraView) : new LookEffectAdapter<>(this, cameraView);
    }

    private void onLooksLoaded() {
        // The look a link names (the activity's intent's "Guid") is worn once it is listed.
        final Intent intent = getActivity() != null ? getActivity().getIntent() : null;
        final String linked = intent != null ? intent.getStringExtra("Guid") : null;
        if (linked != null) {
            // The extra is removed so the link is applied once, not again on a later load.
            intent.removeExtra("Guid");
            final int position = lookAdapter.indexOfLook(linked);
            // Only positions past the empty look are applied.
            if (position > 0) {
                lookAdapter.selectPosition(position);
                // Not a user tap, so no tryout is logged.
                applyLook(position, false, false);
                return;
            }
        }
        // Without a linked look, the list marks the look the camera already wears, without
        // applying it again.
        final String using = MakeupCameraManager.getInstance().getLookGuid();
        final int position = lookAdapter.indexOfLook(using);
        if (position > 0) {
            lookAdapter.selectPosition(position);
        }
    }

    protected int getLayoutId() {
        return R.layout.panel_camera_consultation_looks;
    }

    protected LookEffectAdapter.TouchCallback getTouchCallback() {
        return new LookTouchListener(this);
    }

    protected boolean isFavoriteEnabled() {
        return false;
    }

    public LookEffectAdapter<LookEffectItem.LookItem> getLookAdapter() {
        return lookAdapter;
    }

    public RecyclerView getListView() {
        return listView;
    }

    void setRedDotVisible(boolean visible) {
        redDotVisible = visible;
    }

    boolean isRedDotVisible() {
        return redDotVisible;
    }

    void onLookSelected(int position) {
        applyLook(position, true, false);
    }

    /** A tap: selects the look, or leaves edit mode when the list is editing. */
    void handleLookTap(View view, int position) {
        if (lookAdapter.isEditing()) {
            lookAdapter.setEditing(false);
            return;
        }
        selectLookAt(position);
    }

    protected boolean handleItemClick(View view, int position) {
        handleLookTap(view, position);
        return true;
    }

    void selectLookAt(int position) {
        if (!lookAdapter.isValidPosition(position)) {
            return;
        }
        lookAdapter.selectPosition(position);
        applyLook(position, true, false);
    }

    /**
     * Applies the look at the position to the camera; the empty look (or a bad position) clears
     * the look.
     *
     * @param userTriggered whether a tap of the user chose it
     * @param force         apply again even when it is the look already applied
     */
    void applyLook(int position, boolean userTriggered, boolean force) {
        final LookEffectItem.LookItem item = lookAdapter.getLook(position);
        // Empty guid for the empty look or a bad position. Choosing the look already applied does
        // nothing unless force is set; that includes clearing when nothing is applied.
        final String guid = item == null || position <= 0 ? "" : item.getGuid();
        if (!force && guid.equals(MakeupCameraManager.getInstance().getLookGuid())) {
            return;
        }
        if (userTriggered) {
            logTryoutUserSelected();
        }
        // A look not yet downloaded also clears the camera's look.
        if (position <= 0 || item == null || !item.isDownloaded()) {
            MakeupCameraManager.getInstance().setLook(null);
            MakeupCameraManager.getInstance().setLookGuid("");
        } else {
            MakeupCameraManager.getInstance().setLook(item.getCurrentLook());
            MakeupCameraManager.getInstance().setLookGuid(guid);
        }
        // Same condition as above, so the camera and the manager agree.
        final YMKPrimitiveData.Look look = position <= 0 || item == null || !item.isDownloaded() ? YMKPrimitiveData.Look.NONE : item.getCurrentLook();
        applyToCamera(this, applyEffectCtrl, look);
        buttonHelper.refreshLookDetails(guid);
    }

    /** Applies the look of the running brand campaign, its first look. */
    public void applyCampaignLook() {
        if (lookAdapter == null || !BrandCampaignPreference.getInstance().isActive()) {
            return;
        }
        // Campaign looks are tried in order, and the first one in the list is applied. If none is
        // listed, the selection stays.
        for (String guid : BrandCampaignPreference.getInstance().getLookIds()) {
            final int position = lookAdapter.indexOfLook(guid);
            if (position > 0) {
                selectLookAt(position);
                return;
            }
        }
    }

    /** Applies the look's makeup with the panel's effect control (NONE clears it), off the main thread. */
    public static void applyToCamera(LiveMakeupPanel panel, ApplyEffectCtrl applyEffectCtrl, YMKPrimitiveData.Look look) {
        // Without an effect control nothing is applied.
        if (applyEffectCtrl == null) {
            return;
        }
        final ListenableFuture<ApplyEffectCtrl.EffectRequest> applied = Futures.transformAsync(
                decodeLook(applyEffectCtrl, look), applyEffectCtrl::apply, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        // The wait is held as a panel disposable; errors go to the shared error consumer.
        panel.addDisposable(io.reactivex.Completable.fromFuture(applied)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxUtils.ERROR_CONSUMER));
    }

    /**
     * Builds the request that applies the look's makeup: each of its items (the pattern and the
     * palette's colours of a feature), the live camera's other features turned off.
     */
    public static ListenableFuture<ApplyEffectCtrl.EffectRequest> decodeLook(ApplyEffectCtrl applyEffectCtrl, YMKPrimitiveData.Look look) {
        final ApplyEffectCtrl.ApplyRequest request = new ApplyEffectCtrl.ApplyRequest.Builder()
                .setLookGuid(look.getGuid())
                .setLookMode(true)
                .setEnabled(!look.getGuid().isEmpty())
                .build();
        final java.util.List<ApplyEffectCtrl.EffectRequest> items = new java.util.ArrayList<>();
        // Starts from every camera beauty mode and drops each mode the look sets. The rest get
        // disabled items, so an earlier look's makeup does not stay. A look with only lipstick and
        // blush gives two items plus one disabled item per other mode.
        final java.util.Set<BeautyMode> off = java.util.EnumSet.copyOf(ApplyEffectCtrl.BEAUTY_MODES);
        for (YMKPrimitiveData.Effect effect : PanelDataCenter.getEffectsOfLook(look)) {
            off.remove(effect.getBeautyMode());
            items.add(applyEffectCtrl.newBuilder(effect.getBeautyMode()).setLookGuid(look.getGuid()).setLookMode(true)
                    .setPatternGuid(effect.patternGuid).setPaletteGuid(effect.getGuid())
                    .setColors(PanelDataCenter.getColors(effect.getGuid())).build());
        }
        for (BeautyMode mode : off) {
            items.add(applyEffectCtrl.newBuilder(mode).setLookGuid(look.getGuid()).setEnabled(false).build());
        }
        // The future is already complete; the request is built on the caller's thread.
        return Futures.immediateFuture(new ApplyEffectCtrl.EffectRequest() {
            @Override
            public void execute() {
                // The look request runs first. Then come the look's own features, then the
                // disabled ones.
                request.execute();
                for (ApplyEffectCtrl.EffectRequest item : items) {
                    item.execute();
                }
            }

            @Override
            public boolean isEnabled() {
                return request.isEnabled();
            }

            @Override
            public YMKPrimitiveData.Item getItem() {
                return request.getItem();
            }

            @Override
            public String getLookGuid() {
                return request.getLookGuid();
            }
        });
    }

    void onFavoriteChanged(LookEffectItem item) {
        Log.d(TAG, "favorite changed: " + item.getGuid() + " " + item.isFavorite());
        if (lookAdapter != null) {
            lookAdapter.notifyDataSetChanged();
        }
    }

    boolean hasSelectedLook() {
        return lookAdapter != null && lookAdapter.getSelectedPosition() > 0;
    }

    void setPanelVisible(boolean visible) {
        setPanelVisibility(visible);
    }

    public void setPanelVisibility(boolean visible) {
        panelVisible = visible;
        if (getView() != null) {
            // INVISIBLE keeps the panel's space in the layout.
            getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    boolean isPanelVisible() {
        return panelVisible;
    }

    void hidePanel() {
        if (lookAdapter != null && lookAdapter.isEditing()) {
            lookAdapter.setEditing(false);
        }
        setPanelVisibility(false);
    }

    void showMessage(int messageId) {
        if (cameraHost != null && PermissionChecker.isActivityAlive(getActivity())) {
            cameraHost.showMessage(getString(messageId));
        }
    }

    /** Leaves the consultation panel's selecting mode. */
    protected void exitSelecting() {
        if (lookAdapter != null) {
            lookAdapter.setSelecting(false);
        }
    }

    /** Whether the panel is the one in use; an inactive panel leaves edit mode. */
    public void setActive(boolean active) {
        this.active = active;
        // An inactive panel never stays in edit mode.
        if (!active && lookAdapter != null && lookAdapter.isEditing()) {
            lookAdapter.setEditing(false);
        }
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void resetEffect() {
        if (lookAdapter != null && lookAdapter.getLookCount() > 0) {
            // Position 0 is the empty look, so this clears the applied look.
            selectLookAt(0);
        }
    }

    @Override
    public void onPanelHidden() {
        if (lookAdapter != null && lookAdapter.isEditing()) {
            lookAdapter.setEditing(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getPanelView() {
        return getView();
    }

    @Override
    public String getScreenName() {
        return "Looks";
    }

    @Override
    public String getSelectedGuid() {
        final int position = lookAdapter != null ? lookAdapter.getSelectedPosition() : -1;
        // The empty look gives null, the same as no selection.
        return position > 0 ? lookAdapter.getLook(position).getGuid() : null;
    }

    @Override
    public void onFling(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener.Direction direction) {
        if (lookAdapter == null || lookAdapter.getLookCount() == 0) {
            return;
        }
        // No selection counts as position 0.
        final int current = Math.max(lookAdapter.getSelectedPosition(), 0);
        final boolean next = direction == perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener.Direction.LEFT;
        // A fling LEFT moves to the next look, and both ends wrap. With 5 looks, going back from 0
        // gives (0 - 1 + 5) % 5 = 4; going on from 4 gives 0.
        final int position = (current + (next ? 1 : -1) + lookAdapter.getLookCount()) % lookAdapter.getLookCount();
        selectLookAt(position);
    }

    @Override
    public void onGestureEnd() {
    }

    @Override
    public boolean consumesGesture() {
        // With only one item there is nothing to fling to, so the gesture is left alone.
        return lookAdapter != null && lookAdapter.getLookCount() > 1;
    }
}
