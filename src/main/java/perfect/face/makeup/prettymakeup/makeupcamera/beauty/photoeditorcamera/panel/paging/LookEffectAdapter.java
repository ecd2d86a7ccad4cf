/*
 * Backs the camera look panel by loading look guids through an Rx chain into a PagingUtils key
 * list, mapping flat row positions to those keys, and deleting looks or collections on request.
 * The key list starts with DEFAULT_GUID, followed by promoted collection guids and a divider, then
 * shop items, downloaded looks and default looks. Collections sit at key indices 1 through the
 * payload count and can show sub items as extra rows. findPosition, getItemCount and
 * resolvePosition all walk that same layout, so a change to one needs the others. LookPanelState
 * is shared: it supplies pages, holds disposables and keeps the guid lists filled while loading.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter.LookType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.lang.StringUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.BrandCampaignPreference;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.CloudLookUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.ShopItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.CollectionDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapCollectionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapConfig;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging.LookEffectItem.LookCollection;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging.LookEffectItem.LookItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging.LookEffectItem.OriginalLookItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLookHowToUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

import ui.paging.PagingUtils;

public class LookEffectAdapter<T extends LookItem> extends eu.davidea.flexibleadapter.FlexibleAdapter
    implements PagingUtils.OnPageLoadedListener<LookItem> {
  private static final String TAG = "LookEffectAdapter";
  private static final String DEFAULT_GUID = "default_original_looks";
  private static final String COLLECTION_DIVIDER_GUID = "collection_divider";
  /**
   * Guids whose download is in flight; addPendingDisposable adds them and the download callbacks
   * remove them.
   */
  final Set<String> pendingIds = new HashSet<>();
  /**
   * Created once at construction, so every loadLooks reuses this same shop item source.
   */
  final Single<Collection<ShopItem>> shopItemsObservable = CloudLookUnit.fetchItems();
  final LiveCameraView host;
  private final LookPanelState panelState;
  private boolean visible;
  /**
   * The key that setVisible remembers; getDefaultLookPosition looks its row up.
   */
  private String defaultLookKey = DEFAULT_GUID;
  private PagingUtils<String, LookItem> pagingUtils;
  private ConsultationLookHowToUnit.ItemActivatedListener lookHowToListener;
  /**
   * Volatile because buildItemList reads it on the background scheduler.
   */
  private volatile boolean showCollections = true;
  TouchListener touchListener = TouchListener.DEFAULT_LISTENER;

  LookEffectAdapter(LookPanelState panelState, LiveCameraView host) {
    super(new ArrayList<>());
    this.panelState = panelState;
    this.host = host;
  }

  @Override
  public void onPageLoaded(List list) {
    // Replaces the adapter's data set with each loaded page's list.
    updateDataSet(list);
  }

  LookPanelState getPanelState() {
    return panelState;
  }

  void markPending(String guid) {
    pendingIds.add(guid);
  }

  void unmarkPending(String guid) {
    pendingIds.remove(guid);
  }

  /**
   * Counts display rows while walking the keys: one row per key, plus one row per sub item after
   * the collection's own row for an expanded collection at key indices 1 through the payload
   * count. Example: with keys [default, colA expanded with two children, divider], default is row
   * 0, colA is row 1, its children are rows 2 and 3, and the divider is row 4. Returns -1 for an
   * unknown guid or an empty list.
   */
  public int findPosition(String guid) {
    if (pagingUtils != null && pagingUtils.size() > 0) {
      int pos = 0;
      for (int i = 0; i < pagingUtils.size(); i++) {
        if (StringUtils.isEqual(guid, pagingUtils.getKeys().get(i))) {
          return pos;
        } else {
          // Only key indices 1 through the payload count are checked for collections, which
          // matches the order that buildItemList emits.
          if (!CollectionUtils.isEmpty((Collection) panelState.collectionPayloads)) {
            if (i > 0 && i <= panelState.collectionPayloads.size()) {
              Optional<LookItem> item = pagingUtils.get(i);
              if (item.orNull() instanceof LookCollection) {
                LookCollection collection = (LookCollection) item.orNull();
                if (collection.isExpanded()) {
                  for (LookItem child : collection.getSubItems()) {
                    // Child rows are counted here even when the guid is not among them, so pos
                    // stays right for the keys that follow.
                    pos++;
                    if (StringUtils.isEqual(child.getGuid(), guid)) {
                      return pos;
                    }
                  }
                }
              }
            }
          }
        }
        pos++;
      }
    }
    return -1;
  }

  void setTouchListener(TouchListener listener) {
    this.touchListener = listener;
  }

  void addPendingDisposable(io.reactivex.disposables.Disposable disposable, String guid) {
    markPending(guid);
    panelState.addDisposable(disposable);
  }

  /**
   * Rows are one per key plus each collection's display count; four keys with one collection
   * showing two sub items give six. This count uses getDisplayCount, while findPosition counts sub
   * items only when the collection is expanded.
   */
  @Override
  public int getItemCount() {
    // Zero until applyLookItems has built the key list.
    if (pagingUtils == null) {
      return 0;
    }
    int ret = 0;
    for (int i = 0; i < pagingUtils.size(); i++) {
      if (!CollectionUtils.isEmpty((Collection) panelState.collectionPayloads)) {
        if (i > 0 && i <= panelState.collectionPayloads.size()) {
          Optional<LookItem> item = pagingUtils.get(i);
          if (item.orNull() instanceof LookCollection) {
            LookCollection col = (LookCollection) item.orNull();
            ret += col.getDisplayCount();
          }
        }
      }

      ret++;
    }
    return ret;
  }

  public int getLookCount() {
    return pagingUtils != null ? pagingUtils.size() : 0;
  }

  @Override
  public eu.davidea.flexibleadapter.items.IFlexible getItem(int position) {
    return getLookItem(position);
  }

  /**
   * The first selected position, or -1 when nothing is selected.
   */
  public int getSelectedPosition() {
    return getSelectedItemCount() > 0 ? (Integer) getSelectedPositions().get(0) : -1;
  }

  public int getDefaultLookPosition() {
    return findPosition(defaultLookKey);
  }

  /**
   * An out-of-range position clears the selection. Otherwise the row's selection is toggled, all
   * rows are redrawn, and the listener is told the row's guid.
   */
  void selectPosition(int pos) {
    if (!isValidPosition(pos)) {
      clearSelection();
      return;
    }
    toggleSelection(pos);
    notifyDataSetChanged();

    LookItem item = getLookItem(pos);
    String guid = item != null ? item.getGuid() : "";

    if (lookHowToListener != null) {
      lookHowToListener.onItemActivated(guid);
    }
  }

  /*
    Returns two values: first is the index in the paging list, second the index
    inside an expanded collection (-1 when the position is not a collection child).
   */
  private Pair<Integer, Integer> resolvePosition(int position) {
    // Walks the keys the same way getItemCount does, with idx holding the row of the current key.
    // A collection claims its own row and its display count of rows after it. With keys [default,
    // colA showing two], row 0 gives (0, -1), row 1 gives (1, -1), rows 2 and 3 give (1, 0) and
    // (1, 1), and row 4 gives (2, -1). Rows past the end give (-1, -1).
    int idx = 0;
    for (int i = 0; i < getLookCount(); i++) {
      if (!CollectionUtils.isEmpty((Collection) panelState.collectionPayloads)) {
        if (i > 0 && i <= panelState.collectionPayloads.size()) {
          Optional<LookItem> item = pagingUtils.get(i);
          if (item.orNull() instanceof LookCollection) {
            LookCollection col = (LookCollection) item.orNull();
            // This is tested before the idx check, so the collection's own row resolves here with
            // a second index of -1.
            if (col.getDisplayCount() + idx >= position) {
              return new Pair<>(i, position - idx - 1);
            } else {
              idx += col.getDisplayCount();
            }
          }
        }
      }

      if (idx == position) {
        return new Pair<>(i, -1);
      }
      idx++;
    }

    return new Pair<>(-1, -1);
  }

  /**
   * Rows that resolve to no key, keys whose item is not loaded yet, and failures all give an
   * OriginalLookItem placeholder instead of null.
   */
  public LookItem getLookItem(int position) {
    Pair<Integer, Integer> pair = resolvePosition(position);
    if (pair.first >= 0) {
      Optional<LookItem> lookOpt = pagingUtils.get(pair.first);
      if (pair.second >= 0
          && lookOpt.isPresent()
          && lookOpt.get() instanceof LookCollection) {
        return ((LookCollection) lookOpt.get()).getSubItems().get(pair.second);
      }

      try {
        // An absent item means its page has not loaded, so the placeholder takes the key's guid.
        // DEFAULT_GUID is used instead when the index fails isValidPosition, which checks against
        // the row count.
        return lookOpt.isPresent() ? lookOpt.get() : new OriginalLookItem(isValidPosition(pair
            .first)
            ? pagingUtils.getKeys().get(pair.first) : DEFAULT_GUID);
      } catch (Throwable e) {
        Log.logThrowable(TAG, "", e);
        return new OriginalLookItem(DEFAULT_GUID);
      }
    } else {
      return new OriginalLookItem(DEFAULT_GUID);
    }
  }

  public void setItemChecked(int position, boolean checked) {
    StringUtils.checkNotNull(getLookItem(position)).setChecked(checked);
  }

  String getLookId(int position) {
    return StringUtils.checkNotNull(getLookItem(position)).getLookId();
  }

  /**
   * A null item finishes at once. Collection items go to deleteCollection, and all other types go
   * to downloadLook, which deletes the look; both paths call the callback once the row is handled.
   */
  void loadItem(int pos, FinishCallback callback) {
    final LookItem item = getLookItem(pos);
    if (item == null) {
      callback.doFinally();
    } else if (item.type == LookType.MAKEUP_COLLECTION) {
      deleteCollection(item, pos, callback);
    } else {
      downloadLook(item, pos, callback);
    }
  }

  /**
   * Deletes the look through PanelDataCenter, passing whether it came from a download. The result
   * is observed on the main thread, and doFinally runs finishDelete after success or error, so the
   * row is removed either way. The panel state holds the subscription.
   */
  private void downloadLook(final LookItem item, final int pos, final FinishCallback callback) {
    panelState.addDisposable(

        PanelDataCenter
            .deleteLook(item.getGuid(), item.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doFinally(() -> finishDelete(item, pos, callback))
            .subscribe(
                this::onDeleteSucceeded,
                LookEffectAdapter::onDeleteError));
  }

  /**
   * Runs on the main thread after the delete ends. The row is removed only if its key was still in
   * the paging list. Removable cloud looks also leave CloudLookUnit, and the divider is tidied
   * when the panel state asks, all before the callback runs.
   */
  private void finishDelete(final LookItem item, final int pos, final FinishCallback finishCallback) throws Exception {
    item.setNew(false);
    if (pagingUtils.remove(item.getGuid())) {
      removeItem(pos);
    }
    if (item.isRemovable() && CloudLookUnit.contains(item.getGuid())) {
      CloudLookUnit.remove(item.getGuid());
    }
    if (panelState.shouldCleanupDivider()) {
      cleanupDivider();
    }
    finishCallback.doFinally();
  }

  /**
   * Hides the red dot only when the deletion reports that everything was deleted.
   */
  private void onDeleteSucceeded(Boolean allDeleted) throws Exception {
    Log.log(TAG, "deleteItem succeed hide red dot: " + allDeleted);
    if (allDeleted) {
      panelState.setRedDotVisible(false);
    }
  }

  private static void onDeleteError(Throwable error) throws Exception {
    Log.e(TAG, "deleteItem error: ", error);
  }

  /**
   * Deletes the collection and ignores its result; removeLookItem runs on the main thread after
   * success or error.
   */
  private void deleteCollection(final LookItem item, final int pos, final FinishCallback
      finishCallback) {
    panelState.addDisposable(
        PanelDataCenter.deleteCollection(item.getGuid())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doFinally(() -> removeLookItem(item, pos, finishCallback))
            .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxUtils.ERROR_CONSUMER));
  }

  /**
   * Unlike finishDelete, this always tidies the divider and drops the collection's preference
   * entry.
   */
  private void removeLookItem(final LookItem item, final int pos, final FinishCallback finishCallback) throws Exception {
    if (pagingUtils.remove(item.getGuid())) {
      removeItem(pos);
    }

    cleanupDivider();
    PreferenceHelper.removeCollection(item.getGuid());
    finishCallback.doFinally();
  }

  /**
   * First removes a trailing DIVIDER sub item from the collection in the row just above the
   * divider; a divider at row 0 or 1, or no divider at all, skips this step. Then it drops the
   * divider key when it is the last key or sits at index 1 right after DEFAULT_GUID, where it
   * separates nothing. Assumes the key list is not empty.
   */
  private void cleanupDivider() {
    int dividerPos = findPosition(COLLECTION_DIVIDER_GUID);

    int lastCollection = dividerPos - 1;
    if (lastCollection > 0) {
      LookItem item = getLookItem(lastCollection);
      if (item != null && item.type == LookType.MAKEUP_COLLECTION) {
        LookCollection col = (LookCollection) item;
        LookItem divider = col.getSubItems().get(col.getSubItems().size() - 1);
        if (divider.type == LookType.DIVIDER) {
          col.getSubItems().remove(divider);
        }
      }
    }

    if (StringUtils.isEqual(pagingUtils.getKeys().get(pagingUtils.size() - 1), COLLECTION_DIVIDER_GUID)
        || (pagingUtils.getKeys().size() > 1
        && StringUtils.isEqual(pagingUtils.getKeys().get(1), COLLECTION_DIVIDER_GUID))) {
      pagingUtils.remove(COLLECTION_DIVIDER_GUID);
      removeItem(dividerPos);
    }
  }

  /**
   * Acts only when isDeleteMode reports true.
   */
  void hideItemNewMark(int pos) {
    if (!isDeleteMode()) {
      return;
    }
    final LookItem item = getLookItem(pos);
    if (item == null) {
      return;
    }

    item.setNew(false);
  }

  /**
   * Rebuilds the expected key list in buildItemList's order. Outside consultation mode, that means
   * collections with their enabled children and a divider when nothing is purchased, plus shop
   * items. Downloaded looks that are not shop items and default looks follow in every mode.
   */
  Single<Boolean> checkItemsChanged() {
    final List<String> newIds = new ArrayList<>();
    if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
      if (showCollections && !IAPInfo.getInstance().isPurchased()) {
        final List<String> collectionSet = collectEnabledIds();
        newIds.addAll(collectionSet);
        if (!CollectionUtils.isEmpty((Collection) collectionSet)) {
          newIds.add(COLLECTION_DIVIDER_GUID);
        }
      }
      newIds.addAll(getShopItemIds());
    }
    newIds.addAll(excludeShopItems(PanelDataCenter.getLookGuids(getLookTypeNames(),
        ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(), PanelDataCenter.SupportMode.LIVE.name()),
        YMKPrimitiveData.SourceType.DOWNLOAD)));
    newIds.addAll(PanelDataCenter.getLookIdsBySource(ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT),
        ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)));

    // The minus one drops the DEFAULT_GUID row that applyLookItems prepends. A size mismatch
    // answers true at once; otherwise the selected look's data version is compared on the
    // background scheduler.
    if (newIds.size() != getItemCount() - 1) {
      return Single.just(true);
    }

    return Single.fromCallable(this::isCurrentLookChanged)
        .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
  }

  /**
   * For each promoted collection, adds its guid and then each sub item whose download readiness
   * matches its checked state. A collection that does not resolve to a loaded row gives an
   * OriginalLookItem, including for findPosition's -1, and so contributes only its own guid.
   * blockingGet waits on the calling thread for each sub item.
   */
  protected List<String> collectEnabledIds() {
    final List<String> ids = new ArrayList<>();

    for (IapCollectionHelper.CollectionPayload pyl : panelState.collectionPayloads) {
      ids.add(pyl.getPayload().collectionGUID);
      int pos = findPosition(pyl.getPayload().collectionGUID);

      LookItem artist = getLookItem(pos);
      if (artist instanceof OriginalLookItem) {
        continue;
      }

      LookCollection collection = (LookCollection) getLookItem(pos);
      if (collection != null) {
        for (LookItem item : collection.getSubItems()) {
          final boolean collectionItemReady = CollectionDownloader.isCollectionReady(
              item.getGuid()).blockingGet();
          if (collectionItemReady == item.isChecked()) {
            ids.add(item.getGuid());
          }
        }
      }
    }
    return ids;
  }

  /**
   * Reloads the guids of the default and downloaded sources and compares them with those stored by
   * the last load.
   */
  Single<Boolean> checkListChanged() {
    return PanelDataCenter.loadGuidsBySourceTypes(getSourceTypeNames())
        .flatMap(this::hasListChanged);
  }

  private Single<Boolean> hasListChanged(List<String> guids) {
    // True when the sizes differ or a stored guid is missing; stored [a, b] against [a, c] counts
    // as a change.
    return Single.just(guids.size() != panelState.sourceGuids.size()
        || !guids.containsAll(panelState.sourceGuids));
  }

  List<String> getSourceTypeNames() {
    return Lists.newArrayList(YMKPrimitiveData.SourceType.DEFAULT.name(), YMKPrimitiveData.SourceType.DOWNLOAD.name());
  }

  /**
   * Compares the selected look's data version with the database's version. Both are read with
   * blocking calls; checkItemsChanged runs this on the background scheduler.
   */
  private boolean isCurrentLookChanged() {
    LookItem lookItem = getLookItem(getSelectedPosition());
    if (lookItem == null) {
      return false;
    }

    final String versionOfSelected = lookItem.getDataVersion().blockingGet();
    final String versionOfDatabase = PanelDataCenter.getDataVersion(lookItem.getGuid()).blockingGet();
    return !versionOfSelected.equals(versionOfDatabase);
  }

  /**
   * Clears the current keys, then runs the load stages in order, each filling panelState for the
   * next: shop items, purchase refresh, source guids, then promotions and look guids. Emits the
   * key list without DEFAULT_GUID; defer reads the shared shop item source only when subscribed.
   */
  Single<List<String>> loadLooks() {
    if (pagingUtils != null) {
      pagingUtils.clear();
    }

    return Single.defer(this::getShopItemsObservable)
        .flatMap(this::reloadPurchases)
        .flatMap(this::loadSources)
        .flatMap(this::loadIapAndLooks);
  }

  private Single<Collection<ShopItem>> getShopItemsObservable() throws Exception {
    return shopItemsObservable;
  }

  /**
   * Resets the shop item ids from CloudLookUnit when it is enabled, then emits true once the IAP
   * refresh completes. The Boolean only carries the chain along.
   */
  private SingleSource<Boolean> reloadPurchases(final Collection<ShopItem> shops) throws Exception {
    panelState.shopItemIds.clear();
    if (CloudLookUnit.isEnabled()) {
      panelState.shopItemIds.addAll(getShopItemIds());
    }
    return IapManager.getInstance().refresh().andThen(Single.just(true));
  }

  private SingleSource<Boolean> loadSources(final Boolean dummy) throws Exception {
    return PanelDataCenter.loadGuidsBySourceTypes(getSourceTypeNames())
        .map(sources -> storeSources(dummy, sources));
  }

  /**
   * Stores the source guids that checkListChanged later compares against, and passes the Boolean
   * on unchanged.
   */
  private Boolean storeSources(Boolean dummy, List<String> sources) throws Exception {
    panelState.sourceGuids.clear();
    panelState.sourceGuids.addAll(sources);
    return dummy;
  }

  /**
   * Promoted collections are loaded only while nothing is purchased, so a purchase empties the
   * collection section.
   */
  private SingleSource<List<String>> loadIapAndLooks(Boolean dummy) throws Exception {
    panelState.collectionPayloads.clear();
    if (!IAPInfo.getInstance().isPurchased()) {
      panelState.collectionPayloads.addAll(
          IapManager.getPromotions(ShopItem.PromotionPlace.PROMOTE_NATURAL));
    }

    return PanelDataCenter.loadLookGuids(getLookTypeNames(),
        ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(), PanelDataCenter.SupportMode.LIVE.name()),
        YMKPrimitiveData.SourceType.DOWNLOAD)
        .observeOn(AppContextHolder.BACKGROUND_SCHEDULER)
        .map(this::buildItemList);
  }

  /**
   * Order: collection guids, the divider when there are payloads and collections are shown, shop
   * items, downloads minus shop items, then defaults, which stay empty unless
   * isConsultationEnabled. With payload c1, shop s1, downloads [s1, d1] and defaults [x], the
   * result is [c1, divider, s1, d1, x].
   */
  private List<String> buildItemList(List<String> guids) throws Exception {
    final List<String> defaultIds = isConsultationEnabled() ?
        PanelDataCenter.getLookIdsBySource(ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT),
            ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)) :
        Collections.emptyList();

    panelState.downloadGuids.clear();
    panelState.downloadGuids.addAll(excludeShopItems(guids));
    panelState.defaultGuids.clear();
    panelState.defaultGuids.addAll(defaultIds);

    final List<String> newIds = new LinkedList<>();

    if (showCollections) {
      for (IapCollectionHelper.CollectionPayload pyl : panelState.collectionPayloads) {
        newIds.add(pyl.getPayload().collectionGUID);
      }
      if (!CollectionUtils.isEmpty((Collection) panelState.collectionPayloads)) {
        newIds.add(COLLECTION_DIVIDER_GUID);
      }
    }

    newIds.addAll(panelState.shopItemIds);
    newIds.addAll(panelState.downloadGuids);
    newIds.addAll(panelState.defaultGuids);
    return newIds;
  }

  /**
   * Every look type key except USERMADE.
   */
  private static List<String> getLookTypeNames() {
    PanelDataCenter.LookType[] types = PanelDataCenter.LookType.values();
    ImmutableList.Builder<String> collections = new ImmutableList.Builder<>();
    for (PanelDataCenter.LookType collection : types) {
      if (collection != PanelDataCenter.LookType.USERMADE) {
        collections.add(collection.getKey());
      }
    }
    return collections.build();
  }

  /**
   * The IAP config loads first. Looks then load on the background scheduler and are applied on the
   * main thread; ignoreElement completes even when applyLookItems returns false.
   */
  io.reactivex.Completable loadAndApply() {
    return IapConfig.IapConfigHolder.load().andThen(
        loadLooks()
            .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .map(this::applyLookItems)
            .ignoreElement());
  }

  /**
   * Keeps the selected guid before swapping the key list, then reselects by guid, so the selection
   * follows the look to its new row. The panel state serves as both the page source and the load
   * callback.
   */
  private boolean applyLookItems(List<String> source) {
    try {
      final LookItem selected = getSelectedPosition() != -1 ? getLookItem(getSelectedPosition())
          : null;
      final String applyId = selected != null ? selected.getGuid() : "";

      final List<String> sourceList = new LinkedList<>();
      // DEFAULT_GUID leads the list, which is why collections start at key index 1.
      sourceList.add(DEFAULT_GUID);
      sourceList.addAll(source);
      pagingUtils = new PagingUtils<>(sourceList, panelState);
      pagingUtils.setLoadCallback(panelState);
      pagingUtils.setOnPageLoadedListener(this);

      if (!TextUtils.isEmpty(applyId)) {
        selectPosition(findPosition(applyId));
      }

      return true;
    } catch (Throwable e) {
      Log.d(TAG, "setLookItems failed! ", e);
      return false;
    }
  }

  /**
   * True when the app is not in consultation mode or consultation is active, and no brand campaign
   * is active.
   */
  private static boolean isConsultationEnabled() {
    return (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()
        || ConsultationModeUnit.getInstance().isActive())
        && !BrandCampaignPreference.getInstance().isActive();
  }

  boolean isVisible() {
    return visible;
  }

  /**
   * On show, stores the top-level key of the selected row as defaultLookKey; for a collection sub
   * item, that is the collection's key. Shown means MODE_IDLE and hidden means MODE_SINGLE.
   * Showing needs the key list to exist already.
   */
  void setVisible(boolean visible) {
    this.visible = visible;
    //update last look key;
    if (visible && !CollectionUtils.isEmpty((Collection) pagingUtils.getKeys())) {
      final int selected = getSelectedPosition();
      final int pos = selected > -1 ? resolvePosition(selected).first : -1;
      if (pos > -1 && pos < pagingUtils.size()) {
        defaultLookKey = pagingUtils.getKeys().get(pos);
      }
    }
    setMode(!visible ? MODE_SINGLE : MODE_IDLE);
    notifyDataSetChanged();
  }

  io.reactivex.Observable<List<YMKPrimitiveData.Item>> getPrimitiveDataItems() {
    return PanelDataCenter.loadPrimitiveData(pagingUtils.getKeys());
  }

  public static boolean isCustomItem(YMKPrimitiveData.Item item) {
    return item.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
  }

  private static Collection<String> getShopItemIds() {
    final Collection<String> ids = new ArrayList<>();
    for (ShopItem item : CloudLookUnit.getShopItems()) {
      ids.add(item.getGuid());
    }
    return ids;
  }

  /**
   * Returns ids unchanged when cloud looks are off. Otherwise it drops one case-insensitive match
   * for each shop guid: ids [A1, b2] with shop guid a1 give [b2]. Empty shop guids match nothing.
   */
  private static Collection<String> excludeShopItems(Collection<String> ids) {
    if (!CloudLookUnit.isEnabled()) {
      return ids;
    }

    final Collection<ShopItem> shopItems = CloudLookUnit.getShopItems();
    final Collection<String> excludes = new ArrayList<>();
    excludes.addAll(ids);

    for (ShopItem item : shopItems) {
      for (String guid : ids) {
        if (!TextUtils.isEmpty(item.getGuid()) && item.getGuid().equalsIgnoreCase(guid)) {
          excludes.remove(guid);
          break;
        }
      }
    }

    return excludes;
  }

  void setLookHowToListener(ConsultationLookHowToUnit.ItemActivatedListener listener) {
    lookHowToListener = listener;
  }

  /**
   * Checks against display rows, which include sub item rows.
   */
  boolean isValidPosition(int position) {
    return position > -1 && position < getItemCount();
  }

  void setShowCollections(boolean showCollections) {
    this.showCollections = showCollections;
  }

  boolean isShowCollections() {
    return showCollections;
  }

  boolean isDeleteMode() {
    return false;
  }

  /** How the items show: compact items hide their names. */
  static final class Settings {
    private boolean compactMode;

    boolean isCompactMode() {
      return compactMode;
    }

    void setCompactMode(boolean compactMode) {
      this.compactMode = compactMode;
    }
  }

  final Settings settings = new Settings();
  /** The guids with a download observed by their item: the pending ids. */
  final Set<String> downloadingGuids = pendingIds;
  /** Told of clicks on the items (a click on a look not here yet starts its download). */
  eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener itemClickListener;

  /** The panel state, which knows whether the looks are loaded. */
  LookPanelState getState() {
    return panelState;
  }

  /** Keeps the download's subscription and marks the guid pending until it ends. */
  void addDownload(io.reactivex.disposables.Disposable download, String guid) {
    addPendingDisposable(download, guid);
  }

  /** The number of rows the panel shows. */
  int getPanelSize() {
    return getItemCount();
  }

  /**
   * Loads the looks again and shows them; the load starts at once, and the returned completable
   * tells its end.
   */
  io.reactivex.Completable refresh() {
    // cache shares the single run started here, so a caller subscribing to the result does not
    // trigger a second load. Rows are redrawn after it completes.
    final io.reactivex.Completable task = loadAndApply().doOnComplete(this::notifyDataSetChanged).cache();
    panelState.addDisposable(task.subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxUtils.ERROR_CONSUMER));
    return task;
  }

  interface TouchListener {
    /**
     * The default listener consumes no touch.
     */
    TouchListener DEFAULT_LISTENER = TouchListener::onTouchDefault;

    static boolean onTouchDefault(View view, MotionEvent motionEvent, int position) {
      return false;
    }

    boolean onTouch(View view, MotionEvent event, int position);
  }

  interface FinishCallback {
    void doFinally();
  }
}
