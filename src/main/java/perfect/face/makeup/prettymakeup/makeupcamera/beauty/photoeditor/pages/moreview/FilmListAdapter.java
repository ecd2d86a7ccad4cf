/*
 * Supplies a paged list of films for one category to a list view, loading more from the network as
 * the last row is drawn. The constructor adds any initial films and, when a network manager
 * exists, requests the first page. Each request first fetches the full category list and then a
 * page of this category's films, and adds the results on the main thread. getView reuses rows,
 * rebinds a row only when its film id changes, and starts the next load at the end of the list. An
 * empty page ends paging, and a failure clears the list and shows a retry error.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.app.Activity;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkRequest;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.Collection;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.YmkFilm;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.BeautyTipCategoryActivity;

public class FilmListAdapter extends ArrayAdapter<YmkFilm>
{
    /**
     * Initial films are indexed by id and added before the first load. The load runs
     * asynchronously, so lastLoadCount taken afterwards equals the initial item count.
     */
    public FilmListAdapter(final Activity activity,
                           final long categoryId,
                           final Collection<YmkFilm> initialItems,
                           final View.OnClickListener clickListener,
                           final boolean alwaysUpdateCache)
    {
        super(activity, 0);
        itemOffset = 0;
        this.activity = activity;
        this.categoryId = categoryId;
        this.clickListener = clickListener;
        // When true, every page request uses the always-network cache strategy instead of any
        // cached copy.
        this.alwaysNetwork = alwaysUpdateCache;
        this.itemsById = new LongSparseArray<>();
        if (initialItems != null) {
            for (final YmkFilm entity : initialItems) {
                itemsById.put(entity.getId(), entity);
            }
            itemOffset = initialItems.size() + 1;
            addAll(initialItems);
        }
        taskManager = NetworkManager.getInstance();
        if (taskManager != null) {
            loadMore();
        }
        // Record the count used by the first request so drawing the last initial row does not
        // request the same page again.
        lastLoadCount = getCount();
    }

    /**
     * Drops the activity reference and the id index, and releases this category's badge entry.
     * onPageLoaded checks itemsById for null, so a page arriving after release adds rows without
     * indexing them.
     */
    public void release()
    {
        activity = null;
        if (itemsById != null) {
            itemsById.clear();
            itemsById = null;
        }
        MoreViewHelper.releaseCategory(BeautyTipCategoryActivity.BADGE_TYPE, categoryId);
    }

    /**
     * Each call starts an independent request and nothing cancels an earlier one, so the
     * lastLoadCount check in getView is what limits repeated loads.
     */
    private void loadMore()
    {
        this.createLoadRequest()
            .flatMap(new Function<CategoryListResponse, SingleSource<Collection<YmkFilm>>>() {
                @Override
                public SingleSource<Collection<YmkFilm>> apply(CategoryListResponse allCategoriesResponse) throws Exception {
                    return fetchPage(allCategoriesResponse);
                }
            })
            .compose(RxHangUpSingle.create(PromisedTaskUtils.lifecycleOf(activity)))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Collection<YmkFilm>>() {
                @Override
                public void accept(Collection<YmkFilm> items) throws Exception {
                    onPageLoaded(items);
                }
            },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }
                });
    }

    /**
     * A non-empty page is indexed by id and appended. A repeated id replaces the earlier index
     * entry, but addAll still appends both rows. An empty page turns paging off, and shows the
     * coming-soon toast only when the list has no rows at all.
     */
    private void onPageLoaded(final Collection<YmkFilm> items)
            throws Exception
    {
        if (!CollectionUtils.isEmpty(items)) {
            for (final YmkFilm filmItem : items) {
                final long itemId = filmItem.getId();
                if (itemsById != null) {
                    itemsById.put(itemId, filmItem);
                }
            }
            itemOffset += items.size() + 1;
            addAll(items);
        } else {
            hasMore = false;
            if (getCount() == 0) {
                ToastUtils.show(
                        R.string.more_coming_soon
                );
            }
        }
    }

    /**
     * Builds the message from the failure's cause rather than the failure itself.
     */
    private void onError(final Throwable throwable)
            throws Exception
    {
        showRetryDialog(
                YMKNetworkAPI.getErrorMessage(throwable.getCause())
        );
    }

    private Single<CategoryListResponse> createLoadRequest()
    {
        return new NetworkApi.FetchAllTask().build(activity)
                .toSingle();
    }

    /**
     * The page argument is the current row count plus one, with a fixed size of 16. For example,
     * 16 loaded rows gives 17.
     */
    private SingleSource<Collection<YmkFilm>> fetchPage(final CategoryListResponse allCategoriesResponse)
    {
        final int pageNumber = getCount() + 1;
        final int pageSize = 16;
        final NetworkRequest.Task<Collection<YmkFilm>> service = new NetworkApi.FetchHistoryTask(allCategoriesResponse, categoryId, pageNumber, pageSize).build(activity);
        if (alwaysNetwork) {
            service.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }
        return service.toSingle();
    }

    /**
     * Reuses convertView when given. Its stored film id decides whether to rebind, so redrawing a
     * row that already shows the same film skips the reset, the image load and the badge update.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        FilmItemView itemView;
        if (convertView != null) {
            itemView = (FilmItemView)convertView;
        } else {
            itemView = new FilmItemView(activity);
        }
        final long oldFilmId = Long.valueOf(itemView.getFilmId());
        final YmkFilm newFilmItem = getItem(position);
        if (newFilmItem != null) {
            final long newFilmId = newFilmItem.getId();
            if (oldFilmId != newFilmId) {
                itemView.setFilmId(newFilmId);
                resetItemView(itemView);
                bindItem(newFilmItem, itemView);
                markViewed(itemView);
            }
        }
        // Request the next page once the last item is shown
        // lastLoadCount blocks repeat requests while the list size is unchanged, since the last
        // row can be drawn many times before a page arrives.
        if (hasMore && position == getCount() - 1 && lastLoadCount != getCount()) {
            // With 16 rows, drawing row 15 sets lastLoadCount to 16 and loads; redrawing row 15
            // before the page arrives sees 16 == 16 and does nothing.
            lastLoadCount = getCount();
            loadMore();
        }
        return itemView;
    }

    private static void resetItemView(final FilmItemView itemView) {
        itemView.reset();
    }

    /**
     * When the activity is no longer alive, the row keeps its reset state. Otherwise it loads the
     * thumbnail center-cropped, with the default thumbnail as placeholder, and sets the
     * description.
     */
    private void bindItem(final YmkFilm filmItem, final FilmItemView itemView)
    {
        if (!PromisedTaskUtils.isAlive(activity)) {
            return;
        }
        final String url = filmItem.getThumbnailUrl().toString();
        Glide.with(activity).load(Uri.parse(url)).apply(new RequestOptions().centerCrop().placeholder(FilmItemView.getDefaultThumbnail())).into(itemView.getThumbnailView());
        itemView.setDescription(filmItem.getDescription());
    }

    /**
     * Marks this category's badge as seen in the shared badge state each time a new film is bound,
     * and hides the row's own new-badge.
     */
    private void markViewed(final FilmItemView itemView) {
        taskManager.getNewBadgeState().markAsSeen(BeautyTipCategoryActivity.BADGE_TYPE, categoryId);
        itemView.setNewBadgeVisible(false);
    }

    /**
     * Empties the adapter first, so the list shows no rows while the error is up. Only if the
     * permission check passes and the retry container exists in the activity's layout does it make
     * that container visible and show the error with the retry listener.
     */
    private void showRetryDialog(final String messageText)
    {
        this.clear();
        if (PermissionChecker.check(activity)
                .pass()) {
            final View progressBar = activity.findViewById(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.id.videoPlaybackRetryDialogContainer);
            if (progressBar == null) {
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            MoreViewHelper.showNetworkError(Globals.ActivityType.BeautyTipOneFilm, clickListener, messageText);
        }
    }

    private Activity activity;

    private long categoryId;
    private View.OnClickListener clickListener;
    private NetworkManager taskManager;
     private boolean alwaysNetwork;
    /**
     * Cleared by the first empty page and never set again, so paging stops for this adapter's
     * lifetime.
     */
    private boolean hasMore = true;
    /**
     * Film by id; null after release.
     */
    private LongSparseArray<YmkFilm> itemsById;

    private int itemOffset = -1;
    /**
     * Row count at the moment the last load was triggered.
     */
    private int lastLoadCount;
}
