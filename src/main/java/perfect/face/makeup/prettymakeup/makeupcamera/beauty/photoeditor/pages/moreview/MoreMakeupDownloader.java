package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.app.Activity;

import com.pf.common.network.NetworkTask;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

/**
 * Downloads the makeup items of a category (the newest first, up to one page of
 * {@link #PAGE_SIZE}), one after another; the callback hears each item's progress, completion
 * or error. A failed item does not stop the others.
 */
public final class MoreMakeupDownloader {
    private static final String TAG = "MoreMakeupDownloader";
    /** How many items of the category are listed and downloaded at most. */
    static final int PAGE_SIZE = 100;

    private final Activity activity;
    private final CategoryType categoryType;
    private final DownloadItemUtility.DownloadCallback callback;
    /**
     * Starts disposed, so stop() before any start() does nothing.
     */
    private Disposable disposable = Disposables.disposed();

    public MoreMakeupDownloader(Activity activity, CategoryType categoryType, DownloadItemUtility.DownloadCallback callback) {
        this.activity = activity;
        this.categoryType = categoryType;
        this.callback = callback;
    }

    /** Lists the category's items and downloads them; a running download is stopped first. */
    public void start() {
        stop();
        // One page from offset 0, newest first. Items past the first 100 are never downloaded.
        disposable = new NetworkApi.FetchOrderedTask(CategoryType.getCategoryId(categoryType), 0, PAGE_SIZE, GetMakeupItemList.Order.NEW)
                .fetch()
                .flattenAsObservable(MakeupItemListResponse::getItems)
                .concatMapCompletable(this::download)
                .subscribe(() -> Log.d(TAG, "downloads of " + categoryType + " done"),
                        t -> Log.e(TAG, "listing " + categoryType + " failed", t));
    }

    public void stop() {
        // The items not yet reached are not downloaded.
        disposable.dispose();
    }

    private Completable download(final MakeupItemMetadata metadata) {
        // Checked when each item's turn comes. Once the activity is finishing, the rest are
        // skipped, and the callback hears nothing of them.
        if (activity.isFinishing()) {
            return Completable.complete();
        }
        final NetworkTask task = MakeupDownloader.DownloadBuilder.forMetadata(metadata)
                .setCategoryGuid(CategoryType.toGuid(categoryType))
                .build();
        // Progress may come from another thread, so each report is posted to the main thread.
        // Completion and error are also delivered there.
        return task.toSingle(progress -> AndroidSchedulers.mainThread().scheduleDirect(() -> callback.onProgress(metadata, progress.getProgress())))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(report -> callback.onComplete(metadata))
                .doOnError(t -> callback.onError(metadata, t))
                .ignoreElement()
                .onErrorComplete();
    }
}
