package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.functions.Action;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.CloudLookUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPPromotionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapCollectionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import ui.paging.PagingUtils;

/**
 * The paging look panel of the live camera and its state: the guids it lists (collections, the
 * divider, shop, downloaded, premium and default looks), the favorites, and the look items it
 * builds a page at a time for its {@link LookEffectAdapter}.
 */
public class LookPanelState extends LiveMakeupPanel
        implements PagingUtils.Loader<String, LookEffectItem.LookItem>, PagingUtils.LoadCallback {
    private static final String TAG = "LookPanelState";
    /**
     * Reserved list keys for the original look and the divider row; createItem checks them before
     * any other source.
     */
    private static final String DEFAULT_GUID = "default_original_looks";
    private static final String DIVIDER_GUID = "collection_divider";

    /**
     * Guids are matched against each payload's collectionGUID in createItem; a match wins over
     * shop, premium and downloaded looks.
     */
    final List<IapCollectionHelper.CollectionPayload> collectionPayloads = new ArrayList<>();
    final List<String> sourceGuids = new ArrayList<>();
    final List<String> shopItemIds = new ArrayList<>();
    final List<String> downloadGuids = new ArrayList<>();
    final List<String> defaultGuids = new ArrayList<>();
    final List<String> premiumLooks = new ArrayList<>();
    final List<String> favoriteLooks = new ArrayList<>();
    /**
     * Kept in step by notifyFavoriteChanged; hasFavorites follows whether this set is empty.
     */
    final Set<String> favoriteGuids = new HashSet<>();

    /** The look to select once the looks are loaded: its guid, the collection it is in, and whether it waits for a download. */
    public static final class Selection {
        final String guid;
        final String parentGuid;
        final boolean pending;

        public Selection(String guid, String parentGuid, boolean pending) {
            this.guid = guid;
            this.parentGuid = parentGuid;
            this.pending = pending;
        }
    }

    /** The consultation advisor's hold on the list: while active and not allowing, taps only show help. */
    final class AdvisorMode {
        /** Consultation mode: the advisor holds the list. */
        boolean isActive() {
            // Reads the quick-launch default, not the live consultation session;
            // isInteractionAllowed reads that.
            return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode();
        }

        /** The advisor's consultation session lets the user pick looks. */
        boolean isInteractionAllowed() {
            return ConsultationModeUnit.getInstance().isActive();
        }
    }

    /** Shows the camera's hint for a while after the look menu opened. */
    final class AdHelper {
        void show(Activity activity, long durationMillis, boolean keep) {
            // Does nothing without a camera controller or once the activity is no longer alive.
            if (cameraController == null || !PermissionChecker.isActivityAlive(activity)) {
                return;
            }
            cameraController.showHint(true);
            // With keep, the hint stays shown; without a view to post on, it also stays.
            if (!keep && getView() != null) {
                // Posted on the panel's view, so the hide runs on the main thread after
                // durationMillis.
                getView().postDelayed(() -> cameraController.showHint(false), durationMillis);
            }
        }
    }

    /** The camera's event mode and tab, for the events the panel sends. */
    public final class CameraUi {
        public YMKLiveCamEvent.Mode getMode() {
            return cameraController.getMode();
        }

        /**
         * Same value as getTabCategory.
         */
        public LiveCategoryCtrl.TabCategory getCategory() {
            return cameraController.getTabCategory();
        }

        public LiveCategoryCtrl.TabCategory getTabCategory() {
            return cameraController.getTabCategory();
        }
    }

    final AdvisorMode advisorMode = new AdvisorMode();
    final AdHelper adHelper = new AdHelper();
    protected final CameraUi mCameraUiInterface = new CameraUi();
    boolean adEnabled = true;

    /**
     * Null until onActivityCreated; methods that can run earlier check for null.
     */
    LookEffectAdapter<LookEffectItem.LookItem> lookAdapter;
    /** The look to select after the next load; null when there is none. */
    protected Selection currentSelection;
    /** Selects {@link #currentSelection} in the list, expanding its collection when needed. */
    protected final Action pendingAction = this::applySelection;

    private RecyclerView listView;
    /**
     * Set by the first load's end and never reset.
     */
    private boolean ready;
    private boolean redDotVisible;
    private boolean hasFavorites;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_camera_consultation_looks, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lookAdapter = createAdapter();
        // Compact mode only in video mode, and decided once when the adapter is made.
        lookAdapter.settings.setCompactMode(cameraController != null && cameraController.isVideoMode());
        lookAdapter.setTouchListener(new TouchHandler(this));
        lookAdapter.itemClickListener = this::onItemDownloadClick;
        listView = getView() != null ? (RecyclerView) getView().findViewById(R.id.stickerRecyclerView) : null;
        if (listView != null) {
            listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            listView.setAdapter(lookAdapter);
        }
        // refresh starts the load at once; the panel fades in when it ends.
        initialTask = lookAdapter.refresh();
        // addDisposable ties the subscription to the panel's life; errors go to the shared error
        // consumer.
        addDisposable(initialTask.subscribe(this::onLooksLoaded, com.pf.common.rx.RxUtils.ERROR_CONSUMER));
    }

    /** The adapter of the panel: premium panels list the collections and premium looks. */
    LookEffectAdapter<LookEffectItem.LookItem> createAdapter() {
        return isTemplateEnabled() ? new IapAwareLookPager(this, cameraView) : new LookEffectAdapter<>(this, cameraView);
    }

    /** Whether the panel lists the premium templates (collections) rather than the plain looks. */
    protected boolean isTemplateEnabled() {
        return false;
    }

    public LookEffectAdapter<LookEffectItem.LookItem> getAdapter() {
        return lookAdapter;
    }

    /**
     * Order matters: ready is set before the intent check and the pending selection, so anything
     * they run sees the panel ready.
     */
    private void onLooksLoaded() throws Exception {
        ready = true;
        checkIntentOnPanelShow();
        // A selection set before the load is applied now. If its look is still missing it stays
        // for a later load.
        if (currentSelection != null) {
            pendingAction.run();
        }
    }

    boolean isReady() {
        return ready;
    }

    /** Handles the launching intent when the panel shows; the plain panel has nothing to handle. */
    protected void checkIntentOnPanelShow() {
    }

    /** Forgets the looks waiting for their download (their rows stop showing progress); true when some were. */
    protected boolean cancelDownloadTask() {
        // Read before clearing, since the return value tells whether anything was pending.
        final boolean running = lookAdapter != null && !lookAdapter.pendingIds.isEmpty();
        if (lookAdapter != null) {
            lookAdapter.pendingIds.clear();
        }
        return running;
    }

    /** The listener of the panel's "more" button: opens the look store. */
    protected View.OnClickListener createMoreClickListener() {
        return v -> new YMKLiveCamEvent(YMKLiveCamEvent.Operation.MORE_PREMIUM, mCameraUiInterface.getMode(), mCameraUiInterface.getCategory()).send();
    }

    /** The look id the panel lists for the guid, or null when it does not have it. */
    protected String resolveLookId(String guid) {
        // A null or empty guid gives null; otherwise the guid itself, but only when the data
        // center has that look.
        return !TextUtils.isEmpty(guid) && PanelDataCenter.hasLook(guid) ? guid : null;
    }

    /** Opens an overlay session (e.g. a progress dialog); the caller closes it. */
    public Session openSession() {
        return getSession();
    }

    private void applySelection() {
        final Selection selection = currentSelection;
        if (selection == null || lookAdapter == null) {
            return;
        }
        // When the guid is not listed, its parent collection is expanded and the guid looked up
        // again.
        int position = lookAdapter.findPosition(selection.guid);
        if (position == -1 && !TextUtils.isEmpty(selection.parentGuid)) {
            final int parent = lookAdapter.findPosition(selection.parentGuid);
            if (parent != -1) {
                lookAdapter.expand(parent);
                position = lookAdapter.findPosition(selection.guid);
            }
        }
        if (position != -1) {
            // Cleared only once the look is found, and before selectItem, so the same selection is
            // applied once.
            currentSelection = null;
            selectItem(position);
        }
    }

    void clear() {
        // Empties only these three lists; the other guid lists and favoriteGuids are kept.
        collectionPayloads.clear();
        premiumLooks.clear();
        favoriteLooks.clear();
    }

    /** Whether the divider may have lost the collections or looks on one of its sides. */
    boolean shouldCleanupDivider() {
        // True whenever any collection is listed.
        return !collectionPayloads.isEmpty();
    }

    void setRedDotVisible(boolean visible) {
        redDotVisible = visible;
    }

    void setHasFavorites(boolean hasFavorites) {
        this.hasFavorites = hasFavorites;
    }

    boolean hasFavorites() {
        return hasFavorites;
    }

    /** Whether this panel lists the favorite looks. */
    boolean isFavoriteCategory() {
        // False without a camera controller.
        return cameraController != null && cameraController.getTabCategory() == LiveCategoryCtrl.TabCategory.FAVORITE_LOOKS;
    }

    void refreshPanel() {
        if (lookAdapter != null) {
            lookAdapter.refresh();
        }
    }

    void showMessage(int messageId) {
        if (cameraController != null && PermissionChecker.isActivityAlive(getActivity())) {
            cameraController.showMessage(getString(messageId));
        }
    }

    /** A tap on a look: selects and applies it; a tap on a collection opens it (its looks follow it) or closes it. */
    void onItemClick(View view, int position) {
        final LookEffectItem.LookItem item = lookAdapter.getLookItem(position);
        // A collection tap toggles it and redraws the whole list; it never selects or applies a
        // look.
        if (item instanceof LookEffectItem.LookCollection) {
            ((LookEffectItem.LookCollection) item).setExpanded(!((LookEffectItem.LookCollection) item).isExpanded());
            lookAdapter.notifyDataSetChanged();
            return;
        }
        selectItem(position);
    }

    void selectItem(int position) {
        applyPosition(this, position, true, false);
    }

    /** A click on a look that is not here yet starts its download. */
    private boolean onItemDownloadClick(View view, int position) {
        final LookEffectItem.LookItem item = lookAdapter.getLookItem(position);
        final MakeupItemMetadata metadata = item.getMetadata();
        // False when the look is cached, has no real metadata, or is already pending. A second tap
        // while downloading starts no second download.
        if (item.isLookDataCached() || metadata == null || metadata == MakeupItemMetadata.EMPTY
                || lookAdapter.pendingIds.contains(item.getGuid())) {
            return false;
        }
        // Marked before the row is redrawn below, so the row shows it as downloading.
        lookAdapter.markPending(item.getGuid());
        // The task starts by itself (auto start); the item follows it from the download registry.
        LookDownloadHelper.buildDownloadTask(metadata);
        lookAdapter.notifyItemChanged(position);
        return true;
    }

    /**
     * Selects the look at the position and applies it to the camera; position 0 (the original
     * look) clears the look.
     */
    static void applyPosition(LookPanelState panel, int position, boolean userTriggered, boolean force) {
        final LookEffectAdapter<LookEffectItem.LookItem> adapter = panel.lookAdapter;
        if (adapter == null || !adapter.isValidPosition(position)) {
            return;
        }
        // Tapping the selected look again does nothing unless force is set; force re-applies it.
        if (!force && adapter.getSelectedPosition() == position) {
            return;
        }
        adapter.selectPosition(position);
        final LookEffectItem.LookItem item = adapter.getLookItem(position);
        // Only user-triggered selections are logged.
        if (userTriggered) {
            logTryoutUserSelected();
        }
        // Position 0 and looks whose data is not cached both clear the look, so a selected look
        // that is not downloaded shows no makeup.
        if (position == 0 || item == null || !item.isLookDataCached()) {
            MakeupCameraManager.getInstance().setLook(null);
            MakeupCameraManager.getInstance().setLookGuid("");
        } else {
            MakeupCameraManager.getInstance().setLook(item.getLookData());
            MakeupCameraManager.getInstance().setLookGuid(item.getGuid());
        }
        // The same condition picks NONE here, keeping the effect controller in step with the
        // camera manager.
        perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectPanel.applyToCamera(panel, panel.applyEffectCtrl,
                position == 0 || item == null || !item.isLookDataCached() ? com.pf.ymk.model.YMKPrimitiveData.Look.NONE : item.getLookData());
        // A null item passes an empty guid.
        panel.buttonHelper.refreshLookDetails(item != null ? item.getGuid() : "");
    }

    /** A look became or stopped being a favorite: the favorites and the list follow. */
    static void notifyFavoriteChanged(LookPanelState panel, LookEffectItem item) {
        // The item's own flag decides. favoriteGuids is a set, so adding or removing twice changes
        // nothing.
        if (item.isFavorite()) {
            panel.favoriteGuids.add(item.getGuid());
        } else {
            panel.favoriteGuids.remove(item.getGuid());
        }
        panel.setHasFavorites(!panel.favoriteGuids.isEmpty());
        if (panel.lookAdapter != null) {
            panel.lookAdapter.notifyDataSetChanged();
        }
    }

    /** Builds the items of one page of guids. */
    @Override
    public List<LookEffectItem.LookItem> load(List<String> keys) {
        // One item per key, in key order, with none filtered out, so a page has as many items as
        // keys.
        final List<LookEffectItem.LookItem> items = new ArrayList<>();
        for (String guid : keys) {
            items.add(createItem(guid));
        }
        return items;
    }

    private LookEffectItem.LookItem createItem(String guid) {
        // The order of checks sets priority: reserved guids, collections, shop looks with
        // metadata, premium looks, then any other guid as a downloaded look.
        if (DEFAULT_GUID.equals(guid)) {
            return new LookEffectItem.DefaultOriginalLookItem();
        }
        if (DIVIDER_GUID.equals(guid)) {
            return new LookEffectItem.DividerItem();
        }
        for (IapCollectionHelper.CollectionPayload payload : collectionPayloads) {
            if (guid.equals(payload.getPayload().collectionGUID)) {
                final LookEffectItem.LookCollection collection = new LookEffectItem.LookCollection(payload.getPayload());
                // A collection without sub items is still listed, just with no children.
                if (payload.getPayload().subItems != null) {
                    for (IAPWebStoreHelper.SubItemInfo sub : payload.getPayload().subItems) {
                        // A look not downloaded yet shows as the store describes it (the promotions' metadata).
                        final MakeupItemMetadata metadata = IAPPromotionHelper.getMetadata(sub.guid);
                        // Uses the store's metadata when the promotions have it, otherwise only
                        // the guid. Either way the collection's guid is the parent.
                        collection.addChild(metadata != MakeupItemMetadata.EMPTY ? new LookEffectItem.PremiumLookItem(metadata, guid)
                                : new LookEffectItem.PremiumLookItem(sub.guid, guid));
                    }
                }
                return collection;
            }
        }
        if (shopItemIds.contains(guid)) {
            // A shop id without cloud metadata falls through and may become a premium or
            // downloaded look.
            final MakeupItemMetadata metadata = CloudLookUnit.getMetadata(guid, MakeupItemMetadata.EMPTY);
            if (metadata != MakeupItemMetadata.EMPTY) {
                return new LookEffectItem.ShopLookItem(metadata);
            }
        }
        if (premiumLooks.contains(guid)) {
            return new LookEffectItem.DownloadedPremiumItem(guid);
        }
        // Fallback: any unknown guid still gets a row as a downloaded look.
        return new LookEffectItem.DownloadedLookItem(guid);
    }

    @Override
    public void onLoadStart(int page) {
        Log.d(TAG, "load page " + page);
    }

    @Override
    public void onLoadEnd(int page) {
        Log.d(TAG, "loaded page " + page);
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
        // Position 0 is the original look and gives null, as do no selection (-1) and a missing
        // adapter.
        return position > 0 ? lookAdapter.getLookItem(position).getGuid() : null;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (lookAdapter == null || lookAdapter.getItemCount() == 0) {
            return;
        }
        // No selection (-1) counts as position 0.
        final int current = Math.max(lookAdapter.getSelectedPosition(), 0);
        final int step = direction == FlingGestureListener.Direction.LEFT ? 1 : -1;
        // Wraps both ways. With 10 items, a left fling from 9 goes to 0 and a right fling from 0
        // goes to 9; adding the count first keeps the remainder non-negative.
        applyPosition(this, (current + step + lookAdapter.getItemCount()) % lookAdapter.getItemCount(), true, false);
    }

    @Override
    public void onGestureEnd() {
    }

    @Override
    public boolean consumesGesture() {
        // Gestures are taken only when there is somewhere to move, that is, at least two items.
        return lookAdapter != null && lookAdapter.getItemCount() > 1;
    }

    @Override
    public void onDestroyView() {
        // Only the pending marks are cleared before the view goes.
        cancelDownloadTask();
        super.onDestroyView();
    }

    boolean isRedDotVisible() {
        return redDotVisible;
    }
}
