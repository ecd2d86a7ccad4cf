/*
 * Downloads a makeup item by its key. It fetches the item's metadata, starts one download per
 * metadata entry, and yields the first entry's result. A key is marked pending from the call until
 * the chain ends. A listener registered for the key beforehand receives its own download of the
 * last entry. The returned Single is cached, so several subscribers share one run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.google.common.collect.Lists;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.download.DownloadResult;
import com.pf.common.network.download.NetworkDownloadProgress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public final class MakeupDownloadManager
{
    public interface DownloadListener
    {
        void onComplete();

        void onProgress(double progress);

        void onSubscribe(Disposable disposable);

        void onError(Throwable t);
    }

    /**
     * Static state shared by all calls: the keys with a download in flight, and the listeners
     * waiting for a key's download.
     */
    private static final Collection<String> pendingKeys = new HashSet<>();
    private static final Map<String, DownloadListener> callbacks = new HashMap<>();

    public static boolean isPending(String itemKey)
    {
        return pendingKeys.contains(itemKey);
    }

    public static void registerCallback(String itemKey, DownloadListener callback)
    {
        // A later registration for the same key replaces the earlier one; the listener is taken
        // once the next download for that key has fetched its metadata.
        callbacks.put(itemKey, callback);
    }

    @SuppressWarnings("unchecked")
    public static Single<DownloadResult> downloadItem(final String itemKey, final Consumer<NetworkDownloadProgress> progressCallback)
    {
        // Marked at call time, before any subscription; doFinally clears the mark when the chain
        // completes or fails.
        pendingKeys.add(itemKey);
        return new NetworkApi.FetchFilteredTask(Lists.newArrayList(itemKey)).fetch().flatMap(new Function<List<MakeupItemMetadata>, Single<DownloadResult>>()
        {
            public Single<DownloadResult> downloadMetadata(List<MakeupItemMetadata> list)
            {
                // zip waits for every download and fails if any of them fails; only the first
                // entry's result is passed on.
                return Single.zip(createDownloads(list), os -> {
                    return firstResult(os);
                });
            }

            private List<Single<DownloadResult>> createDownloads(List<MakeupItemMetadata> list)
            {
                List<Single<DownloadResult>> observables = new ArrayList<>();

                NetworkTask networkTask = null;

                for (MakeupItemMetadata x : list) {
                    networkTask = MakeupDownloader.DownloadBuilder.forMetadata(x).setKey(DownloadKey.Factory.create(x.getGuid())).build();
                    observables.add(networkTask.download(progressCallback, io.reactivex.android.schedulers.AndroidSchedulers.mainThread()));
                }

                // only the last download task reports to the registered listener
                final DownloadListener listener = callbacks.remove(itemKey);
                if (listener != null && networkTask != null) {
                    listener.onSubscribe(networkTask
                            .download(progress ->
                                    reportProgress(listener, progress), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((Consumer<DownloadResult>) result ->
                                    reportComplete(listener, result), listener::onError));
                }

                return observables;
            }

            private void reportProgress(DownloadListener downloadListener, NetworkDownloadProgress progress) throws Exception
            {
                downloadListener.onProgress(progress.getProgress());
            }

            private void reportComplete(DownloadListener downloadListener, DownloadResult result) throws Exception
            {
                downloadListener.onComplete();
            }

            private DownloadResult firstResult(Object[] os) throws Exception
            {
                return (DownloadResult) os[0];
            }

            @Override
            public Single<DownloadResult> apply(List<MakeupItemMetadata> list) throws Exception
            {
                return downloadMetadata(list);
            }
        }).doFinally(() -> removePending(itemKey)).cache();
    }

    private static void removePending(String itemKey) throws Exception
    {
        pendingKeys.remove(itemKey);
    }
}
