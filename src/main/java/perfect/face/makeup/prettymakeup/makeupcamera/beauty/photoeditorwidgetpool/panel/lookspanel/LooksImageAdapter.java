/*
 * Feeds a RecyclerView with the makeup looks of one category, chosen by Mode, and binds each row's
 * image, lock, download, flag and check state. Rows come from three lists read in a fixed order:
 * front specials, then deletable looks, then defaults. An expanded collection row adds its
 * sub-looks right after itself, so adapter positions are mapped back through locateItem. setMode
 * starts a loader on a single-thread executor that fills the lists in the background and applies
 * them on the main thread, often in two passes, while loadLooks/setLooks rebuild them as a
 * snapshot and mergeCallback puts newly saved looks on top.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.pf.common.callback.CallbackAdapter;
import com.pf.common.callback.CallbackBinder;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkManager;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.download.DownloadProgress;
import com.pf.common.network.download.NetworkDownloadProgress;
import com.pf.common.rx.RxUtils;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.ymk.model.YMKPrimitiveData.Look;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;
import com.pf.ymk.template.TemplateInfo;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ResultCallback;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.EventTemplate;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.event.EventTemplateDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemsResponse.ResponseItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.BrandCampaignPreference;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchDefaults;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview.MoreViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter.ImageType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter.LookType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter.SupportMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.CloudLookUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.ShopItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LookDownloadUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MakeupImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SoftInputUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SoftInputUtils.CancelType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SoftInputUtils.CheckResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.CollectionDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPPromotionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapCollectionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapCollectionHelper.CollectionPayload;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.MoreMakeupActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLookHowToUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

/**
 * Extends FlexibleAdapter but answers getItemCount and getItem from its own lists rather than from
 * the library's item list, so every position handled here is an expanded position as counted by
 * getExpandedCount.
 */
public class LooksImageAdapter<T extends LooksImageAdapter.LookItem> extends FlexibleAdapter {
  private static final String TAG = "LooksImageAdapter";
  /**
   * One worker thread: loaders and response refreshes run one after another in the order they were
   * submitted, and a RefreshLoader is submitted only when its DefaultLoader's result has been
   * applied on the main thread.
   */
  private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(1);
  /**
   * Removed from the default lists outside consultation mode; in NATURAL mode the same look is
   * added once at the end of the front block as thumbLook.
   */
  private static final String THUMB_LIVE_GUID = "thumb_live_1";
  /**
   * Static, so shared by every adapter instance; in the code shown it is written only through
   * setCachedIndex.
   */
  private static int cachedIndex = -1;
  private final RecyclerView recyclerView;
  private final ClickListener clickListener;
  private final LongClickListener longClickListener;
  private final ClickThrottle clickThrottle;
  private final ImageLoader2 imageLoader;
  /**
   * Server response items keyed by guid; every lookup lowercases the guid first, so matches rely
   * on the keys being lowercase.
   */
  private final Map<String, ResponseItem> responseMap = new HashMap<>();
  /**
   * First block of base positions. Loaders put the default look at index 0 and any promoted
   * collections at 1..n right after it, which locateItem depends on; dividers, downloaded shop
   * looks and the thumb look follow.
   */
  private final List<LookItem> frontSpecialLooks = new CopyOnWriteArrayList<>();
  /**
   * Last block of base positions, after the deletable looks: the mode's built-in looks.
   */
  private final List<LookItem> defaultLooks = new CopyOnWriteArrayList<>();
  /**
   * Middle block of base positions, newest look first; mergeCallback also moves merged looks to
   * index 0.
   */
  private final List<LookItem> deletableLooks = new CopyOnWriteArrayList<>();
  /**
   * Looks added by mergeCallback. startLoader passes them as excludeLooks so the loader does not
   * list them again, and buildLooks puts them ahead of the server looks in their own order.
   */
  private final List<LookItem> pendingLooks = new CopyOnWriteArrayList<>();
  /**
   * Guids shown as locked outside consultation mode; each loader outside consultation mode
   * replaces the whole list with the user-look guids.
   */
  private final List<String> lockedGuids = new CopyOnWriteArrayList<>();
  /**
   * CollectionLook rows that are also in frontSpecialLooks; getExpandedCount matches them by guid
   * and casts them, so every entry must be a CollectionLook.
   */
  private final List<LookItem> promotedLooks = new CopyOnWriteArrayList<>();
  /**
   * Guids whose running download task already has a subscriber from startDownload, so rebinding a
   * row with a live task does not subscribe a second time.
   */
  private final Set<String> downloadingGuids = new HashSet<>();
  /**
   * Receives metadata of looks saved elsewhere, merges the makeup looks into pendingLooks and the
   * top of deletableLooks, then redraws every row; errors and cancels are ignored.
   */
  private final ResultCallback<List<MakeupItemMetadata>, Object, Object> mergeCallback =
      new ResultCallback<List<MakeupItemMetadata>, Object, Object>() {

        @Override
        public void onResult(List<MakeupItemMetadata> result) {
          // A null result changes no list and triggers no redraw.
          if (result == null) {
            return;
          }

          // Entries that are not makeup looks, or whose template guid already matches a deletable
          // look, are skipped.
          for (MakeupItemMetadata metadata : result) {
            if (!metadata.isMakeupLook()
                || containsDeletable(metadata.getTemplateGuid())) {
              continue;
            }

            Look newLook = TemplateUtils.toLook(metadata);
            if (metadata.isMakeupLook()) {
              pendingLooks.add(new LookItem(newLook));
              // The index is looked up in deletableLooks itself, not as an expanded adapter
              // position.
              int index = indexOfDeletable(metadata.getGuid());
              // A look not yet listed goes on top; one already listed is moved to index 0, so
              // merging C into [A, B, C] gives [C, A, B].
              if (index == -1) {
                deletableLooks.add(0, new LookItem(newLook));
              } else {
                LookItem item = deletableLooks.get(index);
                deletableLooks.remove(index);
                deletableLooks.add(0, item);
              }
            }
          }

          // Posted to the main looper so the notify runs on the UI thread, whichever thread
          // delivered the result.
          new Handler(Looper.getMainLooper()).post(this::refreshAdapter);
        }

        private void refreshAdapter() {
          LooksImageAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onError(Object error) {
        }

        @Override
        public void onCancel(Object cancel) {
        }
      };
  /**
   * Read by canQuickSelect; setPremiumEnabled redraws all rows on every call.
   */
  private boolean premiumEnabled;
  /**
   * Set only by ConsultationLoader when a look for the current language exists; while true,
   * loadLooks hands back the current lists instead of rebuilding them.
   */
  private boolean hasSpecialLook;
  /**
   * Set once, by markInitialized after the RefreshLoader pass is applied.
   */
  private boolean initialized;
  /**
   * Expanded position of the selected row, or -1 for none; setMode resets it.
   */
  private int selectedPosition;
  private LoadListener loadListener;
  protected Context context;
  private ClickListener quickClickListener;
  private ConsultationLookHowToUnit.ItemActivatedListener itemActivatedListener;
  /**
   * Starts as NO_OP, which consumes no touch events.
   */
  private TouchListener touchListener = TouchListener.NO_OP;
  /**
   * Returned by isEnabled for every position alike.
   */
  private boolean itemsEnabled = true;
  private boolean editMode;
  /**
   * Null until setMode; while null, getLookType is NONE and loadLooks returns the current lists.
   */
  private Mode mode;

  /**
   * context must be an Activity for the image loader and a BaseFragmentActivity for the later
   * calls that cast it. No items are built here: only the server response map is requested, and
   * nothing is listed until setMode starts a loader.
   */
  public LooksImageAdapter(final Context context, final RecyclerView recyclerView,
                           final ClickListener clickListener,
                           final LongClickListener longClickListener, final ClickThrottle clickThrottle) {

    // The library's own item list starts empty; getItemCount and getItem are overridden to read
    // the adapter's lists instead.
    super(new ArrayList<>());
    this.context = context;
    selectedPosition = -1;
    imageLoader = ImageLoader2.forActivity((Activity) context);
    this.recyclerView = recyclerView;
    this.clickListener = clickListener;
    this.longClickListener = longClickListener;
    this.clickThrottle = clickThrottle;
    loadResponseMap();
  }

  /**
   * Maps an expanded position to (base index, sub-index), where sub-index -1 means the base row
   * itself, by walking the base rows and adding the visible sub-rows of expanded promoted
   * collections. Example: default look at 0 and an expanded collection at base 1 with 3 sub-looks;
   * position 1 gives (1, -1), 2 gives (1, 0), 4 gives (1, 2), and 5 gives (2, -1). A position past
   * the end gives (-1, -1).
   */
  private Pair<Integer, Integer> locateItem(int position) {
    int currentPosition = 0;
    for (int i = 0; i < getBaseCount(); i++) {
      // Only base indexes 1..promotedLooks.size() are tested, since loaders place the promoted
      // collections right after the default look at index 0.
      if (!CollectionUtils.isEmpty(promotedLooks) && i > 0 && i <= promotedLooks.size()) {
        LookItem item = frontSpecialLooks.get(i);
        if (item instanceof CollectionLook) {
          CollectionLook collectionLook = (CollectionLook) item;
          // Tested before the plain match below: position - currentPosition - 1 is -1 for the
          // header and 0 and up for its sub-looks; a collapsed collection adds no sub-rows and so
          // only matches its header.
          if (collectionLook.getVisibleCount() + currentPosition >= position) {
            return new Pair<>(i, position - currentPosition - 1);
          } else {
            currentPosition += collectionLook.getVisibleCount();
          }
        }
      }

      if (currentPosition == position) {
        return new Pair<>(i, -1);
      }

      currentPosition += 1;
    }
    return new Pair<>(-1, -1);
  }

  @Override
  public int getItemCount() {
    // Counts expanded rows, not the library's item list.
    return getExpandedCount();
  }

  @Override
  public IFlexible getItem(final int position) {
    // Reads the adapter's own lists through locateItem.
    return getLookItem(position);
  }

  /**
   * Resolves an expanded position to a front special, a sub-look of an expanded collection, a
   * deletable item or a default item, in that block order. Negative positions give a new NONE
   * item. A position past the end gets (-1, -1) from locateItem; the list access then throws and
   * is caught, also giving a NONE item.
   */
  public LookItem getLookItem(final int position) {
    if (position < 0) {
      return new LookItem(Look.NONE);
    }

    try {
      Pair<Integer, Integer> itemPosition = locateItem(position);
      int collectionPosition = itemPosition.first;
      int subPosition = itemPosition.second;
      if (collectionPosition < frontSpecialLooks.size()) {
        if (subPosition > -1) {
          return ((CollectionLook) frontSpecialLooks.get(collectionPosition)).getSubItems()
              .get(subPosition);
        }
        return frontSpecialLooks.get(collectionPosition);
      }
      // Base indexes past the front block are shifted into the deletable block, then into the
      // default block; with 3 front and 2 deletable items, base index 6 is defaultLooks[1].
      collectionPosition -= frontSpecialLooks.size();
      if (collectionPosition < deletableLooks.size()) {
        return deletableLooks.get(collectionPosition);
      }
      collectionPosition -= deletableLooks.size();
      if (collectionPosition < defaultLooks.size()) {
        return defaultLooks.get(collectionPosition);
      }
    } catch (Throwable ex) {
      Log.d(TAG, "", ex);
      return new LookItem(Look.NONE);
    }
    return new LookItem(Look.NONE);
  }

  /**
   * Base rows only, in display order, without sub-looks of expanded collections; loaders push this
   * list through updateDataSet.
   */
  public List<LookItem> getAllLooks() {
    final List<LookItem> results = new ArrayList<>();
    results.addAll(frontSpecialLooks);
    results.addAll(deletableLooks);
    results.addAll(defaultLooks);
    return results;
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<LookItem> getPromotedLooks() {
    return promotedLooks;
  }

  /**
   * Clears the selection and starts a new background load for the mode; the lists change only when
   * the loader's result is applied on the main thread.
   */
  public void setMode(final Mode mode) {
    this.mode = mode;
    selectedPosition = -1;
    startLoader();
  }

  public void setTouchListener(final TouchListener touchListener) {
    this.touchListener = touchListener;
  }

  /**
   * Base count plus, for each front item whose guid matches a promoted look, that collection's
   * visible sub-looks. Example: default look and one expanded collection with 4 sub-looks in
   * front, 3 deletables, no defaults: 2 + 3 + 4 = 9.
   */
  public int getExpandedCount() {
    int count = frontSpecialLooks.size() + deletableLooks.size() + defaultLooks.size();
    for (int i = 0; i < frontSpecialLooks.size(); i++) {
      for (LookItem item : promotedLooks) {
        if (Objects.equals(item.data.getGuid(), frontSpecialLooks.get(
            i).data.getGuid())) {
          count += ((CollectionLook) item).getVisibleCount();
        }
      }
    }
    return count;
  }

  public int getBaseCount() {
    return frontSpecialLooks.size() + deletableLooks.size() + defaultLooks.size();
  }

  /**
   * Deletable looks plus downloaded front items; buildLooks compares this with its own new count
   * to decide whether the promoted collections must be rebuilt.
   */
  private int countDeletable() {
    int count = deletableLooks.size();
    for (final LookItem it : frontSpecialLooks) {
      if (it.getData().isDownloaded()) {
        count += 1;
      }
    }
    return count;
  }

  /**
   * getLookItem already yields a NONE item for unknown positions; the null branch falls back to
   * Look.NONE as well.
   */
  public Look getLookData(final int position) {
    final LookItem item = getLookItem(position);
    return item != null ? item.data : Look.NONE;
  }

  public String getGuid(final int position) {
    final LookItem item = getLookItem(position);
    if (item == null) {
      return null;
    }
    return item.data.getGuid();
  }

  /**
   * Locks are never shown in consultation mode.
   */
  private boolean isLockedForDisplay(final String guid) {
    return !QuickLaunchDefaults.isConsultationMode() && isGuidLocked(guid);
  }

  /**
   * Quick selection is offered only in consultation mode, with premium enabled, on a row that
   * isDeletable accepts.
   */
  private boolean canQuickSelect(final int position) {
    return QuickLaunchDefaults.isConsultationMode() && isPremiumEnabled() && isDeletable(position);
  }

  /**
   * A cloud look stays behind the shop entry while the holder reports it as not yet unlocked.
   */
  private static boolean isBlockedByShop(final LooksViewHolder holder, final String guid) {
    return !holder.isUnlocked() && CloudLookUnit.isCloudLook(guid);
  }

  private boolean isGuidLocked(final String guid) {
    return lockedGuids.contains(guid);
  }

  public boolean isLockedAt(final int position) {
    return isGuidLocked(getLookData(position).getGuid());
  }

  /**
   * Adds a guid only once; a duplicate add is ignored.
   */
  public void lockGuid(final String guid) {
    if (!lockedGuids.contains(guid)) {
      lockedGuids.add(guid);
    }
  }

  public void unlockGuid(final String guid) {
    lockedGuids.remove(guid);
  }

  /**
   * Skipped in consultation mode. The fetched map is merged into responseMap, so entries are
   * overwritten by key but never removed, and a failure leaves the map as it is.
   */
  private void loadResponseMap() {
    if (QuickLaunchDefaults.isConsultationMode()) {
      return;
    }
    CallbackBinder.bind(MakeupImageLoader.fetchResponseMap(), new CallbackAdapter() {
      @Override
      public void onSuccess(final Object result) {
        putResponses((Map<String, ResponseItem>) result);
      }

      @Override
      public void onFailure(final Throwable t) {
      }

      public void putResponses(final Map<String, ResponseItem> responses) {
        if (responses != null) {
          responseMap.putAll(responses);
        }
      }
    });
  }

  /**
   * Runs on EXECUTOR after RefreshLoader applies its result; it issues at most one new response
   * fetch per call, stopping at the first look that meets the test.
   */
  private void refreshResponseIfMissing() {
    final List<LookItem> allLooks = getAllLooks();
    for (int i = 0; i < allLooks.size(); i++) {
      if (allLooks.get(i) == null
          || responseMap.containsKey(allLooks.get(i).getData().getGuid().toLowerCase())) {
        loadResponseMap();
        break;
      }
    }
  }

  /**
   * The check mark shows only when shouldShowPremiumBadge allows it; otherwise the check, its
   * animation and its highlight are all cleared, so a recycled holder shows none of them.
   */
  private void bindCheckState(final LooksViewHolder holder, final int position) {
    if (!shouldShowPremiumBadge(position)) {
      holder.setChecked(false);
      holder.setCheckAnimating(false);
      holder.setCheckHighlighted(false);
    } else {
      holder.setChecked(true);
    }
  }

  /**
   * Consultation counterpart: on the selected how-to look the check mirrors the state
   * ConsultationLookHowToUnit keeps; every other row is cleared.
   */
  private void bindConsultationState(final LooksViewHolder holder, final int position) {
    if (!isConsultationVisible(position)) {
      holder.setChecked(false);
      holder.setCheckAnimating(false);
      holder.setCheckHighlighted(false);
    } else {
      holder.setChecked(ConsultationLookHowToUnit.isHowToChecked(getLookData(position).getGuid()));
    }
  }

  /**
   * True only when badges are not hidden globally, the position is the selected one and a server
   * response exists for its guid.
   */
  private boolean shouldShowPremiumBadge(final int position) {
    if (Globals.getInstance().isPremiumBadgeHidden()) {
      return false;
    }
    if (position != getSelectedPosition()) {
      return false;
    }
    return containsResponse(getLookData(position).getGuid());
  }

  private boolean isConsultationVisible(final int position) {
    if (position != getSelectedPosition()) {
      return false;
    }
    return ConsultationLookHowToUnit.isHowToLook(getLookData(position).getGuid());
  }

  public static void setCachedIndex(int restoredPosition) {
    cachedIndex = restoredPosition;
  }

  /**
   * Same answer for every position; setItemsEnabled does not redraw rows, so the caller must
   * refresh them.
   */
  @Override
  public boolean isEnabled(final int position) {
    return itemsEnabled;
  }

  public void setItemsEnabled(final boolean enabled) {
    itemsEnabled = enabled;
  }

  /**
   * Index inside deletableLooks, not an adapter position, or -1 when absent; guids are compared
   * with equals, so case matters here.
   */
  private int indexOfDeletable(final String guid) {
    for (int i = 0; i < deletableLooks.size(); i++) {
      if (deletableLooks.get(i).data.getGuid().equals(guid)) {
        return i;
      }
    }
    return -1;
  }

  private boolean containsDeletable(final String guid) {
    return indexOfDeletable(guid) != -1;
  }

  /**
   * Replaces the front, deletable and promoted lists with the snapshot's contents; defaultLooks
   * are kept, and nothing is notified, so the caller must refresh.
   */
  public void setLooks(LookSnapshot snapshot) {
    frontSpecialLooks.clear();
    frontSpecialLooks.addAll(snapshot.frontLooks);
    deletableLooks.clear();
    deletableLooks.addAll(snapshot.deletableLooks);
    promotedLooks.clear();
    promotedLooks.addAll(snapshot.promotedLooks);
  }

  /**
   * With no mode, or with a language look in consultation, returns a snapshot around the current
   * lists. Otherwise it fetches the mode's guids and maps them through buildLooks, which makes
   * blocking calls on that thread; reload forces the promoted collections to be rebuilt in PREMIUM
   * mode.
   */
  public Single<LookSnapshot> loadLooks(boolean reload) {
    if (mode == null || hasSpecialLook) {
      return Single.just(new LookSnapshot(frontSpecialLooks, deletableLooks, promotedLooks));
    }
    return mode.fetchGuids().map(list -> buildLooks(reload, list));
  }

  /**
   * Builds a snapshot from the server guid list without changing the adapter's lists; promoted
   * collections are rebuilt into a copy of promotedLooks.
   */
  private LookSnapshot buildLooks(boolean reload, List<String> goodFromServer) throws Exception {
    final List<LookItem> deletableLooks = new ArrayList<>();
    for (String guid : goodFromServer) {
      final Look look = PanelDataCenter.getLook(guid);
      boolean found = false;
      for (int i = 0; i < pendingLooks.size(); i++) {
        if (pendingLooks.get(i).data.getGuid().equals(look.getGuid())) {
          found = true;
          break;
        }
      }
      // Guids already pending are skipped. In NATURAL mode edit-shop looks are left out because
      // that mode lists them in the front block. Each kept look goes to index 0, so the last
      // server guid ends up first.
      if (!found) {
        if (!getEditShopGuids().contains(guid) || mode != Mode.NATURAL) {
          deletableLooks.add(0, new LookItem(look));
        }
      }
    }
    final List<LookItem> promotedLooks = new ArrayList<>(this.promotedLooks);
    // Pending looks are inserted in reverse, which leaves them on top in their own order: pending
    // [A, B] over [C] gives [A, B, C].
    for (int i = 0; i < pendingLooks.size(); i++) {
      deletableLooks.add(0, pendingLooks.get(pendingLooks.size() - i - 1));
    }

    boolean loadPromotedLooks = false;
    if (getLookType() == LookType.PREMIUM) {
      List<String> myList = PreferenceHelper.getCollectionOrder();
      List<CollectionPayload> preloadedCollections =
          (List<CollectionPayload>) mode.fetchCollections().blockingGet();

      // Sorted by position in the saved collection order; a guid missing from that order has index
      // -1 and sorts before all listed ones. Example: saved order [c2, c1] puts c2 before c1.
      Collections.sort(preloadedCollections, (b1, b3) -> {
        if (myList.indexOf(b1.getPayload().collectionGUID) < myList.indexOf(
            b3.getPayload().collectionGUID)) {
          return -1;
        } else if (myList.indexOf(b1.getPayload().collectionGUID) > myList.indexOf(
            b3.getPayload().collectionGUID)) {
          return 1;
        } else {
          return 0;
        }
      });

      // New count = deletable looks plus downloaded collections, matched against countDeletable to
      // see whether anything was added or removed; a mismatch, or reload, rebuilds the promoted
      // collections.
      int newDeletableCount = deletableLooks.size();
      for (CollectionPayload collectionPayload : preloadedCollections) {
        boolean downloaded = CollectionDownloader.isCollectionDownloaded(
            collectionPayload.getPayload().collectionGUID).blockingGet();
        if (downloaded) {
          newDeletableCount += 1;
        }
      }

      if (newDeletableCount != countDeletable() || reload) {
        loadPromotedLooks = true;
      }

      if (loadPromotedLooks) {
        Collection<CollectionLook> newPromotedLooks = buildCollectionLooks(preloadedCollections);
        promotedLooks.clear();
        promotedLooks.addAll(newPromotedLooks);
      }
    }

    // The copy of the old front block is walked to build the new one. In PREMIUM mode the rebuilt
    // collections go right after the default look and later collection items are dropped, so old
    // ones do not stay; in the other branch, promotion looks and PREMIUM dividers are dropped.
    final List<LookItem> clonedFrontSpecialLooks = new ArrayList<>(frontSpecialLooks);
    final List<LookItem> frontLooks = new ArrayList<>();
    boolean findDefault = false;
    for (LookItem item : clonedFrontSpecialLooks) {
      if (findDefault && item.isCollection()) {
        continue;
      }

      if (Objects.equals(item.getGuid(), "default_original_looks") &&
          getLookType() == LookType.PREMIUM) {
        frontLooks.add(item);
        frontLooks.addAll(promotedLooks);

        // A divider is added only when there are collections above it and deletable looks below
        // it.
        if (!CollectionUtils.isEmpty(promotedLooks) && !CollectionUtils.isEmpty(deletableLooks)) {
          frontLooks.add(new DividerItem(Look.NONE));
        }
        findDefault = true;
      } else if (!CloudLookUnit.isPromotionLook(item.data.getGuid()) && !isPremiumPlaceholder(item)) {
        frontLooks.add(item);
      }
    }

    return new LookSnapshot(frontLooks, deletableLooks, promotedLooks);
  }

  /**
   * Dividers count as placeholders only in PREMIUM mode, where buildLooks inserts its own.
   */
  private boolean isPremiumPlaceholder(LookItem item) {
    return item instanceof DividerItem &&
        getLookType() == LookType.PREMIUM;
  }

  public boolean isFlagged(final int position) {
    return getLookData(position).getFlag();
  }

  /**
   * Only downloaded-source looks take a flag; both the in-memory look and PanelDataCenter are
   * updated.
   */
  public void setDownloadFlag(final int position, final boolean flag) {
    final Look look = getLookData(position);
    if (look.getSourceType() == SourceType.DOWNLOAD) {
      look.setFlag(flag);
      PanelDataCenter.setLookFlag(look, flag);
    }
  }

  /**
   * Only collection looks; an unchanged flag does nothing. The new flag is set in memory at once
   * and persisted asynchronously, with errors going to the shared error consumer and the
   * subscription owned by the activity.
   */
  public void setCollectionFlag(final int p, final boolean flag) {
    Look look = getLookData(p);
    if (look.getSourceType() != SourceType.MAKEUP_COLLECTION) {
      return;
    }
    if (look.getFlag() == flag) {
      return;
    } else {
      look.setFlag(flag);
      ((BaseFragmentActivity) context).addDisposable(
          IapCollectionHelper.updateFlag(look.getGuid())
              .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxUtils.ERROR_CONSUMER));
    }
  }

  public void setPremiumEnabled(final boolean premiumEnabled) {
    this.premiumEnabled = premiumEnabled;
    notifyDataSetChanged();
  }

  public boolean isPremiumEnabled() {
    return premiumEnabled;
  }

  public boolean isDefaultSource(final int position) {
    final Look look = getLookData(position);
    return look.getSourceType() == SourceType.DEFAULT;
  }

  public boolean isCustomSource(final int position) {
    final Look look = getLookData(position);
    return look.getSourceType() == SourceType.CUSTOM;
  }

  /**
   * Downloadable looks are deletable only once downloaded, collection headers never, and any other
   * look unless it is a built-in default.
   */
  public boolean isDeletable(final int position) {
    final Look look = getLookData(position);
    if (look.isDownloadable()) {
      return look.isDownloaded();
    }

    if (look.getSourceType() == SourceType.MAKEUP_COLLECTION) {
      return false;
    }

    return !isDefaultSource(position);
  }

  /**
   * Looks only at the deletable block, not at downloaded front items.
   */
  public boolean hasDeletableLooks() {
    return deletableLooks.size() > 0;
  }

  /**
   * Changes the selection without redrawing; selectPosition also redraws.
   */
  public void setSelectedPosition(int position) {
    if (selectedPosition != position) {
      selectedPosition = position;
    }
  }

  /**
   * Redraws only when the selection changes, but notifies itemActivatedListener on every call with
   * the guid of the look now selected.
   */
  public void selectPosition(final int position) {
    if (selectedPosition != position) {
      selectedPosition = position;
      notifyDataSetChanged();
    }
    if (itemActivatedListener != null) {
      itemActivatedListener.onItemActivated(getSelectedLook().getGuid());
    }
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }

  public Look getSelectedLook() {
    return getLookData(selectedPosition);
  }

  /**
   * Server id for the guid, or -1 when no response is known; the guid is lowercased for the
   * lookup.
   */
  public long getLookId(final String guid) {
    final ResponseItem item = responseMap.get(guid.toLowerCase());
    return item != null ? item.id : -1;
  }

  /**
   * Uri.EMPTY when no response or no image URL is known for the lowercased guid.
   */
  public Uri getImageUri(final String guid) {
    final ResponseItem item = responseMap.get(guid.toLowerCase());
    if (item == null || TextUtils.isEmpty(item.imageUrl)) {
      return Uri.EMPTY;
    } else {
      return Uri.parse(item.imageUrl);
    }
  }

  /**
   * Whether the look at the position is one of the user's favorites, as PanelDataCenter keeps them.
   */
  public boolean isFavorite(final int position) {
    // Blocks the calling thread until PanelDataCenter answers; a null or empty guid is never a
    // favorite.
    final String guid = getGuid(position);
    return !TextUtils.isEmpty(guid) && PanelDataCenter.isFavoriteAsync(guid).blockingGet();
  }

  /**
   * The look was stored as a favorite; its row is redrawn.
   */
  public void addFavorite(final String guid) {
    refreshGuid(guid);
  }

  /**
   * The look was taken off the favorites; its row is redrawn.
   */
  public void removeFavorite(final String guid) {
    refreshGuid(guid);
  }

  /**
   * Redraws only the row holding the guid; a null guid, or one not found among the expanded
   * positions, redraws every row instead.
   */
  private void refreshGuid(final String guid) {
    final int position = guid == null ? -1 : indexOfGuid(guid);
    if (position >= 0) {
      notifyItemChanged(position);
    } else {
      notifyDataSetChanged();
    }
  }

  /** Redraws every row. */
  public void refresh() {
    notifyDataSetChanged();
  }

  /** Whether the looks show for editing (delete), e.g. while a look's menu is open. */
  public boolean isEditMode() {
    return editMode;
  }

  /**
   * Redraws only on a real change.
   */
  public void setEditMode(final boolean editMode) {
    if (this.editMode != editMode) {
      this.editMode = editMode;
      notifyDataSetChanged();
    }
  }

  /**
   * The guid argument is lowercased, so the check ignores its case as long as the keys are
   * lowercase.
   */
  public boolean containsResponse(final String guid) {
    return responseMap.containsKey(guid.toLowerCase());
  }

  /**
   * First expanded position whose look has the guid, or -1. Each step resolves its position
   * through locateItem and recounts the rows, so the cost grows with the square of the row count.
   */
  public int indexOfGuid(final String guid) {
    for (int i = 0; i < getExpandedCount(); i++) {
      if (getGuid(i).equals(guid)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Copies the mode and the current pending looks into LoadParams and picks one loader:
   * BrandLoader while a brand campaign is active, else ConsultationLoader when a language is set,
   * else DefaultLoader; all of them run on EXECUTOR.
   */
  private void startLoader() {
    final LoadParams params = new LoadParams();
    params.mode = mode;
    params.excludeLooks.addAll(pendingLooks);
    if (BrandCampaignPreference.getInstance().isActive()) {
      new BrandLoader(this, imageLoader).executeOnExecutor(EXECUTOR, new LoadParams[]{params});
    } else if (SkuDownloader.INSTANCE.hasLanguage()) {
      new ConsultationLoader(this, imageLoader).executeOnExecutor(EXECUTOR, new LoadParams[]{params});
    } else {
      new DefaultLoader(this, imageLoader).executeOnExecutor(EXECUTOR, new LoadParams[]{params});
    }
  }

  /**
   * NONE until a mode is set.
   */
  public LookType getLookType() {
    return mode != null ? mode.getLookType() : LookType.NONE;
  }

  private void markInitialized() {
    if (initialized) {
      return;
    }
    initialized = true;
  }

  public void setLoadListener(final LoadListener loadListener) {
    this.loadListener = loadListener;
  }

  public void setItemActivatedListener(
      final ConsultationLookHowToUnit.ItemActivatedListener itemActivatedListener) {
    this.itemActivatedListener = itemActivatedListener;
  }

  public void setQuickClickListener(final ClickListener quickClickListener) {
    this.quickClickListener = quickClickListener;
  }

  /**
   * Edit-mode shop looks that have metadata, each marked downloaded when its guid is among the
   * downloaded-source looks supporting EDIT or ALL; shop looks without metadata are skipped.
   */
  private static Collection<LookItem> buildDownloadedLooks(final LoadParams params) {
    final Collection downloadedGuids =
        PanelDataCenter.getLookIdsBySource(Collections.singletonList(SourceType.DOWNLOAD),
            ImmutableList.of(SupportMode.EDIT, SupportMode.ALL));
    final Collection<LookItem> lookItems = new ArrayList<>();
    for (final String lookGuid : getEditShopGuids()) {
      final MakeupItemMetadata metadata = CloudLookUnit.getMetadata(lookGuid, MakeupItemMetadata.EMPTY);
      if (metadata == MakeupItemMetadata.EMPTY) {
        continue;
      }
      Look look = TemplateUtils.toShopLook(metadata);
      if (downloadedGuids.contains(lookGuid)) {
        look.setDownloaded(true);
      }
      lookItems.add(new LookItem(look));
    }
    return lookItems;
  }

  /**
   * Guids of the shop items that support EDIT, in the order the shop unit returns them, collected
   * into a new list on each call.
   */
  private static Collection<String> getEditShopGuids() {
    final Collection<String> shopLooks = new ArrayList<>();
    final Collection<ShopItem> looks =
        CloudLookUnit.getShopItems(
            SupportMode.EDIT);
    for (final ShopItem shopLook : looks) {
      shopLooks.add(shopLook.getGuid());
    }
    return shopLooks;
  }

  /**
   * Turns collection payloads into CollectionLook rows with one PremiumLook per sub-item and a
   * divider after every collection but the last; collections with no sub-items are skipped. After
   * purchase, looks stored locally are used and the others are built from promotion metadata;
   * before purchase, everything comes from promotion metadata.
   */
  private static Collection<CollectionLook> buildCollectionLooks(
      final List<CollectionPayload> collectionPayloadList) {
    final Collection<CollectionLook> results = new ArrayList<>();
    for (CollectionPayload collectionPayload : collectionPayloadList) {
      if (IAPInfo.getInstance()
          .isPurchased()) {
        if (CollectionUtils.isEmpty(collectionPayload.getPayload().subItems)) {
          continue;
        }
        Look collectionLook;
        Look firstLook =
            PanelDataCenter.getLookAsync(collectionPayload.getPayload().subItems.get(0).guid).blockingFirst();
        // When the first sub-look is stored locally, the header copies its images and template
        // under the collection guid and is marked downloaded only when the whole collection is.
        if (!PanelDataCenter.isMissingLocally(firstLook.getGuid())) {
          boolean collectionReady = CollectionDownloader.isCollectionDownloaded(
              collectionPayload.getPayload().collectionGUID).blockingGet();
          collectionLook =
              new Look(collectionPayload.getPayload().collectionGUID, firstLook.getThumbnail(),
                  firstLook.getPreview(),
                  firstLook.getIcon(), firstLook.getExtra(),
                  new TemplateInfo(firstLook.getTemplateInfo()), SourceType.MAKEUP_COLLECTION,
                  !collectionPayload.isPurchased());
          collectionLook.setDownloaded(collectionReady);
        } else {
          final MakeupItemMetadata firstItem =
              IAPPromotionHelper.getMetadata(
                  collectionPayload.getPayload().subItems.get(0).guid);
          collectionLook = TemplateUtils.toCollectionLook(collectionPayload.getPayload(), firstItem,
              !collectionPayload
                  .isPurchased());
        }

        CollectionLook lookItem = new CollectionLook(collectionLook, collectionPayload.getPayload());
        for (IAPWebStoreHelper.SubItemInfo subItemInfo : collectionPayload.getPayload().subItems) {
          Look look = PanelDataCenter.getLookAsync(subItemInfo.guid).blockingFirst();
          if (!PanelDataCenter.isMissingLocally(look.getGuid())) {
            look.setDownloaded(true);
          } else {
            look = TemplateUtils.toLook(
                IAPPromotionHelper.getMetadata(subItemInfo.guid), false);
          }
          lookItem.addSubLook(new PremiumLook(look, collectionPayload.getPayload().collectionGUID));
        }
        // indexOf finds this payload's place, so only the last one in the list goes without a
        // trailing divider.
        if (collectionPayloadList.indexOf(collectionPayload) != collectionPayloadList.size() - 1) {
          lookItem.addSubLook(new DividerItem(Look.NONE));
        }
        results.add(lookItem);
      } else {
        if (CollectionUtils.isEmpty(collectionPayload.getPayload().subItems)) {
          continue;
        }
        String firstItemGuid = collectionPayload.getPayload().subItems.get(0).guid;
        if (TextUtils.isEmpty(firstItemGuid)) {
          Log.e(TAG,
              "It's not expected. collectionGUID:" + collectionPayload.getPayload().collectionGUID);
          // An empty first sub-item guid ends the whole build: collections built so far are
          // returned and the later ones are dropped.
          return results;
        }
        MakeupItemMetadata metadata = IAPPromotionHelper.getMetadata(firstItemGuid);
        if (metadata == MakeupItemMetadata.EMPTY) {
          metadata = IAPPromotionHelper.getMetadata(
              collectionPayload.getPayload().subItems.get(0).guid);
        }
        Look firstLook = TemplateUtils.toCollectionLook(collectionPayload.getPayload(), metadata,
            !collectionPayload.isPurchased());
        // Before purchase the header is always marked downloaded; each sub-look's own state comes
        // from isCollectionReady below.
        firstLook.setDownloaded(true);
        CollectionLook collectionLook = new CollectionLook(firstLook, collectionPayload.getPayload());

        for (IAPWebStoreHelper.SubItemInfo subItemInfo : collectionPayload.getPayload().subItems) {
          MakeupItemMetadata subItemMetadata = IAPPromotionHelper.getMetadata(subItemInfo.guid);
          if (subItemMetadata == MakeupItemMetadata.EMPTY) {
            subItemMetadata = IAPPromotionHelper.getMetadata(subItemInfo.guid);
          }
          // Sub-items with no promotion metadata are left out of the collection.
          if (subItemMetadata == MakeupItemMetadata.EMPTY) {
            continue;
          }
          boolean collectionReady =
              CollectionDownloader.isCollectionReady(subItemInfo.guid).blockingGet();
          Look look = TemplateUtils.toLook(subItemMetadata, false);
          look.setDownloaded(collectionReady);
          collectionLook.addSubLook(new PremiumLook(look, collectionPayload.getPayload().collectionGUID));
        }
        if (collectionPayloadList.indexOf(collectionPayload) != collectionPayloadList.size() - 1) {
          collectionLook.addSubLook(new DividerItem(Look.NONE));
        }
        results.add(collectionLook);
      }
    }
    return results;
  }

  /**
   * True when the guid is the collection guid of a promoted payload; used to show the shop entry
   * on collapsed collection rows.
   */
  private static boolean isCollectionGuid(String guid) {
    for (CollectionPayload payload : IAPPromotionHelper.getPromotedItems()) {
      if (Objects.equals(payload.getPayload().collectionGUID, guid)) {
        return true;
      }
    }
    return false;
  }

  /**
   * progress is a fraction: 0.375 shows 37 percent, since the cast truncates. Rows not laid out on
   * screen have no holder, so they are not updated.
   */
  public void updateDownloadProgress(final String guid, final RecyclerView recyclerView,
                                     final double progress) {
    int guidPosition = indexOfGuid(guid);
    final LooksViewHolder holder = findHolder(recyclerView, guidPosition);
    if (holder != null) {
      holder.setProgress((int) (progress * 100));
    }
  }

  /**
   * Null for a negative index, or when RecyclerView has no LooksViewHolder laid out at that
   * adapter position.
   */
  public static LooksViewHolder findHolder(final RecyclerView recyclerView, final int index) {
    if (index < 0) {
      return null;
    }

    final RecyclerView.ViewHolder target = recyclerView.findViewHolderForAdapterPosition(index);
    if (target instanceof LooksViewHolder) {
      return (LooksViewHolder) target;
    } else {
      return null;
    }
  }

  /** Shows the download progress (0..1) of the look; {@link #updateDownloadProgress}. */
  public void setProgress(final String guid, final RecyclerView recyclerView, final double progress) {
    updateDownloadProgress(guid, recyclerView, progress);
  }

  /** The look's download has ended (or its files were removed): it no longer counts as downloading and its row is redrawn. */
  public void updateItemState(final String guid) {
    removeDownloading(guid);
    refreshGuid(guid);
  }

  /** Redraws every row; {@link #refresh()}. */
  public void refreshItems() {
    refresh();
  }

  /**
   * Marks a guid as already subscribed; updateItemState clears the mark.
   */
  public void addDownloading(final String guid) {
    downloadingGuids.add(guid);
  }

  public void removeDownloading(final String guid) {
    downloadingGuids.remove(guid);
  }

  /**
   * Position 0 is drawn by bindHolder with showOriginal and no download icon.
   */
  public boolean isFirst(final int position) {
    return position == 0;
  }

  /**
   * Attaches to a download task that is already running: progress is delivered on the main thread
   * to the row updater, completion refreshes the look, and an error deletes the look and refreshes
   * it. The activity owns the subscription, and the guid is recorded so later binds do not
   * subscribe again.
   */
  private void startDownload(final NetworkTask networkTask, final MakeupItemMetadata metadata) {
    LookDownloadUtility.LookAdapterUpdater updateLookAdapter =
        new LookDownloadUtility.LookAdapterUpdater(recyclerView);
    ((BaseFragmentActivity) context).addDisposable(
        networkTask.withProgress(
            progressResult -> onDownloadProgress(updateLookAdapter, metadata, progressResult),
            AndroidSchedulers.mainThread()).subscribe(completeResult -> {
              onDownloadComplete(updateLookAdapter, metadata, completeResult);
            }, e -> {
              onDownloadError(updateLookAdapter, metadata, e);
            }));

    addDownloading(metadata.getGuid());
  }

  private static void onDownloadProgress(LookDownloadUtility.LookAdapterUpdater updater,
                                         MakeupItemMetadata metadata,
                                         NetworkDownloadProgress progressResult)
      throws Exception {
    updater.updateDownloadProgress(metadata, progressResult.getProgress());
  }

  private static void onDownloadComplete(LookDownloadUtility.LookAdapterUpdater updater,
                                         MakeupItemMetadata metadata,
                                         com.pf.common.network.download.NetworkDownloadReport completeResult)
      throws Exception {
    updater.refreshLook(metadata);
  }

  private static void onDownloadError(LookDownloadUtility.LookAdapterUpdater updater,
                                      MakeupItemMetadata metadata,
                                      Throwable e)
      throws Exception {
    updater.deleteAndRefreshLook(metadata);
  }

  /**
   * Every row reports -1, so ids cannot tell rows apart.
   */
  @Override
  @Deprecated
  public long getItemId(int position) {
    return -1;
  }

  /**
   * Per-category source of look guids, default guids, collections and the red-icon rule:
   * fetchGuids feeds the deletable block, fetchDefaultGuids the default block, and
   * fetchCollections the collections that buildLooks builds in PREMIUM mode.
   */
  public enum Mode {
    NATURAL("natural") {
      @Override
      public Single<List<String>> fetchGuids() {
        // While a brand campaign is active, its look ids replace the downloaded looks; the check
        // runs when the Single is subscribed, not when it is built.
        return Single.fromCallable(() -> isBrandCampaignOn())
            .flatMap(enabled -> fetchNaturalGuids(enabled));
      }

      private SingleSource<List<String>> fetchNaturalGuids(Boolean enabled) throws Exception {
        if (enabled) {
          return Single.just(!BrandCampaignPreference.getInstance()
              .getLookIds().isEmpty() ? BrandCampaignPreference.getInstance()
              .getLookIds() : Collections.<String>emptyList());
        } else {
          // Downloaded looks of both the NATURAL and BC_DOWNLOAD types that support ALL or EDIT.
          return PanelDataCenter.loadLookGuids(
              ImmutableList.of(getLookType().getKey(),
                  LookType.BC_DOWNLOAD.getKey()), Mode.supportNames,
              SourceType.DOWNLOAD);
        }
      }

      private Boolean isBrandCampaignOn() throws Exception {
        return BrandCampaignPreference.getInstance()
            .isActive();
      }

      @Override
      protected Single<List<String>> fetchDefaultGuids() {
        return PanelDataCenter.loadLookGuids(
            ImmutableList.of(getLookType().getKey()), Mode.supportNames, SourceType.DEFAULT);
      }

      @Override
      protected LookType getLookType() {
        return LookType.NATURAL;
      }

      @Override
      public Single<Boolean> checkEmpty() {
        // Empty only when both the default and the downloaded guid lists are empty; both Singles
        // are subscribed.
        return fetchDefaultGuids().zipWith(fetchGuids(), (a, b) -> a.isEmpty() && b.isEmpty());
      }

      @Override
      public Single<Collection<CollectionPayload>> fetchCollections() {
        // After purchase no promotions are offered here.
        if (IAPInfo.getInstance().isPurchased()) {
          return Single.fromCallable(Collections::emptyList);
        } else {
          return Single.just(IAPPromotionHelper.getPromotedItems());
        }
      }

      @Override
      public boolean showRedIcon() {
        // Until the seen flag is stored the red icon always shows; afterwards it shows only while
        // the more-view helper reports new items for this category.
        if (!PreferenceHelper.getBoolean("HAS_SET_SEEN_MAKEUP_LOOK_RED_ICON", false)) {
          return true;
        }

        return MoreViewHelper.hasNewItems(MoreMakeupActivity.LOOK_CATEGORY, 1420059L);
      }
    },
    COSTUME("costume") {
      @Override
      public Single<List<String>> fetchGuids() {
        return PanelDataCenter.loadLookGuids(
            ImmutableList.of(getLookType().getKey()), Mode.supportNames, SourceType.DOWNLOAD);
      }

      @Override
      protected Single<List<String>> fetchDefaultGuids() {
        return PanelDataCenter.loadLookGuids(
            ImmutableList.of(getLookType().getKey()), Mode.supportNames, SourceType.DEFAULT);
      }

      @Override
      protected LookType getLookType() {
        return LookType.COSTUME;
      }

      @Override
      public Single<Boolean> checkEmpty() {
        return fetchDefaultGuids().zipWith(fetchGuids(), (a, b) -> a.isEmpty() && b.isEmpty());
      }

      @Override
      public Single<Collection<CollectionPayload>> fetchCollections() {
        if (IAPInfo.getInstance().isPurchased()) {
          return Single.fromCallable(Collections::emptyList);
        }

        return Single.just(IAPPromotionHelper.getPromotedItems());
      }

      @Override
      public boolean showRedIcon() {
        if (!PreferenceHelper.getBoolean("HAS_SET_SEEN_MAKEUP_LOOK_RED_ICON", false)) {
          return true;
        }

        return MoreViewHelper.hasNewItems(MoreMakeupActivity.LOOK_CATEGORY, 1420060L);
      }
    },
    PREMIUM("premium") {
      @Override
      public Single<List<String>> fetchGuids() {
        // Before purchase there are no collection guids, so the deletable block stays empty in
        // PREMIUM mode.
        if (IAPInfo.getInstance().isPurchased()) {
          return IapCollectionHelper.getCollectionGuids(
              Arrays.asList(SupportMode.ALL,
                  SupportMode.EDIT))
              .flatMap(collection -> Single.just(new ArrayList<>(collection)));
        } else {
          return Single.fromCallable(Collections::emptyList);
        }
      }

      @Override
      protected Single<List<String>> fetchDefaultGuids() {
        return Single.fromCallable(Collections::emptyList);
      }

      @Override
      protected LookType getLookType() {
        return LookType.PREMIUM;
      }

      @Override
      public Single<Boolean> checkEmpty() {
        // PREMIUM and USER test only fetchGuids, as they have no default looks.
        return fetchGuids().flatMap(list -> Single.just(list.isEmpty()));
      }

      @Override
      public Single<Collection<CollectionPayload>> fetchCollections() {
        if (IAPInfo.getInstance().isPurchased()) {
          // After purchase, the owned collections; before it, the promoted ones.
          return IapCollectionHelper.getCollections();
        } else {
          return Single.just(IAPPromotionHelper.getPromotedItems());
        }
      }

      @Override
      public boolean showRedIcon() {
        return false;
      }
    },
    USER("my_look") {
      @Override
      public Single<List<String>> fetchGuids() {
        return PanelDataCenter.getUserLookGuids();
      }

      @Override
      protected Single<List<String>> fetchDefaultGuids() {
        return Single.fromCallable(Collections::emptyList);
      }

      @Override
      protected LookType getLookType() {
        return LookType.USERMADE;
      }

      @Override
      public Single<Boolean> checkEmpty() {
        return fetchGuids().flatMap(list -> Single.just(list.isEmpty()));
      }

      @Override
      public Single<Collection<CollectionPayload>> fetchCollections() {
        return Single.fromCallable(Collections::emptyList);
      }

      @Override
      public boolean showRedIcon() {
        // The red icon shows until the user looks have been seen.
        return !PreferenceHelper.hasSeenUserLooks();
      }
    },
    ;

    /**
     * Support mode names passed to every guid query here: ALL and EDIT.
     */
    private static List<String> supportNames = ImmutableList.of(
        SupportMode.ALL.name(), SupportMode.EDIT.name());

    private final String eventName;

    Mode(String eventName) {
      this.eventName = eventName;
    }

    public String getEventName() {
      return eventName;
    }

    public abstract boolean showRedIcon();

    public abstract Single<List<String>> fetchGuids();

    protected abstract Single<List<String>> fetchDefaultGuids();

    protected abstract LookType getLookType();

    public abstract Single<Boolean> checkEmpty();

    public abstract Single<Collection<CollectionPayload>> fetchCollections();
  }

  /**
   * position is the expanded adapter position captured when the row was bound.
   */
  @FunctionalInterface
  public interface ClickListener {
    void onClick(final View view, final int position);
  }

  @FunctionalInterface
  public interface LongClickListener {
    boolean onLongClick(final View view, final int position);
  }

  /**
   * DefaultLoader calls onLoading after its first pass and onLoaded after RefreshLoader;
   * BrandLoader and a consultation language look call both back to back.
   */
  public interface LoadListener {
    void onLoaded();

    void onLoading();
  }

  @FunctionalInterface
  public interface TouchListener {
    /**
     * Default listener: returns false so the view handles the event itself.
     */
    TouchListener NO_OP = TouchListener::ignoreTouch;

    boolean onTouch(final View view, final MotionEvent event, final int position);

    static boolean ignoreTouch(final View view, final MotionEvent event, final int position) {
      return false;
    }
  }

  /**
   * Validates and saves a new name for a custom look. Existing names are read once at
   * construction, so names saved later are not seen by check.
   */
  public static class LookNameInput implements SoftInputUtils.TextInputCallback {
    final Look look;
    final List<String> existingNames;

    protected LookNameInput(Look look) {
      existingNames = PanelDataCenter.getLookNames(SourceType.CUSTOM);
      this.look = look;
    }

    @Override
    public CheckResult check(final String input) {
      // Exact, case-sensitive comparison: "Red" and "red" do not conflict, and a name of only
      // spaces is not empty here.
      if (input.isEmpty()) {
        return CheckResult.NAME_EMPTY;
      }

      if (existingNames.contains(input)) {
        return CheckResult.NAME_CONFLICT;
      }

      return CheckResult.NAME_VALID;
    }

    /**
     * Renames in PanelDataCenter, then gives the in-memory look a new TemplateInfo that carries
     * only the name.
     */
    public void saveName(String newName) {
      PanelDataCenter.renameLook(look.getGuid(), newName);
      TemplateInfo templateInfo = new TemplateInfo();
      templateInfo.setName(newName);
      look.setTemplateInfo(templateInfo);
    }

    @Override
    public void onConfirm(final Object object) {
      // The confirmed object must be the String name; check is not run again here.
      saveName((String) object);
    }

    @Override
    public String getHint() {
      return null;
    }

    @Override
    public void onCancel(CancelType type) {

    }

    @Override
    public String getSuccessMessage() {
      return Globals.getInstance()
          .getString(R.string.save_my_look_saved_successfully);
    }

    @Override
    public String getConflictMessage() {
      return Globals.getInstance()
          .getString(R.string.save_my_look_name_conflict);
    }
  }

  /**
   * Holds the three lists given to it without copying them; setLooks copies their contents into
   * the adapter's lists.
   */
  public static class LookSnapshot {
    final List<LookItem> frontLooks;
    final List<LookItem> deletableLooks;
    final List<LookItem> promotedLooks;

    LookSnapshot(List<LookItem> frontLooks,
                 List<LookItem> deletableLooks,
                 List<LookItem> promotedLooks) {
      this.frontLooks = frontLooks;
      this.deletableLooks = deletableLooks;
      this.promotedLooks = promotedLooks;
    }
  }

  /**
   * One row backed by a Look. The library calls bindViewHolder, which routes to bindHolder with
   * the adapter's LooksViewHolder.
   */
  public static class LookItem extends AbstractFlexibleItem {

    private final Look data;

    private LookItem(final Look data) {
      this.data = data;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter a, RecyclerView.ViewHolder x,
                               int position, List list) {
      // The holder must be a LooksViewHolder, as createHolder builds it.
      bindHolder(a, (LooksViewHolder) x, position, list);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter a) {
      return createHolder(view, a);
    }

    /**
     * Two rows with the same guid are equal even if their Look objects differ, such as a pending
     * item and a reloaded one.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj instanceof LookItem) {
        final LookItem item = (LookItem) obj;
        return TextUtils.equals(data.getGuid(), item.data.getGuid());
      } else {
        return false;
      }
    }

    @Override
    public int getLayoutRes() {
      // Consultation mode uses its own row layout; the subclasses override this.
      return QuickLaunchDefaults.isConsultationMode() ? R.layout.view_item_look_consultation :
          R.layout.view_item_look;
    }

    public LooksViewHolder createHolder(View view,
                                        FlexibleAdapter<IFlexible> adapter) {
      // Throws IllegalArgumentException for any other adapter type.
      if (!(adapter instanceof LooksImageAdapter)) {
        throw new IllegalArgumentException(
            "Incompatible adapter! Need " + LooksImageAdapter.class.getSimpleName()
                + " but get " + adapter.getClass().getSimpleName());
      }
      LooksImageAdapter flexibleAdapter = (LooksImageAdapter) adapter;
      return new LooksViewHolder(flexibleAdapter.context, view, adapter);
    }

    /**
     * Binds the listeners and every visual state of the row at this expanded position; the
     * subclasses call it first and then adjust. The position is captured in the listeners, so they
     * report the position from the time of binding.
     */
    public void bindHolder(FlexibleAdapter<IFlexible> adapter,
                           LooksViewHolder holder,
                           int position, List<Object> payloads) {
      if (!(adapter instanceof LooksImageAdapter)) {
        throw new IllegalArgumentException(
            "Incompatible adapter! Need " + LooksImageAdapter.class.getSimpleName()
                + " but get " + adapter.getClass().getSimpleName());
      }
      LooksImageAdapter flexibleAdapter = (LooksImageAdapter) adapter;
      if (QuickLaunchDefaults.isConsultationMode()) {
        // Quick clicks exist only in consultation mode.
        holder.setQuickClickListener(view -> dispatchQuickClick(flexibleAdapter, position, view));
      }

      holder.itemView.setOnClickListener(flexibleAdapter.clickThrottle
          .wrap((View.OnClickListener) view -> dispatchClick(flexibleAdapter, position, view)));
      holder.itemView
          .setOnLongClickListener(view -> dispatchLongClick(flexibleAdapter, position, view));
      // The activated state marks the selected row.
      holder.itemView.setActivated(position == flexibleAdapter.selectedPosition);
      // Outside consultation mode touches go to touchListener, and the throttled click listener
      // set above is replaced by onViewClick, which does nothing.
      if (!QuickLaunchDefaults.isConsultationMode()) {
        holder.itemView
            .setOnTouchListener(
                (view, event) -> dispatchTouch(flexibleAdapter, position, view, event));
        holder.itemView.setOnClickListener(LooksImageAdapter.LookItem::onViewClick);
      }

      final Look look = flexibleAdapter.getLookData(position);
      Log.info(TAG,
          "LooksImageAdapter getView(...) information, position=" + position +
              ", frontSpecialLooks.size() = " +
              flexibleAdapter.frontSpecialLooks.size() + ", defaultLooks.size() = " +
              flexibleAdapter.defaultLooks.size()
              + ", deletableLooks.size() = " + flexibleAdapter.deletableLooks.size());
      final String guid = look.getGuid();
      // Reset before the branches below so a recycled holder does not keep the previous row's
      // state.
      holder.setBackgroundVisible(false);
      boolean quickSelect = flexibleAdapter.canQuickSelect(position);
      holder.setQuickSelectVisible(quickSelect);
      holder.resetViews();
      final String thumbnail = flexibleAdapter.getLookData(position).getThumbnail();
      try {
        // Prepare look image
        if (flexibleAdapter.isFirst(position)) {
          holder.showOriginal();
          holder.setDownloadIconVisible(false);
        } else if (flexibleAdapter.getLookData(position).isBlend()) {
          // Blend look: show the thumbnail from its metadata
          final MakeupItemMetadata metadata =
              new MakeupItemMetadata(flexibleAdapter.getLookData(position).getRawMetadata());
          // Whether the metadata is built in and whether the look is downloaded both go to the
          // holder's download state.
          holder.loadImage(metadata, ImageType.THUMBNAIL);
          holder.setDownloadState(!metadata.isBuiltIn(),
              flexibleAdapter.getLookData(position).isDownloaded());
        } else if (flexibleAdapter.getLookData(position).isDownloadable()) {
          // Downloadable look: show the image from its metadata
          if (look.getRawMetadata() != null) {
            final MakeupItemMetadata metadata =
                new MakeupItemMetadata(look.getRawMetadata());
            holder.setDownloadState(!metadata.isBuiltIn(),
                flexibleAdapter.getLookData(position).isDownloaded());
            holder.loadImage(metadata, ImageType.INPLACE);
            holder
                .setShopUri(CloudLookUnit.isCloudLook(guid) ? CloudLookUnit.getShopUri(guid) :
                    null);
            // The shop entry shows for a cloud look while the holder is still locked.
            holder.setShopVisible(LooksImageAdapter.isBlockedByShop(holder, guid));
            final NetworkTask networkTask = NetworkManager.getTask(DownloadKey.Looks.of(guid));
            // Keep tracking a download that is already in progress
            if (networkTask != null) {
              holder.showProgress();
              // A download started elsewhere is joined once; downloadingGuids keeps rebinding from
              // subscribing again.
              if (!flexibleAdapter.downloadingGuids.contains(guid)) {
                flexibleAdapter.startDownload(networkTask, metadata);
              }
            }
          } else {
            // A downloadable look without raw metadata gets no image; the case is reported as a
            // non-error and binding goes on.
            Log.report(TAG, "getRawMetadata is null. Look name : " + look.getName() + " Look guid : "
                    + guid + " index : " + position,
                new NotAnError());
          }
        } else {
          // For default look, use ImageLoader utility class to show default thumb
          holder.loadImage(flexibleAdapter.imageLoader, thumbnail);
          holder.setDownloadIconVisible(false);
          holder
              .setShopUri(CloudLookUnit.isCloudLook(guid) ? CloudLookUnit.getShopUri(guid) :
                  null);
          holder.setShopVisible(false);
        }
      } catch (JSONException | ParseException e) {
        // Metadata parse errors are logged, and the lock, label, name and check state below are
        // still bound.
        Log.e(TAG, "", e);
      }
      holder.setLocked(flexibleAdapter.isLockedForDisplay(guid));
      holder.setLabel(PanelDataCenter.getLabel(look));

      // The row style is switched only after purchase: premium in PREMIUM mode, normal elsewhere;
      // before purchase no style is set here.
      if (IAPInfo.getInstance()
          .isPurchased()) {
        if (flexibleAdapter.getLookType() == LookType.PREMIUM) {
          holder.showPremiumStyle();
        } else {
          holder.showNormalStyle();
        }

      }

      final BaseFragmentActivity activity = (BaseFragmentActivity) flexibleAdapter.context;
      // The metadata name is read from the database on an IO thread, dropped when the activity's
      // lifecycle ends, and set on the holder on the main thread; errors go to the shared
      // consumer.
      activity.addDisposable(
          Single.fromCallable(() -> getMetadataName(guid))
              .subscribeOn(io.reactivex.schedulers.Schedulers.io())
              .compose(RxHangUpSingle.create(PromisedTaskUtils.lifecycleOf(activity)))
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(holder::setMetadataName, RxUtils.ERROR_CONSUMER));

      // Diff between consultation view logic and show check logic
      if (QuickLaunchDefaults.isConsultationMode() && ConsultationLookHowToUnit.isHowToLook(guid)) {
        flexibleAdapter.bindConsultationState(holder, position);
      } else {
        flexibleAdapter.bindCheckState(holder, position);
      }

      // Show the flag state of the look
      holder.setFlagVisible(flexibleAdapter.isFlagged(position));
    }

    /**
     * The adapter's listener is read at click time, so a later setQuickClickListener applies to
     * rows already bound.
     */
    private static void dispatchQuickClick(LooksImageAdapter flexibleAdapter, int position,
                                           View view) {
      flexibleAdapter.quickClickListener.onClick(view, position);
    }

    private static void dispatchClick(LooksImageAdapter flexibleAdapter, int position,
                                      View view) {
      flexibleAdapter.clickListener.onClick(view, position);
    }

    private static boolean dispatchLongClick(LooksImageAdapter flexibleAdapter, int position,
                                             View view) {
      return flexibleAdapter.longClickListener.onLongClick(view, position);
    }

    /**
     * touchListener is read at touch time, so setTouchListener applies to rows already bound.
     */
    private static boolean dispatchTouch(final LooksImageAdapter flexibleAdapter, int position,
                                         final View view,
                                         final MotionEvent event) {
      return flexibleAdapter.touchListener.onTouch(view, event, position);
    }

    public String getGuid() {
      return data.getGuid();
    }

    public Look getData() {
      return data;
    }

    private static void onViewClick(final View view) {
      // Intentionally empty
    }

    /**
     * Finds the event template for the look id and then its makeup item; returns an empty string
     * when either record is missing. bindHolder calls it on an IO thread.
     */
    private static String getMetadataName(final String look_id) throws Exception {
      String metadataName = "";
      SQLiteDatabase instance = AppContextHolder.getWritableDatabase();
      final EventTemplate eventTemplate =
          EventTemplateDao.query(instance, look_id);
      // Retrieve MakeupItemMetadata from database
      if (eventTemplate != null) {
        final MakeupItemMetadata metadata =
            MakeupItemDao.find(instance, eventTemplate.getMakeupGuid());
        if (metadata != null) {
          metadataName = metadata.getName();
        }
      }
      return metadataName;
    }

    @Override
    public int hashCode() {
      return Objects.hash(data);
    }

    /**
     * Overridden by CollectionLook; buildLooks uses it to drop old collection rows.
     */
    public boolean isCollection() {
      return false;
    }

    /**
     * Overridden by PremiumLook.
     */
    public boolean isPremium() {
      return false;
    }

  }

  /**
   * First of two loading passes: in the background it builds the default look, the thumb look, up
   * to maxLooks deletable looks, enough default looks to reach maxLooks, downloaded shop looks,
   * user guids and promoted collections; on the main thread it shows them and queues RefreshLoader
   * with the leftover guids.
   */
  private static class DefaultLoader
      extends BaseLoader {
    /**
     * Cap for the first pass on deletable plus default looks shown before RefreshLoader runs.
     */
    final int maxLooks = 4;

    private DefaultLoader(final LooksImageAdapter adapter, final ImageLoader2 imageLoader) {
      super(adapter, imageLoader);
    }

    protected LoadParams loadInBackground(final LoadParams... params) {
      final LoadParams loadParams = params[0];
      loadParams.defaultLook =
          new LookItem(PanelDataCenter.getLook("default_original_looks"));

      // Get thumb item
      loadParams.thumbLook =
          new LookItem(PanelDataCenter.getLook("thumb_live_1"));
      preloadImage(loadParams.thumbLook.data.getThumbnail());

      // Get deletable looks and front guids.
      fillDeletableLooks(loadParams);

      // Get default looks
      if (!QuickLaunchDefaults.isConsultationMode() || ConsultationModeUnit.getInstance().showsDefaultLooks()) {
        List<String> guids = new ArrayList<>();
        // Default looks only fill the room the deletables left. Example: 1 deletable look and 6
        // default guids give 3 default looks now, and the other 3 guids stay in defaultGuids for
        // RefreshLoader.
        if (loadParams.deletableLooks.size() < maxLooks) {
          guids = loadParams.mode.fetchDefaultGuids().blockingGet();
          final int size = guids.size();
          for (int i = 0; i < Math.min(maxLooks - loadParams.deletableLooks.size(), size);
               i++) {
            // Always reads index 0 and then removes it, so the list is consumed from its head.
            final Look look = PanelDataCenter.getLook(guids.get(0));
            preloadImage(look.getThumbnail());
            loadParams.defaultLooks.add(new LookItem(look));
            guids.remove(0);
          }
        }
        // With 4 or more deletables this is an empty list and defaultLooks stays empty, so
        // RefreshLoader fetches all default guids itself.
        loadParams.defaultGuids = guids;
      }

      // Filter thumb look
      if (!QuickLaunchDefaults.isConsultationMode()) {
        // Only the first thumb guid is removed from each list; NATURAL mode shows that look
        // through thumbLook instead.
        for (int i = 0; i < loadParams.defaultLooks.size(); i++) {
          if (loadParams.defaultLooks.get(i).data.getGuid().equals(THUMB_LIVE_GUID)) {
            loadParams.defaultLooks.remove(i);
            break;
          }
        }
        for (int i = 0; i < loadParams.defaultGuids.size(); i++) {
          if (loadParams.defaultGuids.get(i).equals(THUMB_LIVE_GUID)) {
            loadParams.defaultGuids.remove(i);
            break;
          }
        }
      }
      if (!QuickLaunchDefaults.isConsultationMode()) {
        loadParams.downloadedLooks.addAll(buildDownloadedLooks(loadParams));
      }

      if (!QuickLaunchDefaults.isConsultationMode()) {
        loadParams.userGuids.addAll(fetchUserGuids());
      }

      if (!QuickLaunchDefaults.isConsultationMode()) {
        // When the adapter has already been collected, no promoted collections are built.
        LooksImageAdapter adapter = (LooksImageAdapter) adapterRef.get();
        if (adapter != null) {
          LookType currentLookType = adapter.getLookType();
          List<CollectionPayload> collectionPayloads = new ArrayList<>();
          switch (currentLookType) {
            // NATURAL and COSTUME take the shop promotions for their own place.
            case NATURAL:
              collectionPayloads.addAll(IapManager.getPromotions(
                  ShopItem.PromotionPlace.PROMOTE_NATURAL));
              loadParams.promotedLooks.addAll(buildCollectionLooks(collectionPayloads));
              break;
            case COSTUME:
              collectionPayloads.addAll(IapManager.getPromotions(
                  ShopItem.PromotionPlace.PROMOTE_COSTUME));
              loadParams.promotedLooks.addAll(buildCollectionLooks(collectionPayloads));
              break;
            case PREMIUM:
              // PREMIUM shows the promoted items before purchase, and after purchase the owned
              // collections in the saved order, with unknown guids first.
              if (!IAPInfo.getInstance().isPurchased()) {
                collectionPayloads.addAll(IAPPromotionHelper.getPromotedItems());
              } else {
                List<String> myList = PreferenceHelper.getCollectionOrder();
                List<CollectionPayload> preloadedCollections =
                    (List<CollectionPayload>) IapCollectionHelper.getCollections().blockingGet();
                Collections.sort(preloadedCollections, (b1, b3) -> {
                  if (myList.indexOf(b1.getPayload().collectionGUID) < myList.indexOf(
                      b3.getPayload().collectionGUID)) {
                    return -1;
                  } else if (myList.indexOf(b1.getPayload().collectionGUID) > myList.indexOf(
                      b3.getPayload().collectionGUID)) {
                    return 1;
                  } else {
                    return 0;
                  }
                });
                collectionPayloads.addAll(preloadedCollections);
              }
              loadParams.promotedLooks.addAll(buildCollectionLooks(collectionPayloads));
              break;
            default:
              break;
          }
        }
      }

      return loadParams;
    }

    /**
     * Runs on the main thread. Rebuilds the front block in the order locateItem expects: default
     * look, then promoted collections with a divider, then, in NATURAL mode, the downloaded shop
     * looks and the thumb look. It then replaces the locked guids and the deletable and default
     * blocks, pushes the base rows, reports onLoading and queues RefreshLoader with the same
     * params.
     */
    protected void applyResult(final LoadParams params) {
      LooksImageAdapter adapter = (LooksImageAdapter) adapterRef.get();
      ImageLoader2 imageLoader = (ImageLoader2) imageLoaderRef.get();
      // A collected adapter or image loader drops the result, and no RefreshLoader is queued.
      if (adapter == null || imageLoader == null) {
        return;
      }
      adapter.frontSpecialLooks.clear();
      adapter.frontSpecialLooks.add(params.defaultLook);
      adapter.promotedLooks.clear();

      if (!QuickLaunchDefaults.isConsultationMode()
          && !CollectionUtils.isEmpty(params.promotedLooks)) {
        // NATURAL and COSTUME show promotions only before purchase, always followed by a divider;
        // PREMIUM shows them in both cases, with a divider only when deletable looks follow.
        if ((adapter.getLookType() == LookType.NATURAL ||
            adapter.getLookType() == LookType.COSTUME)) {
          if (!IAPInfo.getInstance().isPurchased()) {
            adapter.promotedLooks.addAll(params.promotedLooks);
            adapter.frontSpecialLooks.addAll(params.promotedLooks);
            adapter.frontSpecialLooks.add(new DividerItem(Look.NONE));
          }
        } else if (adapter.getLookType() == LookType.PREMIUM) {
          adapter.promotedLooks.addAll(params.promotedLooks);
          adapter.frontSpecialLooks.addAll(params.promotedLooks);
          if (!CollectionUtils.isEmpty(params.deletableLooks)) {
            adapter.frontSpecialLooks.add(new DividerItem(Look.NONE));
          }
        }
      }

      if (!QuickLaunchDefaults.isConsultationMode()
          && adapter.getLookType().getKey().equals(Mode.NATURAL.getLookType().getKey())) {
        adapter.frontSpecialLooks.addAll(params.downloadedLooks);
        adapter.frontSpecialLooks.add(params.thumbLook);
      }

      if (!QuickLaunchDefaults.isConsultationMode()) {
        adapter.lockedGuids.clear();
        adapter.lockedGuids.addAll(params.userGuids);
      }
      adapter.deletableLooks.clear();
      adapter.deletableLooks.addAll(params.deletableLooks);
      adapter.defaultLooks.clear();
      adapter.defaultLooks.addAll(params.defaultLooks);
      adapter.updateDataSet(adapter.getAllLooks());
      if (adapter.loadListener != null) {
        adapter.loadListener.onLoading();
      }
      new RefreshLoader(adapter, imageLoader).executeOnExecutor(EXECUTOR, new LoadParams[]{params});
    }

    /**
     * Takes up to maxLooks guids from the end of the list into deletableLooks, newest first; what
     * remains, in order, becomes frontGuids for RefreshLoader. Example: [a, b, c, d, e, f] gives
     * deletables [f, e, d, c] and frontGuids [a, b].
     */
    void fillDeletableLooks(final LoadParams loadParams) {
      // The list returned by fetchGuids is changed in place below and then kept as frontGuids.
      final List<String> allGuids = loadParams.mode.fetchGuids().blockingGet();
      final int size = allGuids.size();
      for (int i = 0; i < Math.min(maxLooks, size); i++) {
        // The newest look guid is at tail
        final String lookguid = allGuids.get(allGuids.size() - 1);
        final Look look = PanelDataCenter.getLook(lookguid);
        // In NATURAL mode shop looks are dropped here because applyResult lists them in the front
        // block.
        if (getEditShopGuids().contains(lookguid)) {
          if (loadParams.mode == Mode.NATURAL) {
            allGuids.remove(lookguid);
            continue;
          }
        }
        // Check if delete look already in pending group
        if (!containsLook(look, loadParams.excludeLooks)) {
          preloadImage(look.getThumbnail());
          loadParams.deletableLooks.add(new LookItem(look));
          allGuids.remove(allGuids.size() - 1);
        }
      }
      loadParams.frontGuids = allGuids;
    }

    /**
     * Matches by guid against the exclude list.
     */
    boolean containsLook(final Look look, final List<LookItem> pendingListClone) {
      for (int i = 0; i < pendingListClone.size(); i++) {
        if (pendingListClone.get(i).data.getGuid().equals(look.getGuid())) {
          return true;
        }
      }
      return false;
    }

    /**
     * Decodes the thumbnail path and caches the bitmap in the image loader, so binding can show it
     * without decoding; empty paths, failed decodes and a collected loader are skipped.
     */
    void preloadImage(final String guid) {
      ImageLoader2 imageLoader2 = (ImageLoader2) imageLoaderRef.get();
      if (imageLoader2 == null) {
        return;
      }
      if (!TextUtils.isEmpty(guid)) {
        final Bitmap bitmap = imageLoader2.decodeImage(guid, false);
        if (bitmap != null) {
          imageLoader2.putCache(guid,
              new BitmapDrawable(Globals.getInstance().getResources(), bitmap));
        }
      }
    }

    @Override
    protected Object doInBackground(final Object[] args) {
      return loadInBackground((LoadParams[]) args);
    }

    @Override
    protected void onPostExecute(final Object params) {
      applyResult((LoadParams) params);
    }

    /**
     * Blocks until the user-look guids are loaded; applyResult makes them the lockedGuids.
     */
    List<String> fetchUserGuids() {
      return PanelDataCenter.getUserLookGuids().blockingGet();
    }
  }

  /**
   * Second pass after DefaultLoader: turns the leftover guids into deletable and default items,
   * appends them behind the first pass's rows, and marks the adapter initialized.
   */
  private static final class RefreshLoader
      extends BaseLoader {
    private RefreshLoader(final LooksImageAdapter adapter, final ImageLoader2 imageLoader) {
      super(adapter, imageLoader);
    }

    protected LoadParams loadInBackground(final LoadParams... params) {
      final LoadParams loadParams = params[0];

      // Each leftover guid goes to index 0, reversing the remaining oldest-first order: frontGuids
      // [a, b] become [b, a], which continues the newest-first deletable block.
      for (String lookguid : loadParams.frontGuids) {
        final Look look = PanelDataCenter.getLook(lookguid);
        loadParams.frontLooks.add(0, new LookItem(look));
      }

      if (!QuickLaunchDefaults.isConsultationMode() || ConsultationModeUnit.getInstance().showsDefaultLooks()) {
        // When the first pass took no default looks, all default guids are fetched now; otherwise
        // only those it left over are used.
        if (loadParams.defaultLooks.isEmpty()) {
          loadParams.defaultGuids = loadParams.mode.fetchDefaultGuids().blockingGet();
        }

        for (String guid : loadParams.defaultGuids) {
          // The thumb guid is skipped outside consultation mode, as in the first pass.
          if (guid.equals(THUMB_LIVE_GUID) && !QuickLaunchDefaults.isConsultationMode()) {
            continue;
          }
          final Look look = PanelDataCenter.getLook(guid);
          loadParams.defaultExtraLooks.add(new LookItem(look));
        }
      }
      return loadParams;
    }

    protected void applyResult(final LoadParams loadParams) {
      LooksImageAdapter adapter = (LooksImageAdapter) adapterRef.get();
      if (adapter != null) {
        // The response refresh is queued on EXECUTOR, behind any work already waiting there.
        EXECUTOR.execute(() -> refreshResponses(adapter));
        // Appended, not replaced, so the rows from the first pass keep their positions.
        adapter.deletableLooks.addAll(loadParams.frontLooks);
        adapter.defaultLooks.addAll(loadParams.defaultExtraLooks);
        adapter.updateDataSet(adapter.getAllLooks());
        adapter.markInitialized();

        if (adapter.loadListener != null) {
          adapter.loadListener.onLoaded();
        }
      }
    }

    private static void refreshResponses(final LooksImageAdapter adapter) {
      adapter.refreshResponseIfMissing();
    }

    @Override
    protected Object doInBackground(final Object[] args) {
      return loadInBackground((LoadParams[]) args);
    }

    @Override
    protected void onPostExecute(final Object params) {
      applyResult((LoadParams) params);
    }
  }

  /**
   * Brand campaign: only the default row and all campaign looks, in one pass with no
   * RefreshLoader. Deletable rows are replaced in applyResult.
   */
  private static final class BrandLoader extends DefaultLoader {
    private BrandLoader(final LooksImageAdapter adapter, final ImageLoader2 imageLoader) {
      super(adapter, imageLoader);
    }

    @Override
    protected LoadParams loadInBackground(final LoadParams... params) {
      final LoadParams loadParams = params[0];

      // Get default item
      loadParams.defaultLook =
          new LookItem(PanelDataCenter.getLook("default_original_looks"));

      // User guids become the lockedGuids in applyResult outside consultation mode.
      loadParams.userGuids.addAll(fetchUserGuids());

      // Get deletable looks.
      fillDeletableLooks(loadParams);

      return loadParams;
    }

    @Override
    void fillDeletableLooks(final LoadParams loadParams) {
      // No maxLooks cap and no exclusion of pending looks; inserting each look at index 0 puts the
      // last guid first.
      loadParams.deletableLooks.clear();
      final List<String> guids = loadParams.mode.fetchGuids().blockingGet();
      for (int i = 0; i < guids.size(); i++) {
        final Look look = PanelDataCenter.getLook(guids.get(i));
        preloadImage(look.getThumbnail());
        // The newest look guid is at tail
        loadParams.deletableLooks.add(0, new LookItem(look));
      }
    }

    @Override
    protected boolean containsLook(final Look look, final List<LookItem> pendingListClone) {
      // No look counts as already pending in brand mode.
      return false;
    }

    @Override
    protected void applyResult(final LoadParams loadParams) {
      // defaultLooks and promotedLooks are not touched, so any left from an earlier load stay in
      // place.
      LooksImageAdapter adapter = (LooksImageAdapter) adapterRef.get();
      if (adapter != null) {
        adapter.frontSpecialLooks.clear();
        adapter.frontSpecialLooks.add(loadParams.defaultLook);
        if (!QuickLaunchDefaults.isConsultationMode()) {
          adapter.lockedGuids.clear();
          adapter.lockedGuids.addAll(loadParams.userGuids);
        }
        adapter.deletableLooks.clear();
        adapter.deletableLooks.addAll(loadParams.deletableLooks);
        adapter.updateDataSet(adapter.getAllLooks());

        if (adapter.loadListener != null) {
          // Single pass, so both callbacks fire together.
          adapter.loadListener.onLoading();
          adapter.loadListener.onLoaded();
        }
      }
    }

    @Override
    protected Object doInBackground(final Object[] args) {
      return loadInBackground((LoadParams[]) args);
    }

    @Override
    protected void onPostExecute(final Object params) {
      applyResult((LoadParams) params);
    }
  }

  /**
   * For consultation with a language set: when a look under the language guid exists, only the
   * default look and that look are shown; otherwise the DefaultLoader flow runs unchanged.
   */
  private static final class ConsultationLoader extends DefaultLoader {
    /**
     * Written by the background step and read by applyResult on the main thread.
     */
    volatile boolean hasSpecialLook;

    private ConsultationLoader(LooksImageAdapter adapter, ImageLoader2 imageLoader) {
      super(adapter, imageLoader);
    }

    @Override
    protected LoadParams loadInBackground(final LoadParams... params) {
      String language = SkuDownloader.INSTANCE.getLanguage();
      hasSpecialLook = PanelDataCenter.hasLook(language);
      if (!hasSpecialLook) {
        // No language look: the whole DefaultLoader flow runs, including its RefreshLoader.
        return super.loadInBackground(params);
      }
      LoadParams loadParams = params[0];
      loadParams.defaultLook =
          new LookItem(PanelDataCenter.getLook("default_original_looks"));
      loadParams.deletableLooks.add(
          new LookItem(PanelDataCenter.getLook(language)));
      loadParams.userGuids.addAll(fetchUserGuids());
      return loadParams;
    }

    @Override
    protected void applyResult(LoadParams params) {
      if (!hasSpecialLook) {
        super.applyResult(params);
      } else {
        LooksImageAdapter adapter = (LooksImageAdapter) adapterRef.get();
        if (adapter != null) {
          adapter.hasSpecialLook = hasSpecialLook;
          adapter.frontSpecialLooks.clear();
          adapter.frontSpecialLooks.add(params.defaultLook);
          if (!QuickLaunchDefaults.isConsultationMode()) {
            adapter.lockedGuids.clear();
            adapter.lockedGuids.addAll(params.userGuids);
          }
          adapter.deletableLooks.clear();
          adapter.deletableLooks.addAll(params.deletableLooks);
          adapter.updateDataSet(adapter.getAllLooks());

          if (adapter.loadListener != null) {
            adapter.loadListener.onLoading();
            adapter.loadListener.onLoaded();
          }
        }
      }
    }

    @Override
    protected Object doInBackground(final Object[] args) {
      return loadInBackground((LoadParams[]) args);
    }

    @Override
    protected void onPostExecute(final Object params) {
      applyResult((LoadParams) params);
    }
  }

  /**
   * State handed from one pass to the next: the first pass fills the chosen items and leaves
   * frontGuids and defaultGuids, from which RefreshLoader fills frontLooks and defaultExtraLooks.
   */
  private static class LoadParams {
    Mode mode;
    LookItem defaultLook;
    LookItem thumbLook;
    List<LookItem> downloadedLooks = new ArrayList<>();
    /**
     * Pending looks as they were when startLoader ran; later merges are not seen by this load.
     */
    List<LookItem> excludeLooks = new ArrayList<>();
    List<LookItem> deletableLooks = new ArrayList<>();
    List<LookItem> frontLooks = new ArrayList<>();
    List<String> frontGuids = new ArrayList<>();
    List<LookItem> defaultLooks = new ArrayList<>();
    List<LookItem> defaultExtraLooks = new ArrayList<>();
    List<String> defaultGuids = new ArrayList<>();
    List<String> userGuids = new ArrayList<>();
    List<LookItem> promotedLooks = new ArrayList<>();
  }

  /**
   * Weak references let the adapter and image loader be collected while a load runs; the
   * applyResult steps drop their result when the adapter is gone.
   */
  private abstract static class BaseLoader<Params, Progress, Result>
      extends AsyncTask<Params, Progress, Result> {
    final WeakReference<LooksImageAdapter> adapterRef;
    final WeakReference<ImageLoader2> imageLoaderRef;

    private BaseLoader(final LooksImageAdapter adapter, final ImageLoader2 imageLoader) {
      adapterRef = new WeakReference<>(adapter);
      imageLoaderRef = new WeakReference<>(imageLoader);
    }
  }

  /**
   * Sub-look of a collection that remembers its collection guid and is drawn with the premium
   * layout.
   */
  public static class PremiumLook extends LookItem {
    private final String collectionGuid;

    private PremiumLook(final Look data,
                        String collectionGuid) {
      super(data);
      this.collectionGuid = collectionGuid;
    }

    public String getCollectionGuid() {
      return collectionGuid;
    }

    @Override
    public void bindHolder(
        FlexibleAdapter<IFlexible> flexibleAdapter,
        LooksViewHolder holder,
        int position, List<Object> payloads) {
      super.bindHolder(flexibleAdapter, holder, position, payloads);
      final LooksImageAdapter adapter = (LooksImageAdapter) flexibleAdapter;
      // The shop button shows only on the selected row and only before purchase.
      holder.itemView.findViewById(R.id.shopButton).setVisibility(
          IAPInfo.getInstance().isPurchased() || position != adapter.selectedPosition ? View.GONE :
              View.VISIBLE);
      final Look look = adapter.getLookData(position);
      Log.info(TAG, "LooksImageAdapter getView(...) information, position=" + position +
          ", frontSpecialLooks.size() = " + adapter.frontSpecialLooks.size() +
          ", defaultLooks.size() = " + adapter.defaultLooks.size()
          + ", deletableLooks.size() = " + adapter.deletableLooks.size());

      try {
        // Prepare look image
        if (look.getRawMetadata() != null) {
          holder.loadImage(new MakeupItemMetadata(look.getRawMetadata()), ImageType.INPLACE);
        } else {
          holder.loadImage(adapter.imageLoader, look.getThumbnail());
        }
        // The first argument is always true here, unlike the base binding, which takes it from the
        // metadata.
        holder.setDownloadState(true, look.isDownloaded());
        // While a collection download task exists for this guid, the first payload must be a
        // Double fraction; 0.42 shows 42 percent. Any failure here, such as a missing payload, is
        // caught and logged.
        if (CollectionDownloader.getDownloadTask(getGuid()) != null) {
          holder.showProgress();
          holder.setProgress((int) (((Double) payloads.get(0)).doubleValue() * 100.0));
        }
      } catch (Throwable e) {
        Log.e(TAG, "error", e);
      }
    }

    @Override
    public int getLayoutRes() {
      return R.layout.view_item_premium_look;
    }

    @Override
    public boolean isPremium() {
      return true;
    }
  }

  /**
   * Separator row backed by Look.NONE with its own layout; it takes a base position like any other
   * item.
   */
  public static class DividerItem extends LookItem {

    private DividerItem(Look data) {
      super(data);
    }

    @Override
    public int getLayoutRes() {
      return R.layout.view_item_divider;
    }
  }

  /**
   * Expandable header for a collection; while expanded, its sub-looks count as rows right after
   * it.
   */
  public static class CollectionLook extends LookItem
      implements IExpandable {

    private final List<LookItem> subLooks = new ArrayList<>();
    private final IAPWebStoreHelper.Payload payload;
    private boolean expanded;

    private CollectionLook(final Look data, IAPWebStoreHelper.Payload payload) {
      super(data);
      this.payload = payload;
    }

    @Override
    public boolean isExpanded() {
      return expanded;
    }

    /**
     * Only stores the flag; row positions below this one change with it, so the adapter has to be
     * notified.
     */
    @Override
    public void setExpanded(boolean expanded) {
      this.expanded = expanded;
    }

    @Override
    public List<LookItem> getSubItems() {
      return subLooks;
    }

    void addSubLook(LookItem subLook) {
      subLooks.add(subLook);
    }

    /**
     * Rows the sub-looks add: all of them while expanded, none while collapsed. locateItem and
     * getExpandedCount use it, so toggling expansion shifts every row below.
     */
    int getVisibleCount() {
      return isExpanded() ? subLooks.size() : 0;
    }

    @Override
    public void bindHolder(
        FlexibleAdapter<IFlexible> flexibleAdapter,
        LooksViewHolder holder,
        int position, List<Object> payloads) {
      super.bindHolder(flexibleAdapter, holder, position, payloads);
      final LooksImageAdapter adapter = (LooksImageAdapter) flexibleAdapter;
      final Look look = adapter.getLookData(position);
      Log.info(TAG, "LooksImageAdapter getView(...) information, position=" + position +
          ", frontSpecialLooks.size() = " + adapter.frontSpecialLooks.size() +
          ", defaultLooks.size() = " + adapter.defaultLooks.size()
          + ", deletableLooks.size() = " + adapter.deletableLooks.size());
      // The back indicator shows only while expanded, the expand indicator only while collapsed.
      holder.itemView.findViewById(R.id.backCollection)
          .setVisibility(isExpanded() ? View.VISIBLE : View.GONE);
      holder.setExpandIndicatorVisibility(isExpanded() ? View.GONE : View.VISIBLE);

      final String guid = look.getGuid();
      try {
        if (look.getRawMetadata() != null) {
          holder.loadImage(new MakeupItemMetadata(look.getRawMetadata()), ImageType.INPLACE);
        } else {
          holder.loadImage(adapter.imageLoader, look.getThumbnail());
        }
        // Header rows always pass true for both download states.
        holder.setDownloadState(true, true);
        // The shop entry shows only before purchase, on a collapsed row whose guid is a promoted
        // collection.
        holder.setShopVisible(!IAPInfo.getInstance().isPurchased() && !isExpanded()
            && LooksImageAdapter.isCollectionGuid(guid));
      } catch (Throwable e) {
        Log.e(TAG, "error", e);
      }
    }

    public IAPWebStoreHelper.Payload getPayload() {
      return payload;
    }

    @Override
    public boolean isCollection() {
      return true;
    }

    @Override
    public int getLayoutRes() {
      return R.layout.view_item_collection;
    }

    @Override
    public int getExpansionLevel() {
      // Top level; the sub-looks do not implement IExpandable.
      return 0;
    }
  }
}
