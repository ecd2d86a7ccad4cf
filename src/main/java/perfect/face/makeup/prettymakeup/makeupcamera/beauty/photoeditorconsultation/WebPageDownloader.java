/*
 * Downloads the consultation web page packages named in the consultation config and exposes their
 * local files and file URLs. Each page kind has a fixed folder under the download folder's
 * consultation_web_page directory and a quick-launch preference entry that holds the path of its
 * index.html. FileWebPageCache joins the two through a WebPageStore. PageDownloadTask downloads a
 * package into the folder unless a saved index file already exists, then searches the folder for
 * index.html and saves its path. The getters read only the saved path, so a page counts as present
 * only while that file exists.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.network.download.DownloadRequestBuilder;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.utility.StreamUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class WebPageDownloader {

    static Completable downloadWebPages(final ConsultationModeUnit.ActionCallback callback) {
        ConsultationModeUnit.log("Test_Log", "start download web page");
        // Observable.just reads the config when downloadWebPages is called, not when the result is
        // subscribed.
        return Observable.just(ConsultationModeUnit.getConsultationConfig()).flatMapIterable(new Function<ConsultationModeUnit.ConsultationConfig, Iterable<PageDownloadTask>>() {
            @Override
            public Iterable<PageDownloadTask> apply(final ConsultationModeUnit.ConsultationConfig config)
                    throws Exception {
                ConsultationModeUnit.log("Test_Log", "start create web page downloader from setting");
                // An empty config yields no tasks, and the completable finishes without
                // downloading.
                return createPageTasks(config);
            }
        }).flatMapCompletable(new Function<PageDownloadTask,
                CompletableSource>() {
            @Override
            public CompletableSource apply(final PageDownloadTask task)
                    throws Exception {
                // ignoreElement drops the emitted page name. callback.onEnter runs once for each
                // page whose index path has been saved.
                return task.downloadPage().ignoreElement().doOnComplete(callback::onEnter);
            }
        }, true).doOnError(WebPageDownloader::onDownloadWebPageError).doFinally(WebPageDownloader::onDownloadWebPageFinish);
    }

    private static void onDownloadWebPageError(Throwable error) throws Exception {
        ConsultationModeUnit.logError("Test_Log", "download web page failed", error);
    }

    private static void onDownloadWebPageFinish() throws Exception {
        ConsultationModeUnit.log("Test_Log", "download web page finish");
    }

    /**
     * Downloads the ibon page from a URL given by the caller rather than from the config. The
     * Single emits the page name once the index path is saved.
     */
    public static Single<String> downloadIbonPage(String pageUrl) {
        return new PageDownloadTask("IBON_PAGE", pageUrl, getIbonPageCache()).downloadPage();
    }
    
    /**
     * Counts the QR code, share and expired brand URLs that are non-empty; with only the QR code
     * and share URLs set, the result is 2. The count is computed when this method is called,
     * because Single.just holds a ready value.
     */
    static Single<Integer> countWebPageDownloads() {
        ConsultationModeUnit.log("Test_Log", "Start create web page download count single");
        final ConsultationModeUnit.ConsultationConfig consultation = ConsultationModeUnit.getConsultationConfig();
        int count = 0;
        if (!TextUtils.isEmpty(consultation.getQrCodePageDownloadUrl())) {
            ++count;
        }
        if (!TextUtils.isEmpty(consultation.getSharePageDownloadUrl())) {
            ++count;
        }
        if (!TextUtils.isEmpty(consultation.getExpiredBrandPageDownloadUrl())) {
            ++count;
        }
        ConsultationModeUnit.log("Test_Log", "Finish create web page download count single");
        return Single.just(count);
    }

    /**
     * Clears the saved paths and folders of the QR code, share, ibon and expired brand pages in
     * parallel on the io scheduler. Nothing is downloaded, and the virtual try-on filter page is
     * left in place.
     */
    static Completable downloadAllWebPages() {
        return Completable.merge(ImmutableList.of(getQrCodePageCache().clearCache(),
                getSharePageCache().clearCache(), getIbonPageCache().clearCache(),
                getExpiredBrandPageCache().clearCache())).subscribeOn(Schedulers.io());
    }

    public static File getQrCodePageFile() {
        return getQrCodePageCache().getExistingFile();
    }

    public static String getQrCodePagePath() {
        File file = getQrCodePageCache().getExistingFile();
        // Returns an empty string rather than null when no saved index file exists.
        return file != null ? file.getAbsolutePath() : "";
    }

    static boolean hasQrCodePage() {
        // True only while the saved QR code index file still exists.
        return getQrCodePageFile() != null;
    }

    public static File getSharePageFile() {
        return getSharePageCache().getExistingFile();
    }

    public static File getIbonPageFile() {
        return getIbonPageCache().getExistingFile();
    }

    public static File getExpiredBrandPageFile() {
        return getExpiredBrandPageCache().getExistingFile();
    }

    public static File getVirtualTryonFilterPageFile() {
        return getVirtualTryonFilterPageCache().getExistingFile();
    }

    public static String getIbonPageUrl() {
        File ibonFile = WebPageDownloader.getIbonPageFile();
        String ibonUrl = "";
        if (ibonFile != null) {
            ibonUrl = "file://" + ibonFile.toString() + "?locale=" + Value.getLanguage();
        }
        return ibonUrl;
    }

    /**
     * Same pattern as the ibon URL, but the locale comes from the quick-launch locale code and
     * android=1 is appended.
     */
    public static String getSharePageUrl() {
        File shareFile = WebPageDownloader.getSharePageFile();
        String shareUrl = "";
        if (shareFile != null) {
            shareUrl = "file://" + shareFile.toString() + "?locale=" + QuickLaunchPreferenceHelper.QuickLaunchDefaults.getLocaleCode() + "&android=1";
        }
        return shareUrl;
    }

    /**
     * Takes the locale from the quick-launch locale code and adds no other parameter.
     */
    public static String getExpiredBrandPageUrl() {
        File expiredFile = WebPageDownloader.getExpiredBrandPageFile();
        String expiredUrl = "";
        if (expiredFile != null) {
            expiredUrl = "file://" + expiredFile.toString() + "?locale=" + QuickLaunchPreferenceHelper.QuickLaunchDefaults.getLocaleCode();
        }
        return expiredUrl;
    }

    /**
     * No query string is added for this page.
     */
    public static String getVirtualTryonFilterPageUrl() {
        File virtualTryonFilterPageFile = WebPageDownloader.getVirtualTryonFilterPageFile();
        String virtualTryonFilterPageUrl = "";

        if (virtualTryonFilterPageFile != null) {
            virtualTryonFilterPageUrl = "file://" + virtualTryonFilterPageFile.toString();
        }
        return virtualTryonFilterPageUrl;
    }

    /**
     * Adds a task only for each non-empty URL. The page names match the folder names used by the
     * cache getters below.
     */
    private static Iterable<PageDownloadTask> createPageTasks(ConsultationModeUnit.ConsultationConfig config) {
        final Collection<PageDownloadTask> tasks = new ArrayList<>();
        final String qrCodeUrl = config.getQrCodePageDownloadUrl();
        if (!TextUtils.isEmpty(qrCodeUrl)) {
            tasks.add(new PageDownloadTask("QR_CODE_PAGE", qrCodeUrl, getQrCodePageCache()));
        }
        final String shareUrl = config.getSharePageDownloadUrl();
        if (!TextUtils.isEmpty(shareUrl)) {
            tasks.add(new PageDownloadTask("SHARE_PAGE", shareUrl, getSharePageCache()));
        }
        final String expiredBrandUrl = config.getExpiredBrandPageDownloadUrl();
        if (!TextUtils.isEmpty(expiredBrandUrl)) {
            tasks.add(new PageDownloadTask("EXPIRED_BRAND_PAGE", expiredBrandUrl,
                    getExpiredBrandPageCache()));
        }
        final String virtualTryonFilterUrl = config.getVirtualTryonFilterPageDownloadUrl();
        if (!TextUtils.isEmpty(virtualTryonFilterUrl)) {
            tasks.add(new PageDownloadTask("VIRTUAL_TRYON_FILTER_PAGE", virtualTryonFilterUrl,
                    getVirtualTryonFilterPageCache()));
        }
        return tasks;
    }

    /**
     * Each call builds a new cache object. The folder and the preference entry are the only state,
     * so instances for the same page agree.
     */
    private static WebPageCache getQrCodePageCache() {
        return new FileWebPageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/QR_CODE_PAGE"),
                new WebPageStore() {
                    @Override
                    public String getSavedPath() {
                        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.getQrCodeIndexPath();
                    }

                    @Override
                    public void savePath(String path) {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.setQrCodeIndexPath(path);
                    }

                    @Override
                    public void clearSavedPath() {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.clearQrCodeIndexPath();
                    }
                });
    }

    private static WebPageCache getSharePageCache() {
        return new FileWebPageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/SHARE_PAGE"),
                new WebPageStore() {
                    @Override
                    public String getSavedPath() {
                        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.getShareIndexPath();
                    }

                    @Override
                    public void savePath(String path) {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.setShareIndexPath(path);
                    }

                    @Override
                    public void clearSavedPath() {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.clearShareIndexPath();
                    }
                });
    }

    private static WebPageCache getIbonPageCache() {
        return new FileWebPageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/IBON_PAGE"),
                new WebPageStore() {
                    @Override
                    public String getSavedPath() {
                        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.getIbonIndexPath();
                    }

                    @Override
                    public void savePath(String path) {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.setIbonIndexPath(path);
                    }

                    @Override
                    public void clearSavedPath() {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.clearIbonIndexPath();
                    }
                });
    }

    private static WebPageCache getExpiredBrandPageCache() {
        return new FileWebPageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/EXPIRED_BRAND_PAGE"),
                new WebPageStore() {
                    @Override
                    public String getSavedPath() {
                        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.getExpiredBrandIndexPath();
                    }

                    @Override
                    public void savePath(String path) {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.setExpiredBrandIndexPath(path);
                    }

                    @Override
                    public void clearSavedPath() {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.clearExpiredBrandIndexPath();
                    }
                });
    }

    private static WebPageCache getVirtualTryonFilterPageCache() {
        return new FileWebPageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/VIRTUAL_TRYON_FILTER_PAGE"),
                new WebPageStore() {
                    @Override
                    public String getSavedPath() {
                        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.getVirtualTryonFilterIndexPath();
                    }

                    @Override
                    public void savePath(String path) {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.setVirtualTryonFilterIndexPath(path);
                    }

                    @Override
                    public void clearSavedPath() {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.clearVirtualTryonFilterIndexPath();
                    }
                });
    }

    /**
     * Persists the index path of one page; each page kind backs it with its own quick-launch
     * preference entry.
     */
    interface WebPageStore {
        String getSavedPath();
        
        void savePath(String path);
        
        void clearSavedPath();
    }

    /**
     * getFile is the page's download folder, setPath records the index path, and getExistingFile
     * is the saved index file if it still exists.
     */
    interface WebPageCache {
        File getFile();

        void setPath(String path);
        
        File getExistingFile();

        Completable clearCache();
    }

    /**
     * Downloads a web page package into its cache folder and records the path of its index.html.
     */
    static final class PageDownloadTask {
        /**
         * Emitted by downloadPage on success; files are located through pageCache, not through
         * this name.
         */
        private final String pageName;
        private final String pageUrl;
        private final WebPageCache pageCache;

        /**
         * All three arguments must be non-null; a null throws NullPointerException here, at
         * construction.
         */
        PageDownloadTask(String pageName, String pageUrl, WebPageCache cache) {
            this.pageName = Objects.requireNonNull(pageName);
            this.pageUrl = Objects.requireNonNull(pageUrl);
            this.pageCache = Objects.requireNonNull(cache);
        }

        /**
         * Emits the page name once an index.html has been found and its path saved. Both the
         * cached branch and the download branch go through the same search and save.
         */
        Single<String> downloadPage() {
            // pageCache.getFile() is evaluated when downloadPage is called.
            return Single.just(pageCache.getFile()).flatMap(new Function<File, SingleSource<String>>() {
                @Override
                public SingleSource<String> apply(File tempFile) throws Exception {
                    final File existingFile = pageCache.getExistingFile();
                    // The network is skipped only when the folder exists and the saved index file
                    // still exists. A folder without a saved, existing index is downloaded again.
                    if (tempFile.exists() && existingFile != null && existingFile.exists()) {
                        return Single.just(tempFile.getPath());
                    } else {
                        return downloadToFile(tempFile);
                    }
                }

                private SingleSource<String> downloadToFile(File tempFile) throws IOException {
                    // URI.create throws IllegalArgumentException for a malformed URL, and the
                    // exception fails the Single.
                    final URI uri = URI.create(pageUrl);
                    // The download goes through a temp file created for the URI, with the page
                    // folder as its target. The Single emits the path of the result's file, which
                    // the next step searches.
                    return new DownloadRequestBuilder()
                            .setUri(uri)
                            .setDownloadFile(DownloadFolderHelper.createTempDownloadFile(uri))
                            .setTargetFolder(tempFile)
                            .setNetworkManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                            .build()
                            .map(new Function<DownloadResult, String>() {
                                @Override
                                public String apply(final
                                                    DownloadResult rsp) throws Exception {
                                    return rsp.getFile().getPath();
                                }
                            });
                }
            }).map(new Function<String, String>() {
                @Override
                public String apply(final
                        String path) throws Exception {
                    // Receives either the cached folder path or the downloaded result path.
                    final File tempFile = new File(path);
                    // search the downloaded folder for index.html
                    File indexFile = findIndexFile(tempFile, "index.html");
                    if (indexFile == null) {
                        // A package without index.html fails the Single and saves no path, so the
                        // page stays absent.
                        throw new FileNotFoundException("index html is missing");
                    }
                    pageCache.setPath(indexFile.getAbsolutePath());
                    return pageName;
                }

                // Depth-first search. In a directory, entries named index.html are tried first,
                // and only when there are none are all entries searched recursively. For
                // pkg/sub/index.html, pkg has no match, so sub is searched and its index.html is
                // returned.
                private File findIndexFile(File dir, String indexHtml) {
                    final boolean isDirectory = dir.isDirectory();
                    if (isDirectory) {
                        final File[] indexes = dir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return matchesFileName(indexHtml, dir, name);
                            }
                        });
                        if (indexes == null || indexes.length <= 0) {
                            File[] files = dir.listFiles();
                            for (File file : files) {
                                File target = findIndexFile(file, indexHtml);
                                if (target != null) {
                                    return target;
                                }
                            }
                            return null;
                        }
                        for (File next : indexes) {
                            File target = findIndexFile(next, indexHtml);
                            if (target != null) {
                                return target;
                            }
                        }
                        return null;
                    }

                    // A non-directory matches only when its name is exactly index.html.
                    return !TextUtils.equals(dir.getName(), indexHtml) ? null : dir;
                }

                private boolean matchesFileName(String file, File dir, String name) {
                    return name.equalsIgnoreCase(file);
                }
            });
        }
    }

    /**
     * Joins a page folder with its path store. getExistingFile needs getSavedPath to return a
     * non-null string, because new File(null) throws NullPointerException.
     */
    static final class FileWebPageCache implements WebPageCache {
        private final File cacheFile;
        private final WebPageStore store;

        FileWebPageCache(File cacheFile, WebPageStore store) {
            this.cacheFile = Objects.requireNonNull(cacheFile);
            this.store = Objects.requireNonNull(store);
        }

        @Override
        public File getFile() {
            return cacheFile;
        }

        @Override
        public File getExistingFile() {
            final File file = new File(store.getSavedPath());
            return file.exists() ? file : null;
        }

        @Override
        public void setPath(String path) {
            store.savePath(path);
        }

        @Override
        public Completable clearCache() {
            // Runs when subscribed. The saved path is cleared before the folder is deleted.
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    store.clearSavedPath();
                    StreamUtils.delete(cacheFile);
                }
            });
        }
    }
}
