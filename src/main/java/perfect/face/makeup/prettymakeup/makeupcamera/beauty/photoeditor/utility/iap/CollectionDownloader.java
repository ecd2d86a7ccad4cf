/*
 * Downloads makeup collections, meaning sets of SKU and makeup-item GUIDs, and registers each
 * finished download with PanelDataCenter through updateCollection. Two paths exist.
 * downloadCollection first checks whether the collection is already present and otherwise runs a
 * fresh MakeupCollectionDownloader on the io scheduler, returning the success flag.
 * createGuidDownload and createCollectionDownload start the download at once and wrap it in a
 * DownloadTask, stored in the shared downloadTasks map under its GUID until the chain ends.
 * Progress goes out through replay subjects; for whole collections, ProgressTracker merges the
 * progress of each item into one value.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.ProgressCallback;
import com.pf.common.network.download.NetworkDownloadProgress;
import com.pf.common.network.download.NetworkDownloadReport;
import com.pf.common.network.key.NetworkKey;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxUtils;
import com.pf.common.util.StringNormalizer;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.NotImplementedException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

public final class CollectionDownloader {

    /**
     * Downloads one makeup GUID as a task with raw per-event progress, because the four-argument
     * createTask is called with reportProgress true. A null or empty guid throws
     * InvalidParameterException before anything is built or registered.
     */
    public static NetworkTask createGuidDownload(final IAPWebStoreHelper.Payload payload, String guid) {
        if (TextUtils.isEmpty(guid)) {
            throw new InvalidParameterException("guid is null or empty");
        }

        MakeupCollectionDownloader task = new MakeupCollectionDownloader.Builder()
                .addMakeupGuids(Lists.newArrayList(guid))
                .build();

        return DownloadTask.createTask(payload, guid, task);
    }

    /**
     * Returns the task registered by createTask under that GUID. It returns null if none was
     * started or once its chain has finished and removed the entry; as a ConcurrentHashMap lookup,
     * a null key throws NullPointerException.
     */
    public static NetworkTask getDownloadTask(String collectionGuid) {
        return downloadTasks.get(collectionGuid);
    }

    /**
     * Passes reportProgress false, so progress events go through a ProgressTracker that averages
     * the items, and the task is keyed by payload.collectionGUID.
     */
    public static NetworkTask createCollectionDownload(final IAPWebStoreHelper.Payload payload) {
        final MakeupCollectionDownloader task = buildDownloadTask(payload);
        return DownloadTask.createTask(payload, payload.collectionGUID, task, false);
    }

    public static Single<Boolean> downloadCollection(final IAPWebStoreHelper.Payload payload, final String type) {
        // No progress consumer and no scheduler, so progress events from the downloader are not
        // observed.
        return downloadAndCheck(payload, type, null, null);
    }

    public static Single<Boolean> isCollectionReady(String guid) {
        // Defers the PanelDataCenter query until subscription; an exception it throws reaches
        // subscribers as onError.
        return Single.fromCallable((Callable<Boolean>) () -> queryPanelReady(guid));
    }

    private static Boolean queryPanelReady(String guid) throws Exception {
        return PanelDataCenter.isCollectionReady(guid);
    }

    public static Single<Boolean> isCollectionDownloaded(String guid) {
        return PanelDataCenter.isCollectionDownloaded(guid);
    }

    public static Single<Boolean> checkDownloaded(String guid, String type) {
        // Only the "MakeupCollection" type is checked. Any other type, null included, yields
        // false, so downloadAndCheck always downloads for it.
        if ("MakeupCollection".equals(type)) {
            return isCollectionDownloaded(guid);
        }
        return Single.just(false);
    }

    private static Single<Boolean> downloadAndCheck(final IAPWebStoreHelper.Payload payload, final String collectionType,
                                               Consumer<NetworkDownloadProgress> onProgress, Scheduler scheduler) {
        // Returns true without downloading when the collection is already present; subscribeOn(io)
        // moves both the check and any download off the subscribing thread.
        return checkDownloaded(payload.collectionGUID, collectionType)
                .flatMap(exists -> {
                    if (exists) {
                        return Single.just(true);
                    }
                    return startDownload(payload, onProgress, scheduler);
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private static SingleSource<Boolean> startDownload(final IAPWebStoreHelper.Payload payload,
                                            Consumer<NetworkDownloadProgress> onProgress, Scheduler scheduler) {
        // updateCollection runs after the download whatever its outcome. The emitted Boolean is
        // itemInfo.isSuccessful(), and it is emitted only once updateCollection completes; an
        // error from either step becomes the Single's error.
        return buildDownloadTask(payload)
                .download(onProgress, scheduler)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(itemInfo -> PanelDataCenter.updateCollection(payload).toSingleDefault(itemInfo.isSuccessful()));
    }

    /**
     * Sorts sub items by apiType, ignoring case. SKU entries give their skuGUID, and MAKEUP_ITEM
     * entries give their guid, split by whether MakeupMode.fromType(type) is LOOKS. Any other
     * apiType is skipped. With no matching sub items, all three lists passed to the builder are
     * empty.
     */
    private static MakeupCollectionDownloader buildDownloadTask(IAPWebStoreHelper.Payload payload) {
        MakeupCollectionDownloader.Builder builder = new MakeupCollectionDownloader.Builder();
        List<String> mkGuidArray = new ArrayList<>();
        List<String> lookGuidArray = new ArrayList<>();
        List<String> skuGuidArray = new ArrayList<>();
        for (IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
            String apiType = info.apiType;
            if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                skuGuidArray.add(info.skuGUID);
            } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                String type = info.type;
                String guid = info.guid;
                if (MakeupMode.fromType(type) == MakeupMode.LOOKS) {
                    mkGuidArray.add(guid);
                } else {
                    lookGuidArray.add(guid);
                }
            }
        }
        return builder.addMakeupGuids(mkGuidArray)
                .addLookGuids(lookGuidArray)
                .addSkuGuids(skuGuidArray).build();
    }

    private static final DownloadFunction progressReporter = (guid, progress) -> {};
    /**
     * Holds each task from creation until its download chain terminates. A second createTask for
     * the same GUID replaces the earlier entry; a concurrent map lets getDownloadTask read while
     * chains insert and remove.
     */
    private static final Map<String, DownloadTask> downloadTasks = new ConcurrentHashMap<>();

    /**
     * Adapts a running MakeupCollectionDownloader to NetworkTask. progressSubject replays only the
     * latest report and completes on success. resultSubject replays every progress event, so a
     * listener added late still receives the earlier ones.
     */
    private static final class DownloadTask implements NetworkTask {

        /**
         * Holds the latest progress value, not a flag. Progress callbacks write it and getProgress
         * reads it; volatile makes the newest write visible across threads.
         */
        private volatile double isFinished;
        private final MakeupCollectionDownloader task;
        private final Subject<NetworkDownloadReport> progressSubject;
        private final Subject<NetworkDownloadProgress> resultSubject;

        private DownloadTask(MakeupCollectionDownloader task,
                             Subject<NetworkDownloadReport> progressSubject,
                             Subject<NetworkDownloadProgress> resultSubject) {
            this.task = task;
            this.progressSubject = progressSubject;
            this.resultSubject = resultSubject;
        }

        private static NetworkTask createTask(IAPWebStoreHelper.Payload payload, String guid, MakeupCollectionDownloader task) {
            return createTask(payload, guid, task, true);
        }

        /**
         * The task is put in the map before the download starts, so getDownloadTask can find it at
         * once. The chain runs in this order: fail with DownloadFailedException if the result is
         * unsuccessful, run updateCollection, push the final report and complete progressSubject.
         * Any error goes to progressSubject.onError. doFinally removes the map entry after the
         * downstream success or error handlers have run.
         */
        private static NetworkTask createTask(IAPWebStoreHelper.Payload payload, String guid, MakeupCollectionDownloader task,
                                              boolean reportProgress) {
            // Size one keeps only the newest report for lastOrError; toSerialized lets onNext and
            // onError arrive from different threads.
            Subject<NetworkDownloadReport> progressSubject = ReplaySubject.<NetworkDownloadReport>createWithSize(1).toSerialized();
            Subject<NetworkDownloadProgress> resultSubject = ReplaySubject.<NetworkDownloadProgress>create().toSerialized();
            DownloadTask taskObj = new DownloadTask(task, progressSubject, resultSubject);
            downloadTasks.put(guid, taskObj);
            ProgressTracker singleTracker = null;
            // Only the collection path builds a tracker; the GUID path leaves it null and uses the
            // lambda below instead.
            if (!reportProgress) {
                singleTracker = new ProgressTracker(payload, resultSubject, taskObj);
            }
            final ProgressTracker tracker = singleTracker;
            task.download(reportProgress ?
                            progress -> {
                                // Each raw event is forwarded unchanged, and its progress value
                                // becomes the task's stored progress.
                                taskObj.isFinished = progress.getProgress();
                                resultSubject.onNext(progress);
                            } :
                            tracker,
                    null).doOnSuccess(result -> {
                if (!result.isSuccessful()) {
                    throw new YMKNetworkAPI.DownloadFailedException();
                }
            }).flatMap(downloadResult -> {
                return PanelDataCenter.updateCollection(payload).toSingleDefault(downloadResult);
            }).doFinally(() -> {
                downloadTasks.remove(guid);
            }).doOnSuccess(result -> {
                // Reads the report of the first item info only; if getItemInfos is empty, get(0)
                // throws and that failure reaches progressSubject.onError.
                progressSubject.onNext(result.getItemInfos().get(0).getCompleteReport());
                progressSubject.onComplete();
            }).doOnError(progressSubject::onError).subscribe(RxObservers.empty());

            return taskObj;
        }

        @Override
        public boolean cancel() {
            return task.cancelIfDownloading();
        }

        @Override
        public Single<NetworkDownloadReport> observeProgress() {
            // Emits the final report once progressSubject completes, or fails if the download
            // chain signalled an error.
            return progressSubject.lastOrError();
        }

        @Override
        public Single<NetworkDownloadReport> toSingle(Consumer<NetworkDownloadProgress> onProgress) {
            // The progress subscription is made when toSingle is called, not when the returned
            // Single is subscribed, and it replays all earlier events. doFinally disposes it when
            // the returned Single ends or is disposed.
            io.reactivex.disposables.Disposable subscription = subscribeResult(onProgress, null);
            return progressSubject.lastOrError().doFinally(() -> {
                if (!subscription.isDisposed()) {
                    subscription.dispose();
                }
            });
        }

        @Override
        public Single<NetworkDownloadReport> toSingle(Consumer<NetworkDownloadProgress> onProgress, Scheduler scheduler) {
            // Same as the one-argument toSingle, except that progress callbacks are delivered on
            // the given scheduler.
            io.reactivex.disposables.Disposable subscription = subscribeResult(onProgress, scheduler);
            return progressSubject.lastOrError().doFinally(() -> {
                if (!subscription.isDisposed()) {
                    subscription.dispose();
                }
            });
        }

        private io.reactivex.disposables.Disposable subscribeResult(Consumer<NetworkDownloadProgress> onProgress,
                                                   Scheduler scheduler) {
            // Starts out already disposed, so with no onProgress the caller's later dispose check
            // does nothing. Errors from resultSubject go to RxUtils.ON_ERROR, not to onProgress.
            io.reactivex.disposables.Disposable subscription = io.reactivex.disposables.Disposables.disposed();
            if (onProgress != null) {
                subscription = (scheduler != null ? resultSubject.observeOn(scheduler) : resultSubject)
                        .subscribe(onProgress::accept, RxUtils.ON_ERROR);
            }
            return subscription;
        }

        @Override
        public ListenableFuture<NetworkDownloadReport> toFuture(ProgressCallback onProgress) {
            // Throws NotImplementedException on every call; callers must use toSingle or
            // observeProgress instead.
            throw new NotImplementedException("Didn't support toFuture in makeup collection download, use toSingle instead.");
        }

        @Override
        public double getProgress() {
            // Returns 0.0 until the first progress event arrives, since the field starts at the
            // double default.
            return isFinished;
        }
    }

    // Combines the progress of every sub item into one progress value for the whole collection.
    private static final class ProgressTracker implements Consumer<NetworkDownloadProgress> {

        /**
         * Maps each tracked sub-item GUID to its last reported progress; read and written only
         * while holding lock.
         */
        private final Map<String, Double> progressMap = new HashMap<>();
        private final Subject<NetworkDownloadProgress> subject;
        /**
         * Every merged event carries this collection key, not the key of the item that reported.
         */
        private final NetworkKey key;
        private final Object lock = new Object();
        private final DownloadTask owner;

        @Override
        public void accept(NetworkDownloadProgress progress) throws Exception {
            trackProgress(progress);
        }

        /**
         * Seeds 0.0 for each SKU or MAKEUP_ITEM sub item; a repeated GUID collapses into one
         * entry. Events for GUIDs not seeded here are ignored later.
         */
        private ProgressTracker(IAPWebStoreHelper.Payload payload, Subject<NetworkDownloadProgress> subject, DownloadTask owner) {
            this.subject = StringNormalizer.checkNotNull(subject);
            this.key = DownloadKey.GuidKey.create(payload.collectionGUID);
            this.owner = owner;

            for (IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
                String apiType = info.apiType;
                if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                    progressMap.put(info.skuGUID, 0.0);
                } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                    progressMap.put(info.guid, 0.0);
                }
            }
        }

        public void trackProgress(NetworkDownloadProgress progress) {
            // Assumes every event key is a GuidKey; any other key type throws ClassCastException.
            DownloadKey.GuidKey downloadKey = (DownloadKey.GuidKey) progress.getKey();
            synchronized (lock) {
                // Unknown GUIDs are dropped. The update, the stored progress and the emitted event
                // happen together under the lock, so values stay consistent.
                if (progressMap.containsKey(downloadKey.getGuid())) {
                    progressMap.put(downloadKey.getGuid(), progress.getProgress());
                    owner.isFinished = computeProgress();
                    emitProgress(computeProgress());
                }
            }
        }

        /**
         * Averages all entries. For three items at 1.0, 0.5 and 0.0, the sum is 1.5 and the result
         * is 1.5 / 3 = 0.5. A sum at or above the entry count returns 1.0 exactly; with an empty
         * map, 0 >= 0 also returns 1.0, so there is no division by zero.
         */
        private double computeProgress() {
            double sum = 0.0;
            for (double p : progressMap.values()) {
                sum += p;
            }

            if (sum >= progressMap.size()) {
                return 1.0;
            }

            return sum / progressMap.size();
        }

        private void emitProgress(double progress) {
            // Wraps the merged value in a new event under the collection key and pushes it to the
            // task's result subject.
            subject.onNext(new NetworkDownloadProgress(key, progress));
        }
    }

    @FunctionalInterface
    public interface DownloadFunction {
        void apply(String guid, double progress);
    }

}
