/*
 * Downloads and caches consultation promotion pages, each a zip package identified by a page id.
 * The page's zip URL is looked up through a category fetch. WebPageDownloader.PageDownloadTask
 * then downloads it into a folder named after the id under the download folder's
 * consultation_promotion_page directory, and the path of its index file is saved in a quick-launch
 * preference keyed by the same id. Page lookup, clearing and download counting all go through the
 * same per-id cache, so they rely on the same folder layout and preference key.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PageListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchCategoryTask;

public final class PromotionPageHelper {

    /**
     * Acts only when the configured promotion action URL is a promotion page URL; otherwise it
     * completes at once without any network work. The URL is read when this method is called, not
     * when the result is subscribed.
     */
    static Completable downloadPromotionPageIfNeeded(final ConsultationModeUnit.ActionCallback callback) {
        final String url = ConsultationModeUnit.getConsultationConfig().getPromotionActionUrl();
        if (ActionUrlHelper.isPromotionPageUrl(url)) {
            ConsultationModeUnit.log("Test_Log", "start download promotion page");
            // The page id is taken from the configured URL. doOnError only logs, so the error
            // still reaches the subscriber, and doFinally logs on success, error and dispose
            // alike.
            return downloadPageFromUrl(ActionUrlHelper.getPageId(url), callback).doOnError(PromotionPageHelper::onDownloadError)
                    .doFinally(PromotionPageHelper::onDownloadFinish);
        } else {
            ConsultationModeUnit.log("Test_Log", "download promotion page complete with empty result");
            return Completable.complete();
        }
    }

    private static void onDownloadError(Throwable e) throws Exception {
        ConsultationModeUnit.logError("Test_Log", "download promotion page failed", e);
    }

    private static void onDownloadFinish() throws Exception {
        ConsultationModeUnit.log("Test_Log", "download promotion page finish");
    }

    /**
     * Same download chain as the config-driven path, but for an explicit page id, with a no-op
     * enter callback and no logging hooks.
     */
    public static Completable downloadPromotionPage(String pageId) {
        return downloadPageFromUrl(pageId, ConsultationModeUnit.ActionCallback.NONE);
    }
    
    /**
     * Looks up the zip URL first, then downloads. onEnter runs only after the index path is saved,
     * and also when a cached copy makes the download skip the network.
     */
    private static Completable downloadPageFromUrl(final String pageId, final ConsultationModeUnit.ActionCallback callback) {
        return fetchPromotionPageUrl(pageId).flatMapCompletable(new Function<String, CompletableSource>() {
            @Override
            public CompletableSource apply(final String packageUrl) throws Exception {
                return new WebPageDownloader.PageDownloadTask(pageId, packageUrl, createPromotionCache(pageId)).downloadPage()
                        .ignoreElement()
                        .doOnComplete(new Action() {
                            @Override
                            public void run() throws Exception {
                                callback.onEnter();
                            }
                        });
            }
        });
    }

    /**
     * Returns null when the saved index file no longer exists.
     */
    public static File getPromotionPageFile(String pageId) {
        return createPromotionCache(pageId).getExistingFile();
    }

    /**
     * Treats every child name in the promotion directory as a page id and clears it, so all
     * downloaded promotion pages and their saved index paths are removed.
     */
    static Completable clearStalePages() {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                final File dir = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page");
                // A missing directory, or a listing that returns null, gives an empty list, and
                // merging no completables completes at once.
                if (dir.exists()) {
                    final String[] children = dir.list();
                    if (children != null && children.length > 0) {
                        return Lists.newArrayList(children);
                    }
                }
                return Collections.emptyList();
            }
        }).flatMapCompletable(new Function<List<String>, CompletableSource>() {
            @Override
            public CompletableSource apply(List<String> strings) throws Exception {
                final List<Completable> actions = Lists.newArrayList();
                for (String key : strings) {
                    actions.add(createPromotionCache(key).clearCache());
                }
                // The clears run concurrently on the io scheduler, and the first failure fails the
                // whole completable.
                return Completable.merge(actions).subscribeOn(Schedulers.io());
            }
        });
    }
    
    /**
     * Emits 1 when the config holds a promotion page URL and 0 otherwise, which matches the single
     * page downloadPromotionPageIfNeeded would fetch. The config is read on subscribe.
     */
    static Single<Integer> countPromotionPageDownloads() {
        ConsultationModeUnit.log("Test_Log", "start create promotion page download count single");
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                ConsultationModeUnit.log("Test_Log", "promotion page download count single begin");
                if (ActionUrlHelper.isPromotionPageUrl(ConsultationModeUnit.getConsultationConfig().getPromotionActionUrl())) {
                    ConsultationModeUnit.log("Test_Log", "promotion page download count single return 1");
                    return 1;
                } else {
                    ConsultationModeUnit.log("Test_Log", "promotion page download count single return 0");
                    return 0;
                }
            }
        });
    }

    private static Single<String> fetchPromotionPageUrl(final String pageId) {
        return fetchPageInfo(pageId).map(new Function<PageListResponse.PageLookup, String>() {
            @Override
            public String apply(final PageListResponse.PageLookup rsp) throws Exception {
                // Picks the zip URL of the requested page out of the lookup response.
                return rsp.getPage(pageId).pageZipUrl;
            }
        });
    }

    public static Single<PageListResponse.PageLookup> fetchPageInfo(String pageId) {
        // Steps chained after this one, such as the URL mapping and the download, run on the io
        // scheduler.
        return new FetchCategoryTask(ImmutableList.of(pageId)).fetch().observeOn(Schedulers.io());
    }

    /**
     * Builds a new cache object on each call. The only state lives in the folder and the
     * preference entry for the id, so separate instances for the same id agree.
     */
    private static WebPageDownloader.WebPageCache createPromotionCache(final String pageId) {
        return new WebPageDownloader.FileWebPageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/" + pageId),
                new WebPageDownloader.WebPageStore() {
                    @Override
                    public String getSavedPath() {
                        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.getPromotionIndexPath(pageId);
                    }

                    @Override
                    public void savePath(String path) {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.setPromotionIndexPath(pageId, path);
                    }

                    @Override
                    public void clearSavedPath() {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.clearPromotionIndexPath(pageId);
                    }
                });
    }
}
