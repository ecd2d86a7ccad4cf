/*
 * Backs the live camera's look list. It keeps its own ordered list of look items, with an empty
 * look placed first, and pushes that list to the FlexibleAdapter base through updateDataSet.
 * prepareLooks first loads the IAP config, then builds the list on the io scheduler, takes it on
 * the main thread and restores the previous selection by guid. The list is built from a
 * consultation session, shop looks, brand campaign ids, or stored downloaded and default looks.
 * Deletion, promotion insertion and id insertion edit the same list, while syncLooks and
 * checkSelectionChanged compare it with stored data.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.pf.common.base.StringNormalizer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.LiveDemoConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.BrandCampaignPreference;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.CloudLookUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.ShopItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapConfig;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLookHowToUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

/**
 * getItem is overridden to read from items, so a base-adapter position and an index into items
 * name the same look.
 */
public class LookEffectAdapter<T extends LookEffectItem.LookItem> extends eu.davidea.flexibleadapter.FlexibleAdapter {
    final LiveCameraView environment;
    private final LookEffectPanel host;
    /**
     * Ordered look list; after setLookItems index 0 holds the EmptyLookItem, and every position
     * the adapter uses indexes into this list.
     */
    private final List<LookEffectItem.LookItem> items = new LinkedList<>();
    /**
     * Guids of looks with a pending load, added through trackLoading and removed by the download
     * listener callbacks.
     */
    final Set<String> loadingIds = new HashSet<>();
    /**
     * Look id saved when entering edit mode; defaults to the original look.
     */
    private String defaultLookKey = "default_original_looks";
    /**
     * Whether the panel is in edit mode.
     */
    private boolean editing;

    LookEffectAdapter(LookEffectPanel host, LiveCameraView environment) {
        super(new ArrayList<>());
        this.host = host;
        this.environment = environment;
    }

    LookEffectPanel getHost() {
        return this.host;
    }

    void addLoadingId(String key) {
        loadingIds.add(key);
    }

    void removeLoadingId(String key) {
        loadingIds.remove(key);
    }

    /**
     * Returns the first index whose guid matches, or -1; e.g. items [empty, A, B] and key "B" give
     * 2.
     */
    int indexOfLook(String key) {
        for (int i = 0; i < this.items.size(); i++) {
            if (StringNormalizer.isEqual(this.items.get(i).getGuid(), key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Event Listener
     */
    TouchListener touchListener = TouchListener.NONE;

    void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    void trackLoading(io.reactivex.disposables.Disposable task, String key) {
        addLoadingId(key);
        this.host.addDisposable(task);
    }

    public int getLookCount() {
        return this.items.size();
    }

    /**
     * Null only for an empty list; any out-of-range position, such as -1 from getSelectedPosition
     * with nothing selected, yields item 0, which after setLookItems is the empty look.
     */
    public LookEffectItem.LookItem getLook(int position) {
        if (items.isEmpty()) {
            return null;
        } else if (!isValidPosition(position)) {
            // invalid positions fall back to the first item.
            position = 0;
        }
        return items.get(position);
    }

    /**
     * The position of the selected look, or -1 if none is selected.
     */
    public int getSelectedPosition() {
        // Reads the first entry of the base adapter's selected positions.
        return getSelectedItemCount() > 0 ? (Integer) getSelectedPositions().get(0) : -1;
    }

    public int getDefaultPosition() {
        return indexOfLook(this.defaultLookKey);
    }

    int indexOfLookId(String id) {
        for (int i = 0; i < this.items.size(); i++) {
            LookEffectItem.LookItem item = items.get(i);
            if (item.getGuid().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An invalid position clears the selection and returns without telling the listener. A valid
     * one toggles selection, rebinds everything, then passes the look's guid to the item-activated
     * listener if one is set.
     */
    void selectPosition(int position) {
        if (!isValidPosition(position)) {
            clearSelection();
            return;
        } else {
            toggleSelection(position);
        }
        notifyDataSetChanged();
        LookEffectItem.LookItem look = getLook(position);
        String lookId = look == null ? "" : look.getGuid();
        if (itemActivatedListener != null) {
            itemActivatedListener.onItemActivated(lookId);
        }
    }

    public void setLookChecked(int position, boolean checked) {
        // requireNonNull throws when the list is empty, the only case in which getLook returns
        // null.
        LookEffectItem.LookItem item = StringNormalizer.requireNonNull(getLook(position));
        item.setChecked(checked);
    }

    String getLookId(int position) {
        return StringNormalizer.requireNonNull(getLook(position)).getLookId();
    }

    /**
     * A missing item finishes at once. Otherwise the stored look is deleted asynchronously and
     * observed on the main thread. finishDelete sits in doFinally, so it runs after success or
     * error alike. The position must still point at the same item when the deletion ends, because
     * finishDelete removes by index.
     */
    void deleteLook(int position, FinishCallback callback) {
        LookEffectItem.LookItem item = getLook(position);
        if (item == null) {
            callback.doFinally();
            return;
        }
        host.addDisposable(PanelDataCenter.deleteLook(item.getGuid(), item.isDownloaded())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doFinally(() -> finishDelete(item, position, callback))
            .subscribe(this::onDeleteSucceeded, LookEffectAdapter::onDeleteFailed));
    }

    /**
     * The item is removed and a restorable look is reinserted at the same position before the list
     * is pushed, so the slot is kept with a fresh metadata item.
     */
    private void finishDelete(LookEffectItem.LookItem item, int position, FinishCallback callback) throws Exception {
        // The item leaves the list, and a restorable look is rebuilt from its metadata in the same
        // slot; insertLook may drop the rebuilt item if consultation disallows it. The shop unit
        // is told only when the item and CloudLookUnit both treat the guid as a shop look.
        item.setDownloaded(false);
        this.items.remove(position);
        if (item.isRestorable()) {
            insertLook(position, new LookEffectItem.MetadataLookItem(item.getMetadata()));
        }
        updateDataSet(this.items);
        if (item.isShopLook() && CloudLookUnit.isShopLook(item.getGuid())) {
            CloudLookUnit.onShopLookDeleted(item.getGuid());
        }
        callback.doFinally();
    }

    /**
     * A true result hides the host's red dot; false leaves it unchanged.
     */
    private void onDeleteSucceeded(Boolean showRedDot) throws Exception {
        Log.b("LookEffectAdapter", "deleteItem succeed hide red dot: " + showRedDot);
        if (showRedDot) {
            host.setRedDotVisible(false);
        }
    }

    private static void onDeleteFailed(Throwable error) throws Exception {
        Log.e("LookEffectAdapter", "deleteItem error: ", error);
    }

    /**
     * canDelete returns false in this class, so this method does nothing unless canDelete is
     * overridden.
     */
    void removeLookAt(int position) {
        if (!canDelete()) {
            return;
        }
        LookEffectItem.LookItem removedItem = getLook(position);
        if (removedItem == null) {
            return;
        }
        removedItem.setDownloaded(false);
        this.items.remove(position);
        updateDataSet(this.items);
    }

    private void clearLooks() {
        this.items.clear();
    }

    /**
     * Looks rejected by VideoConsultationUtility.isLookAllowed are skipped silently, so later
     * items keep their old positions instead of shifting.
     */
    private void insertLook(int position, LookEffectItem.LookItem look) {
        if (VideoConsultationUtility.isLookAllowed(look)) {
            this.items.add(position, look);
        }
    }

    private void addLook(LookEffectItem.LookItem look) {
        if (VideoConsultationUtility.isLookAllowed(look)) {
            this.items.add(look);
        }
    }

    private void addLooks(Collection<? extends LookEffectItem.LookItem> looks) {
        for (LookEffectItem.LookItem look : looks) {
            addLook(look);
        }
    }

    /**
     * The slot counter advances for every entry, promotion or not, so non-promotions leave gaps.
     * With start 1 and [P1, N, P2], P1 goes to 1, N is skipped and P2 goes to 3. A promotion
     * already in the list is removed first, so it moves rather than duplicates.
     */
    private void insertPromotionItems(int startPosition, List<MakeupItemMetadata> items) {
        for (MakeupItemMetadata item : items) {
            if (item.isPromotion()) {
                Log.b("LookEffectAdapter", "[insertPromotionItems] add" + item.getGuid() + " at:" + startPosition);
                int index = indexOfLook(item.getGuid());
                if (index == -1) {
                    insertLook(startPosition, new LookEffectItem.MetadataLookItem(item));
                } else {
                    this.items.remove(index);
                    insertLook(startPosition, new LookEffectItem.MetadataLookItem(item));
                }
            }
            startPosition++;
        }
        notifyDataSetChanged();
    }

    void addPromotionItems(List<MakeupItemMetadata> itemMetadata) {
        // Starting at 1 keeps the empty look at index 0 first.
        insertPromotionItems(1, itemMetadata);
    }

    /**
     * Unknown ids are ignored. An id already present is removed and rebuilt at the position, and
     * the removal shifts later indices. For [E, A, B, C], inserting A at 3 removes it to give [E,
     * B, C], then yields [E, B, C, A].
     */
    void insertLookId(int position, String id) {
        Log.b("LookEffectAdapter", "[insertItem] add" + id + " at:" + position);
        if (!PanelDataCenter.hasLook(id)) {
            return;
        }
        int index = indexOfLook(id);
        if (index == -1) {
            insertLook(position, new LookEffectItem.LookEffectItemBuilder(id));
        } else {
            LookEffectItem.LookItem adapterLook = getLook(index);
            this.items.remove(index);
            if (adapterLook != null) {
                insertLook(position, new LookEffectItem.LookEffectItemBuilder(adapterLook.getGuid()));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Emits true when the stored look ids no longer match the adapter. The adapter holds one
     * extra item, the empty look at the first position; when the counts match, the selected
     * look is checked for changes instead.
     */
    io.reactivex.Single<Boolean> syncLooks() {
        // The stored ids are shop ids (skipped in consultation mode), then downloaded look guids
        // minus shop looks, then default looks.
        List<String> lookIdList = new ArrayList<>();
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            lookIdList.addAll(getShopItemIds());
        }
        lookIdList.addAll(excludeShopItems(PanelDataCenter.getLookGuids(
                getLookTypeNames(),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(), PanelDataCenter.SupportMode.LIVE.name()),
                YMKPrimitiveData.SourceType.DOWNLOAD)));
        lookIdList.addAll(PanelDataCenter.getLookIdsBySource(ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT), ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)));
        // Only counts are compared, with one subtracted for the empty look. Five stored ids
        // against six items count as matching, and the selected look is then checked on the
        // background scheduler.
        if (lookIdList.size() != this.items.size() - 1) {
            return io.reactivex.Single.just(true);
        } else {
            return io.reactivex.Single.fromCallable(this::isSelectedChanged).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
        }
    }

    /**
     * Emits true when the saved look ids differ from the downloaded items in the adapter.
     */
    io.reactivex.Single<Boolean> checkSelectionChanged() {
        return PanelDataCenter.loadSavedLookIds()
            .flatMap(this::compareSelection);
    }

    /**
     * Collects guids of items marked downloaded. The result is unchanged only when the sizes match
     * and the saved list holds every such guid. Saved [A, B] against downloaded [A, B] emits
     * false, and against [A, C] emits true.
     */
    private io.reactivex.SingleSource compareSelection(List<String> lookIdList) throws Exception {
        Collection<String> selectedIds = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            LookEffectItem.LookItem item = items.get(i);
            if (item.isDownloaded()) {
                selectedIds.add(item.getGuid());
            }
        }
        boolean unChanged = lookIdList.size() == selectedIds.size() && lookIdList.containsAll(selectedIds);
        return io.reactivex.Single.just(!unChanged);
    }

    /**
     * With nothing selected, getLook falls back to the first item, so that item is checked. Emits
     * true when the item's current look guid differs from the stored default for its guid.
     */
    private boolean isSelectedChanged() {
        LookEffectItem.LookItem item = getLook(getSelectedPosition());
        if (item == null) {
            return false;
        }
        String currentId = item.getCurrentLook().getGuid();
        String defaultId = PanelDataCenter.getDefaultLook(item.getGuid()).getGuid();
        return !currentId.equals(defaultId);
    }

    io.reactivex.Single<List<LookEffectItem.LookItem>> loadLooks() {
        // Deferring runs loadLookItems at subscription, on whatever scheduler the caller picks;
        // prepareLooks subscribes on io.
        return io.reactivex.Single.defer(LookEffectAdapter::loadLookItems);
    }

    /**
     * An active consultation session supplies the whole list. Otherwise shop looks come first when
     * the cloud unit is enabled. Then the ids from an active brand campaign, or the stored
     * downloaded looks, are merged in on the io scheduler.
     */
    private static io.reactivex.SingleSource loadLookItems() throws Exception {
        List<LookEffectItem.LookItem> items = new ArrayList<>();
        if (VideoConsultationUtility.isEnabled()) {
            items.addAll(VideoConsultationUtility.getSession().getLookItems());
            return io.reactivex.Single.just(items);
        }
        if (CloudLookUnit.isEnabled()) {
            CollectionUtils.addAll(items, getShopItemMetadata());
        }
        return (BrandCampaignPreference.getInstance().isActive() ? io.reactivex.Single.just(BrandCampaignPreference.getInstance().getLookIds()) : PanelDataCenter.loadLookGuids(
                getLookTypeNames(),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(), PanelDataCenter.SupportMode.LIVE.name()),
                YMKPrimitiveData.SourceType.DOWNLOAD))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(list -> mergeLooks(items, list));
    }

    /**
     * Demo mode drops the shop looks and uses the comma-separated demo ids. Otherwise the
     * downloaded ids are reversed (unless a brand campaign is active) and default ids are appended
     * when promotions are on. With downloaded [A, B, C] and defaults [D], the result is the shop
     * looks followed by [C, B, A, D]. Each id becomes a LookEffectItemBuilder.
     */
    private static List mergeLooks(List<LookEffectItem.LookItem> items, List<String> list) throws Exception {
        List<String> lookIds = new ArrayList<>();
        lookIds.addAll(excludeShopItems(list));
        List<String> defaultLookIds = isPromotionEnabled()
                ? PanelDataCenter.getLookIdsBySource(ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE))
                : Collections.emptyList();

        if (LiveDemoConfigHelper.getInstance().isEnabled()) {
            items.clear();
            lookIds = Arrays.asList(LiveDemoConfigHelper.getInstance().getDemoLooks().split(","));
        } else {
            if (!BrandCampaignPreference.getInstance().isActive()) {
                Collections.reverse(lookIds);
            }
            lookIds.addAll(defaultLookIds);
        }
        for (String lookId : lookIds) {
            LookEffectItem.LookItem item = new LookEffectItem.LookEffectItemBuilder(lookId);
            items.add(item);
        }
        return items;
    }

    /**
     * Keys of every LookType except USERMADE, in enum order.
     */
    private static List<String> getLookTypeNames() {
        PanelDataCenter.LookType[] values = PanelDataCenter.LookType.values();
        ImmutableList.Builder<String> builder = new ImmutableList.Builder<>();
        for (PanelDataCenter.LookType value : values) {
            if (value != PanelDataCenter.LookType.USERMADE) {
                builder.add(value.getKey());
            }
        }
        return builder.build();
    }

    io.reactivex.Completable prepareLooks() {
        // The IAP config must finish loading before looks load. The list is set on the main
        // thread, and doAfterTerminate pushes items to the base adapter after success or failure.
        return IapConfig.IapConfigHolder.load().andThen(loadLooks()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(this::setLookItems)
                .doAfterTerminate(this::refreshLooks)
                .ignoreElement());
    }

    private void refreshLooks() throws Exception {
        updateDataSet(this.items);
    }

    /**
     * The selected guid is captured before clearing, then reselected by guid. If that look is
     * gone, indexOfLook gives -1 and selectPosition clears the selection. An exception is logged
     * and yields false, possibly leaving the list partly rebuilt.
     */
    private boolean setLookItems(List<LookEffectItem.LookItem> lookItems) {
        LookEffectItem.LookItem lastSelectedItem;
        String originSelectedId;

        try {
            lastSelectedItem = getSelectedPosition() != -1 ? getLook(getSelectedPosition()) : null;
            originSelectedId = lastSelectedItem != null ? lastSelectedItem.getGuid() : "";
            clearLooks();
            // the empty look always occupies the first position.
            items.add(new LookEffectItem.EmptyLookItem());
            addLooks(lookItems);
            if (!TextUtils.isEmpty(originSelectedId)) {
                selectPosition(indexOfLook(originSelectedId));
            }
            return true;
        } catch (Throwable e) {
            Log.d("LookEffectAdapter", "setLookItems failed! ", e);
            return false;
        }

    }

    private static boolean isPromotionEnabled() {
        // Promotions are on outside consultation mode, or inside it while the consultation unit is
        // active, and never during a brand campaign.
        return (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() || ConsultationModeUnit.getInstance().isActive()) && !BrandCampaignPreference.getInstance().isActive();
    }

    boolean isEditing() {
        return editing;
    }

    /**
     * Entering edit mode stores the selected look's guid, which getDefaultPosition reads later;
     * leaving edit mode keeps the stored guid.
     */
    void setEditing(boolean editMode) {
        this.editing = editMode;
        if (editMode) {
            if (!CollectionUtils.isEmpty(this.items) && isValidPosition(getSelectedPosition())) {
                // save current effect id.
                defaultLookKey = this.items.get(getSelectedPosition()).getGuid();
            }
        }
        // Switches the base adapter's mode, idle while editing and single choice otherwise.
        setMode(editMode ? MODE_IDLE : MODE_SINGLE);
        notifyDataSetChanged();
    }

    public static boolean isCustomSource(YMKPrimitiveData.LookInfo item) {
        return item.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    io.reactivex.Observable<List<YMKPrimitiveData.LookInfo>> getItemMetadata() {
        return PanelDataCenter.loadMetadata(this.items);
    }

    boolean canDelete() {
        return false;
    }

    /**
     * Shop guids in the order CloudLookUnit returns its shop items.
     */
    private static Collection<String> getShopItemIds() {
        Collection<ShopItem> shopItems = CloudLookUnit.getShopItems();
        Collection<String> shopItemLabels = new ArrayList<>();
        for (ShopItem item : shopItems) {
            shopItemLabels.add(item.getGuid());
        }
        return shopItemLabels;
    }

    /**
     * Looks whose metadata lookup returns the EMPTY sentinel are left out.
     */
    private static Collection<LookEffectItem.ShopLookItem> getShopItemMetadata() {
        Collection<LookEffectItem.ShopLookItem> shopItems = new ArrayList<>();
        for (String lookId : getShopItemIds()) {
            MakeupItemMetadata metadata = CloudLookUnit.getMetadata(lookId, MakeupItemMetadata.EMPTY);
            if (metadata == MakeupItemMetadata.EMPTY) {
                continue;
            }
            shopItems.add(new LookEffectItem.ShopLookItem(metadata));
        }
        return shopItems;
    }

    /**
     * Returns the input itself when the cloud unit is off; otherwise it returns a copy without
     * entries matching a non-empty shop guid, ignoring case. Each shop item removes only the first
     * match found. For [A, a, B] and shop guid "A", "A" is found first and removed, leaving [a,
     * B].
     */
    private static Collection<String> excludeShopItems(Collection<String> itemMetadata) {
        if (!CloudLookUnit.isEnabled())
            return itemMetadata;
        final Collection<ShopItem> shopItems = CloudLookUnit.getShopItems();
        Collection<String> normalItems = new ArrayList<>();
        normalItems.addAll(itemMetadata);
        for (ShopItem event : shopItems) {
            for (String metadata : itemMetadata) {
                if (!TextUtils.isEmpty(event.getGuid()) && event.getGuid().equalsIgnoreCase(metadata)) {
                    normalItems.remove(metadata);
                    break;
                }
            }
        }
        return normalItems;
    }

    private ConsultationLookHowToUnit.ItemActivatedListener itemActivatedListener = null;

    void setItemActivatedListener(ConsultationLookHowToUnit.ItemActivatedListener listener) {
        itemActivatedListener = listener;
    }

    /**
     * Valid positions run from 0 to size - 1.
     */
    boolean isValidPosition(int position) {
        return (position > -1) && position < items.size();
    }

    @Override
    public eu.davidea.flexibleadapter.items.IFlexible getItem(int position) {
        return getLook(position);
    }

    interface TouchListener {
        /**
         * The default listener never consumes the touch.
         */
        TouchListener NONE = TouchListener::ignoreTouch;

        static boolean ignoreTouch(View itemView, MotionEvent event, int position) {
            // will NOT consume the touch by default
            return false;
        }

        boolean onTouch(View itemView, MotionEvent event, int position);
    }

    interface FinishCallback {
        void doFinally();
    }

    /** The touch listener a panel hands to the adapter for its items. */
    interface TouchCallback extends TouchListener {
    }

    /** The look at the position, for the long-press checks of the consultation panel. */
    LookEffectItem.LookItemData getItemData(int position) {
        // Unlike getLook, an invalid position gives null here instead of the first item.
        return isValidPosition(position) ? items.get(position) : null;
    }

    /** Whether the consultation panel's selecting mode is on. */
    private boolean selecting;

    boolean isSelecting() {
        return selecting;
    }

    void setSelecting(boolean selecting) {
        // Each mode change rebinds every row so items can redraw for the new mode.
        this.selecting = selecting;
        notifyDataSetChanged();
    }

    /** Clears the selection and shows the list again from the stored looks. */
    void resetSelection() {
        // The base adapter's selection is cleared, and the stored list is pushed again so rows
        // redraw without it.
        clearSelection();
        updateDataSet(this.items);
    }

    /**
     * Forwards index changes from the live makeup panel to the host's look selection.
     */
    LiveMakeupPanel.LiveMakeupListener selectionListener = new LiveMakeupPanel.LiveMakeupListener() {
        @Override
        public void onIndexChanged(int position) {
            host.onLookSelected(position);
        }
    };
}
