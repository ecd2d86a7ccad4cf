/*
 * Downloads the makeup looks whose GUIDs the consultation setting lists, and reports progress
 * while doing so. downloadLooks fetches the look metadata on the io scheduler and then downloads
 * the items one at a time on a private single-thread scheduler. It calls onEnter after each look
 * and onExit once all have finished, and delivers the final result on the Android main thread.
 * countLookDownloads gives the number of looks to expect, so a caller can size its progress from
 * it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;

import com.google.common.collect.Lists;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.download.DownloadResult;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public final class LookDownloadUnit {
    /**
     * One thread is shared by all instances, so the blocking downloads run one after another and
     * do not hold io scheduler threads.
     */
    private static final Scheduler executor = Schedulers.from(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setName("ConsultationLookUnitthread").setPriority(android.os.Process.THREAD_PRIORITY_DEFAULT).build()));
    /**
     * Read once when the instance is built; later changes to the setting are not seen by this
     * instance.
     */
    private final List<String> lookIds = ConsultationModeUnit.getSetting().getLookGuids();

    public Single<Integer> countLookDownloads() {
        ConsultationModeUnit.log("Test_Log", "start consultation look get download count single");
        // Counts GUIDs, not downloaded files: four GUIDs give a Single of 4 whether or not any
        // look is stored yet.
        return Single.just(Integer.valueOf(this.lookIds.size()));
    }

    Completable downloadLooks(Activity activity, final ConsultationModeUnit.ActionCallback downloadCallback) {
        ConsultationModeUnit.log("Test_Log", "start downloadLook");
        // With no GUIDs the Completable finishes at once and onExit is not called.
        if (CollectionUtils.isEmpty((Collection<?>) this.lookIds)) {
            return Completable.complete();
        }

        // doOnError and doOnComplete sit before the final observeOn, so the logging and onExit run
        // on the look thread while the subscriber is signalled on the main thread.
        return new NetworkApi.FetchFilteredTask(this.lookIds).fetch().subscribeOn(Schedulers.io()).observeOn(executor)
                .flatMap((Function) new Function<List, SingleSource>() {
                    @Override
                    public SingleSource apply(List items) throws Exception {
                        return downloadLookItems(downloadCallback, items);
                    }
                })
                .ignoreElement()
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) throws Exception {
                        logLookDownloadFailed(ex);
                    }
                }).doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        logLookDownloadComplete(downloadCallback);
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    // Downloads the looks one by one, in reverse order, reporting progress after each
    private static SingleSource downloadLookItems(ConsultationModeUnit.ActionCallback downloadCallback, List<MakeupItemMetadata> items) throws Exception {
        List<DownloadResult> taskList = new ArrayList<>();

        // blockingGet waits for each download on the look thread before the next one starts; items
        // [A, B, C] are downloaded as C, B, A, with three onEnter calls. A failed download throws
        // out of this method, which fails the chain, and the remaining looks are skipped.
        for (MakeupItemMetadata item : Lists.reverse(items)) {
            DownloadResult taskItem = (DownloadResult) MakeupDownloader.DownloadBuilder.forMetadata(item)
                    .setCategoryGuid(CategoryType.toGuid(CategoryType.LOOKS))
                    .setAutoStart(true)
                    .setKey(DownloadKey.Factory.create(item.getUri())).pin()
                    .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                    .build().toSingle().blockingGet();
            downloadCallback.onEnter();
            ConsultationModeUnit.log("Test_Log", "downloadLook complete:" + taskItem.getPath());
            taskList.add(taskItem);
        }

        // The returned list follows the reversed download order.
        return Single.just(taskList);
    }

    private static void logLookDownloadFailed(Throwable ex) throws Exception {
        ConsultationModeUnit.logWithError("Test_Log", "downloadLook all failed", ex);
    }

    private static void logLookDownloadComplete(ConsultationModeUnit.ActionCallback action) throws Exception {
        action.onExit();
        ConsultationModeUnit.log("Test_Log", "downloadLook all complete");
    }
}
