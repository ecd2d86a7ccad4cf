/*
 * Shows a paged list of films for one category in an ArrayAdapter and opens a film when its row is
 * tapped. loadFilms first fetches the category list, then asks for a page of 16 films after the
 * rows already held. On the main thread it appends that page to the adapter, to a local list and
 * to an id lookup that the click listener reads. getView binds rows and starts the next load when
 * the last row is bound; an empty page clears hasMore and ends paging. release drops the activity
 * and the lookup and sets a flag, so a page that arrives later is not added.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.NetworkTask;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FilmClickEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.YmkFilm;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.BeautyTipCategoryActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.VideoPlaybackActivity;

public class FilmAdapter extends ArrayAdapter<YmkFilm> {

    private BaseFragmentActivity        activity;
    /**
     * Every loaded film in load order; the whole list is handed to the playback screen when a
     * video film is tapped.
     */
    private final List<YmkFilm>         films;
    private final View.OnClickListener  headerClickListener;
    /**
     * Maps a film id to its film so a tapped view, which only knows its id, can find the film; it
     * is null after release.
     */
    private LongSparseArray<YmkFilm>    filmsById;
    private final long                  categoryId;
    private final boolean               cacheEnabled;
    private final NetworkManager        taskManager;
    /**
     * Cleared by the first empty page and never set back to true here, so paging stops for the
     * rest of the adapter's life.
     */
    private boolean                     hasMore = true;
    /**
     * Row count at the last load started by getView, so binding the last row again does not start
     * a second load. For example, with 16 rows, binding position 15 stores 16 and loads; binding
     * position 15 again is skipped until the count changes.
     */
    private int                         lastRequestedCount;
    private final View.OnClickListener  clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final FilmItemView filmView   = (FilmItemView) view;
            final Long         filmId     = filmView.getFilmId();
            // A view whose id is not in the lookup does nothing.
            final YmkFilm      film       = filmsById.get(filmId);

            if (film == null) {
                return;
            }

            // Exact, case-sensitive match on the source string; any other source, including null,
            // takes the URL branch.
            final boolean isYoutube = film.getSource() != null && film.getSource().equals("Youtube");

            // Runs on the io scheduler and drops both its result and any error, so the click goes
            // on without waiting for it.
            RequestBuilderHelper
                    .a(filmId)
                    .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());

            // Play the video in the app or open its link.
            if (isYoutube) {
                final Intent launchYoutubeIntent = new Intent(activity, VideoPlaybackActivity.class);

                // The playback screen gets the film list and the chosen film through
                // StatusManager, not intent extras, so both must be set before the activity
                // starts.
                StatusManager.getCurrent().setDbImages(films);
                StatusManager.getCurrent().setKey(film);
                activity.startActivity(launchYoutubeIntent);
            } else {
                // A missing URL, or one without a path, ends the click here, so no event is sent
                // and the tip is not marked.
                if (film.getVideoUrl() == null || film.getVideoUrl().getPath() == null) {
                    return;
                }

                final String     url              = film.getVideoUrl().toString();
                final Intent     launchBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                activity.startActivity(launchBrowserIntent);
            }

            // Reached only after a screen was launched; both ids are sent as strings.
            new FilmClickEvent(
                    String.valueOf(categoryId),
                    String.valueOf(film.getId())).send();
            FilmAdapter.this.markTipShown();
        }
    };
    private boolean                     released;
    public static float                  scale = 1.0f;

    /**
     * Resource id 0 is passed because getView builds its own FilmItemView instead of inflating a
     * layout.
     */
    public FilmAdapter(final BaseFragmentActivity activity, final long categoryId, boolean cacheEnabled, final View.OnClickListener headerListener)
    {
        super(activity, 0);
        this.activity = activity;
        this.categoryId = categoryId;
        this.headerClickListener = headerListener;
        this.films = new ArrayList<>();
        this.taskManager = NetworkManager.getInstance();
        this.cacheEnabled = cacheEnabled;
        filmsById = new LongSparseArray<>();
        lastRequestedCount = 0;
        released = false;
    }

    /**
     * After this the adapter must not load again, because loadFilms and getView use the activity.
     * A page already in flight still completes its future but is no longer added.
     */
    public void release() {
        activity = null;
        if (filmsById != null) {
            filmsById.clear();
            filmsById = null;
        }
        released = true;
    }

    /**
     * Records that the badge tip for this category has been shown.
     */
    public void markTipShown() {
        MoreViewHelper.setTipShown(BeautyTipCategoryActivity.BADGE_TYPE, this.categoryId);
    }

    /**
     * Returns a future that completes with the page, which may be empty, or fails with the fetch
     * error. The subscription is bound to the activity through RxHangUpSingle and added to the
     * activity's disposables.
     */
    public ListenableFuture<Collection<YmkFilm>> loadFilms() {
        final SettableFuture<Collection<YmkFilm>> future = SettableFuture.create();
        final io.reactivex.disposables.Disposable disposable = fetchAllTask().flatMap(new io.reactivex.functions.Function<CategoryListResponse, io.reactivex.SingleSource<Collection<YmkFilm>>>() {
                    @Override
                    public io.reactivex.SingleSource<Collection<YmkFilm>> apply(final CategoryListResponse categoryListResponse) throws Exception {
                        return fetchPage(categoryListResponse);
                    }
                })
                .compose(RxHangUpSingle.bindTo(PromisedTaskUtils.forActivity(activity)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Collection<YmkFilm>>() {
                    @Override
                    public void accept(final Collection<YmkFilm> films) throws Exception {
                        if (!released) {
                            if (CollectionUtils.isEmpty(films)) {
                                hasMore = false;
                                // The toast shows only when the very first page is empty; a later
                                // empty page just ends paging.
                                if (getCount() == 0) {
                                    ToastUtils.show(R.string.more_coming_soon);
                                }
                            } else {
                                // Each film goes into the id lookup and the local list before
                                // addAll adds the same films to the adapter's rows and refreshes
                                // the list view.
                                for (final YmkFilm film : films) {
                                    final Long filmId = film.getId();
                                    if (filmsById != null) {
                                        filmsById.put(filmId, film);
                                    }
                                    FilmAdapter.this.films.add(film);
                                }

                                addAll(films);
                            }
                        }

                        // Set even after release, so a caller waiting on the future is not left
                        // pending.
                        future.set(films);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable e) throws Exception {
                        // The message is taken from the throwable's cause. showError then clears
                        // all rows before the error page is shown.
                        final String errCode = YMKNetworkAPI.getErrorMessage(e.getCause());
                        showError(errCode);
                        future.setException(e);
                    }
                }
        );

        activity.addDisposable(disposable);
        return future;
    }

    private Single<CategoryListResponse> fetchAllTask() {
        return new NetworkApi.FetchAllTask().fetch();
    }

    private io.reactivex.SingleSource<Collection<YmkFilm>> fetchPage(final CategoryListResponse categoryListResponse) {
        // The offset is one past the current row count. For example, with 16 rows the next request
        // asks for 16 films from offset 17.
        final int offset = getCount() + 1;
        final NetworkApi.FetchHistoryTask networkTask = new NetworkApi.FetchHistoryTask(categoryListResponse, categoryId, offset, 16);

        // When cacheEnabled is true the request is forced to the network; otherwise the task keeps
        // its own cache strategy.
        if (cacheEnabled) {
            networkTask.setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        return networkTask.fetch();
    }

    @Override
    public View getView(final int position, final View recycleItem, final ViewGroup parent) {
        FilmItemView filmView;

        // A recycled view keeps the click listener set when it was created, so the listener is
        // attached only to new views.
        if (recycleItem != null) {
            filmView = (FilmItemView)recycleItem;
        }
        else {
            filmView = new FilmItemView(activity);
            filmView.setOnClickListener(clickListener);
        }

        final long     oldFilmId    = filmView.getFilmId();
        final YmkFilm  film         = getItem(position);

        if (film != null) {
            final long filmId = film.getId();

            // Rebinds only when the view shows a different film, so binding the same film again
            // does not reset the view or reload its thumbnail.
            if (oldFilmId != filmId) {
                filmView.setFilmId(filmId);
                prepareView(filmView);
                bindThumbnail(film, filmView);
                updateNewFlag(filmId, filmView);
            }
        }

        // Fetch more when the last item is bound by the view.
        if (hasMore && position == getCount() - 1 && lastRequestedCount != getCount()) {
            lastRequestedCount = getCount();
            loadFilms();
        }

        return filmView;
    }

    /**
     * Marks a film as new when its id is greater than the last seen id stored for this category's
     * badge. For example, with a last seen id of 100, film 101 is flagged and film 100 is not.
     */
    public void updateNewFlag(final Long filmId, final FilmItemView filmView) {
        // Visualize the "new" state
        final long lastViewedId = this.taskManager.getNewBadgeState().getLastSeenId(BeautyTipCategoryActivity.BADGE_TYPE, this.categoryId);
        filmView.setNewFlag(filmId > lastViewedId);
    }

    /**
     * Clears the previous film's state and shows the placeholder before the new thumbnail loads.
     */
    private void prepareView(final FilmItemView filmView) {
        filmView.resetState();
        filmView.showPlaceholder();
    }

    /**
     * Glide is tied to the activity and shows the default thumbnail until the center-cropped image
     * arrives.
     */
    private void bindThumbnail(final YmkFilm film, final FilmItemView filmView) {
        Glide
                .with(activity)
                .load(Uri.parse(film.getThumbnailUrl().toString()))
                .apply(new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(FilmItemView.getDefaultThumbnail()))
                .into(filmView.getThumbnailView());

        filmView.setDescription(film.getDescription());
    }

    /**
     * Removes all rows, then shows the error page; the header listener is passed on so the error
     * page can use it.
     */
    private void showError(final String errCode) {
        clear();
        MoreViewHelper.showErrorPage(Globals.ActivityType.BeautyTipFilm, headerClickListener, errCode);
    }
}
