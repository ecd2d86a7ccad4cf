/*
 * Shows a web page that talks to the app through a JavaScript bridge named "control", and builds
 * collage images for it in the background. On create, a cached Completable sets two status image
 * ids, loads collage templates, and waits for the pager adapter to finish. When it finishes, each
 * collage image is cropped and rewritten in place. The page's setAllCollage command waits on that
 * same cached chain and then gets file URLs back. Its ibonUpload command exports one collage to a
 * new file, shares it and returns the URI to the page. Its back commands go through handleBack,
 * which also fires and clears a static dismiss listener.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StreamUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.CompletableSource;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.editview.savemylook.collage.CollagePagerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.CollageTemplateLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationShareImageUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.JsCallFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

import ui.dialogs.AlertDialog;

public class IbonWebViewActivity extends WebViewerExActivity {
    private final ConsultationShareImageUnit shareImageUnit = ConsultationShareImageUnit.getInstance();

    /**
     * Static, so it is shared by every instance and outlives the activity. It is set through
     * setDismissListener, then fired and cleared only when handleBack runs with no web history
     * left.
     */
    private static DialogInterface.OnDismissListener dismissListener;

    /**
     * Passed to addCollages in buildCollage to set where the loaded collages are inserted.
     */
    private final CollagePagerAdapter.AddDirection addDirection = CollagePagerAdapter.AddDirection.Front;
    /** The session this page sets the status image ids under. */
    private final java.util.UUID imageSessionId = java.util.UUID.randomUUID();
    private CollagePagerAdapter pagerAdapter;
    /**
     * Cached chain from buildCollageChain. prepareCollage subscribes to start it, and
     * setAllCollage subscribes again to wait for the same run and its outcome.
     */
    private io.reactivex.Completable collageSubject;
    /**
     * Holds only the most recently exported file; onDestroy deletes it. It is volatile because the
     * export chain writes it while onDestroy reads it, possibly on different threads.
     */
    private volatile File sharedImageFile;
    /**
     * Set by the page's backToLauncher command just before handleBack, so that handleBack opens
     * LauncherActivity instead of the default back.
     */
    private boolean backToLauncher;
    private boolean hideTopBar, finishOnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            hideTopBar = intent.getBooleanExtra("HideTopBar", false);
            finishOnBack = intent.getBooleanExtra(getString(R.string.BACK_TARGET_FINISH), false);
        }

        if (webView != null) {
            // Fixing text zoom at 100 keeps the page layout independent of the system font-size
            // setting.
            webView.getSettings().setTextZoom(100);
        }

        // pagerAdapter must exist before prepareCollage, because the chain it starts calls
        // buildCollage, which registers on this adapter.
        pagerAdapter = new CollagePagerAdapter(this);
        prepareCollage();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {
        pagerAdapter.release();

        if (sharedImageFile != null) {
            // Removes the last exported share image. Earlier exports are not tracked here.
            StreamUtils.delete(sharedImageFile);
        }

        super.onDestroy();
    }

    public static void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        IbonWebViewActivity.dismissListener = dismissListener;
    }

    @Override
    protected boolean handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        DialogInterface.OnDismissListener dismissListener = IbonWebViewActivity.dismissListener;
        if (dismissListener != null) {
            // The listener is called with a null dialog, so any listener passed in must accept
            // null.
            dismissListener.onDismiss(null);
            // Clearing it makes the listener fire at most once per setDismissListener call.
            IbonWebViewActivity.dismissListener = null;
        }

        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearView();
            // Loading about:blank after clearing cache and history leaves the web view with no
            // page from the session.
            webView.loadUrl("about:blank");
        }

        if (finishOnBack) {
            finish();
            return true;
        }

        if (backToLauncher) {
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
            return true;
        }

        return super.handleBack();
    }

    private void prepareCollage() {
        // The session is closed in doOnTerminate, so it closes on both success and error.
        final Session session = asyncHelper.openSession();

        collageSubject = buildCollageChain();
        // Merging a one-element array behaves like collageSubject itself. The work runs on the io
        // scheduler and results are delivered on the main thread.
        asyncHelper.add(io.reactivex.Completable.mergeArray(new CompletableSource[]{collageSubject})
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnTerminate(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        session.close();
                    }
                }).subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors are only logged here; the user-facing dialog comes from doOnError
                        // inside the chain.
                        Log.logError("IbonWebViewActivity", "prepare image failed", throwable);
                    }
                }));
    }

    private io.reactivex.Completable buildCollageChain() {
        // The chain sets the image ids, loads templates from the stored collage setting, builds
        // the collage, moves to the main thread, and on error shows a dialog. It is cached, so the
        // steps run once for all subscribers.
        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                ImmutableList<Long> intents = ImmutableList.of(-10L, -11L);
                // Both ids are registered under this page's own imageSessionId.
                StatusManager.getCurrent().setImageIds(intents, imageSessionId);
            }
        })
                .andThen(CollageTemplateLoader.load(PreferenceHelper.getCollageSetting()))
                .flatMapCompletable(new Function<List<CollageTemplateSource.CollageTemplate>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(List<CollageTemplateSource.CollageTemplate> collageTemplates) throws Exception {
                        return buildCollage(collageTemplates);
                    }
                }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The dialog is skipped when the activity fails its permission check, so a
                        // failure is then only logged.
                        if (!PermissionChecker.forActivity(IbonWebViewActivity.this).pass()) {
                            return;
                        }

                        new AlertDialog.AlertDialogBuilder(IbonWebViewActivity.this)
                                .useDefaultStyle()
                                .setMessage(R.string.consultation_no_collage)
                                .setPositiveButton(R.string.dialog_Ok, PermissionChecker.wrap(PermissionChecker.forActivity(IbonWebViewActivity.this),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming the dialog leaves through handleBack,
                                                // the same path a back press takes.
                                                handleBack();
                                            }
                                        })).show();
                    }
                }).cache();
    }

    private CompletableSource buildCollage(List<CollageTemplateSource.CollageTemplate> collages) {
        // Adapts the adapter's finish callback into a Completable. done completes once every image
        // has been rewritten, and errors if the adapter is empty or any save fails.
        final CompletableSubject done = CompletableSubject.create();

        // The listener is registered before addCollages so the finish callback is in place when
        // collages are added.
        pagerAdapter.setOnFinishListener(new CollagePagerAdapter.OnFinishListener() {
            @Override
            public void onFinish() {
                if (!PermissionChecker.forActivity(IbonWebViewActivity.this).pass()) {
                    return;
                }

                if (pagerAdapter.getCount() > 0) {
                    List<io.reactivex.Completable> bitmapSaves = Lists.newArrayList();
                    // One save is queued per adapter page, in page order.
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        final String path = pagerAdapter.getImagePath(i);

                        bitmapSaves.add(Single.fromCallable(new Callable<Bitmap>() {
                                    @Override
                                    public Bitmap call() throws Exception {
                                        // A null decode result makes fromCallable emit a
                                        // NullPointerException, which fails this save and
                                        // therefore done.
                                        return BitmapFactory.decodeFile(path);
                                    }
                                })
                                .map(new Function<Bitmap, File>() {
                                    @Override
                                    public File apply(Bitmap bitmap) throws Exception {
                                        // Center-crop images wider than a 0.65 width-to-height ratio
                                        Bitmap clippedBitmap = bitmap;
                                        float r = (float)clippedBitmap.getWidth() / clippedBitmap.getHeight();
                                        // Example: a 1000x1000 image has r = 1.0 > 0.65, so it
                                        // becomes a 650x1000 slice starting at x = (1000 - 650) /
                                        // 2 = 175. A 600x1000 image (r = 0.6) is kept as is.
                                        if (r > 0.65f) {
                                            clippedBitmap = Bitmap.createBitmap(bitmap,
                                                    (bitmap.getWidth() - (int)(bitmap.getHeight() * 0.65f)) / 2,
                                                    0,
                                                    (int)(bitmap.getHeight() * 0.65f),
                                                    bitmap.getHeight());
                                        }

                                        File f = new File(Objects.requireNonNull(path));
                                        // Overwrites the source file at the same path, so later
                                        // reads of getImagePath see the cropped image.
                                        Bitmaps.Encoder.DEFAULT.encode(clippedBitmap, f);
                                        return f;
                                    }
                                })
                                .ignoreElement());
                    }

                    // concat runs the saves one after another. With no scheduler in this chain,
                    // they run on the thread that delivered onFinish, and the first failure stops
                    // the rest.
                    io.reactivex.Completable.concat(bitmapSaves)
                            .subscribe(new io.reactivex.functions.Action() {
                                @Override
                                public void run() throws Exception {
                                    done.onComplete();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    done.onError(throwable);
                                }
                            });
                } else {
                    done.onError(new RuntimeException("collagePagerAdapter return empty collage"));
                }
            }
        });

        pagerAdapter.addCollages(addDirection, collages);

        return done;
    }

    @Override
    protected void initWebView(WebView webView) {
        super.initWebView(webView);
        // The page reaches IbonJsBridge.action as control.action(command, params).
        webView.addJavascriptInterface(new IbonJsBridge(), "control");
    }

    @Override
    protected boolean shouldOverrideUri(Uri uri) {
        // When the top bar is hidden, every URI is reported as overridden; otherwise the base
        // class decides.
        return hideTopBar || super.shouldOverrideUri(uri);
    }

    @Override
    protected String getPageName() {
        return "SharePageWebViewActivity";
    }

    /**
     * JavascriptInterface methods are called on the web view's bridge thread rather than the main
     * thread, so the back commands post to the main thread. pendingCollageFiles is only touched in
     * synchronized methods.
     */
    private class IbonJsBridge {
        private final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
        /**
         * Maps a photo index to its cached export Single, so repeated uploads of one photo reuse a
         * single export.
         */
        private final SparseArray<Single<File>> pendingCollageFiles = new SparseArray<>();

        @JavascriptInterface
        public void action(String command, String params) {
            Log.log("IbonWebViewActivity", "action command " + command + " params " + params);

            // Commands match case-insensitively; an unknown command is ignored.
            if ("setAllCollage".equalsIgnoreCase(command)) {
                setAllCollage(params);
            } else if ("backToCamera".equalsIgnoreCase(command)) {
                backToCamera();
            } else if ("backToLauncher".equalsIgnoreCase(command)) {
                backToLauncher();
            } else if ("ibonUpload".equalsIgnoreCase(command)) {
                uploadIbon(params);
            }
        }

        private void setAllCollage(final String params) {
            // params is JSON such as {"targetid":"x"}. A missing key leaves targetId as "".
            final TargetIdRequest request = gson.fromJson(params, TargetIdRequest.class);
            // Subscribing to the cached chain waits for the collage build, or replays its result
            // if it already finished. Errors are swallowed, so the page then gets no reply.
            asyncHelper.add(collageSubject.subscribe(new io.reactivex.functions.Action() {
                @Override
                public void run() throws Exception {
                    final String json = CollageUrlList.toJsonUrls(pagerAdapter, gson);
                    // An empty string means no page had a path. The URL call is skipped, but
                    // showFreeDialog below is still sent.
                    if (!TextUtils.isEmpty(json)) {
                        evaluateJsCall(new Callable<JsBridge.Command>() {
                            @Override
                            public JsBridge.Command call() throws Exception {
                                return buildResult();
                            }

                            private JsBridge.Command buildResult() throws Exception {
                                return JsCallFactory.setAllCollage(json, request.targetId);
                            }
                        });
                    }

                    evaluateJsCall(new Callable<JsBridge.Command>() {
                        @Override
                        public JsBridge.Command call() throws Exception {
                            return buildResult();
                        }

                        private JsBridge.Command buildResult() throws Exception {
                            return JsCallFactory.showFreeDialog(UMAUniqueID.getUniqueId(IbonWebViewActivity.this));
                        }
                    });
                }
            }, io.reactivex.internal.functions.Functions.emptyConsumer()));
        }

        private void backToCamera() {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handleBack();
                }
            });
        }

        private void backToLauncher() {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    backToLauncher = true;
                    handleBack();
                }
            });
        }

        private void uploadIbon(final String params) {
            final PhotoUploadRequest request = gson.fromJson(params, PhotoUploadRequest.class);

            // Requests within 400 ms of the previous one are dropped; the JSON is parsed before
            // this check.
            if (getCallbacks().shouldBlockClick(400L, TimeUnit.MILLISECONDS, (View) null)) {
                return;
            }

            // A new target file is created on every call. It is only used when no export for this
            // photoNumber is cached yet. The share itself runs again on every upload, because it
            // comes after the cached Single.
            asyncHelper.add(getOrCreateCollageExport(request.photoNumber, createShareImageFile())
                    .flatMap(new Function<File, SingleSource<Uri>>() {
                        @Override
                        public SingleSource<Uri> apply(File file) throws Exception {
                            return shareImageUnit.share(file);
                        }
                    }).subscribe(new Consumer<Uri>() {
                        @Override
                        public void accept(final Uri uri) throws Exception {
                            evaluateJsCall(new Callable<JsBridge.Command>() {
                                @Override
                                public JsBridge.Command call() throws Exception {
                                    return buildResult();
                                }

                                private JsBridge.Command buildResult() throws Exception {
                                    return JsCallFactory.setIbonQRCode(uri.toString(), UMAUniqueID.getUniqueId(IbonWebViewActivity.this));
                                }
                            });
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Failures are only printed; the page gets no QR-code call.
                            throwable.printStackTrace();
                        }
                    }));
        }

        private File createShareImageFile() {
            String rootPath = DownloadFolderHelper.getRootFolder();
            long ts = System.nanoTime();
            // Example: a nanoTime of 123 gives
            // <root>/consultation_share_image/123/look_detail.jpg, so each call gets its own
            // folder.
            File f = new File(rootPath + "/consultation_share_image/" + ts + "/look_detail.jpg");
            // The result of mkdirs is not checked; a folder that cannot be created shows up later
            // as an encode failure.
            f.getParentFile().mkdirs();
            return f;
        }

        private synchronized void removeCollage(int index) {
            pendingCollageFiles.remove(index);
        }

        /**
         * Synchronized together with removeCollage, so the check-then-insert cannot race with
         * removal or with another request for the same index.
         */
        private synchronized Single<File> getOrCreateCollageExport(final int index, final File targetFile) {
            Single<File> future = pendingCollageFiles.get(index);
            if (future == null) {
                future = exportCollageImage(index, targetFile);
                pendingCollageFiles.append(index, future);
            }
            return future;
        }

        private Single<File> exportCollageImage(final int index, final File targetFile) {
            // defer reads the image path and decodes it at subscription time, not when the Single
            // is built.
            return Single.defer(new Callable<SingleSource<File>>() {
                @Override
                public SingleSource<File> call() throws Exception {
                    return loadCollageImage();
                }

                private SingleSource<File> loadCollageImage() throws Exception {
                    String path = pagerAdapter.getImagePath(index);
                    if (TextUtils.isEmpty(path)) {
                        return Single.error(new RuntimeException("collage image path is empty"));
                    }

                    return Single.just(BitmapFactory.decodeFile(path))
                            .map(new Function<Bitmap, File>() {
                                @Override
                                public File apply(Bitmap bitmap) throws Exception {
                                    return encodeBitmap(bitmap);
                                }

                                private File encodeBitmap(Bitmap bitmap) throws Exception {
                                    File f;

                                    // A null target sends the export to the camera folder.
                                    // uploadIbon always passes a non-null file.
                                    if (targetFile == null) {
                                        String outFolder = Exporter.getCameraFolderPath();
                                        File outDir = new File(outFolder);
                                        // The folder is checked or created only when Exporter has
                                        // not already verified it.
                                        if (!Exporter.isFolderVerified() && !Exporter.checkFolder((SettableFuture) null, outDir)) {
                                            throw new RuntimeException("Create out put folder failed");
                                        }
                                        f = new File(Exporter.newFilePath());
                                    } else {
                                        f = targetFile;
                                    }

                                    Bitmaps.Encoder.DEFAULT.encode(bitmap, f);
                                    return f;
                                }
                            });
                }
            })
                    .doOnSuccess(new Consumer<File>() {
                        @Override
                        public void accept(File file) throws Exception {
                            storeFile(file);
                        }

                        private void storeFile(File file) throws Exception {
                            // Records the file so onDestroy can delete it.
                            sharedImageFile = file;
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Dropping the cache entry on error lets the next upload of this index
                            // try again; successful results stay cached.
                            removeCollage(index);
                        }
                    })
                    .cache();
        }
    }

    @JsonKeep
    private final static class PhotoUploadRequest {
        @com.google.gson.annotations.SerializedName(value = "targetid")
        private String targetId = "";
        @com.google.gson.annotations.SerializedName(value = "photonumber")
        private int photoNumber;
    }

    @JsonKeep
    private final static class TargetIdRequest {
        @com.google.gson.annotations.SerializedName(value = "targetid")
        private String targetId = "";
    }

    @JsonKeep
    private static final class CollageUrlList {

        @JsonKeep
        private static final class CollageUrl {
            private String url = "";
        }

        private List<CollageUrl> urls = new ArrayList<>();

        private static String toJsonUrls(CollagePagerAdapter pagerAdapter, com.google.gson.Gson gson) {
            List<CollageUrl> urlList = collectUrls(pagerAdapter);
            // An empty result is reported as "", which setAllCollage treats as nothing to send.
            if (CollectionUtils.isEmpty(urlList)) {
                return "";
            }

            CollageUrlList urls = new CollageUrlList();
            urls.urls = urlList;

            return gson.toJsonTree(urls).getAsJsonObject().get("urls").toString();
        }

        private static List<CollageUrl> collectUrls(CollagePagerAdapter pagerAdapter) {
            List<CollageUrl> urlList = new ArrayList<>();
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                String path = pagerAdapter.getImagePath(i);
                // Empty paths are skipped, so list positions can differ from adapter indexes.
                if (!TextUtils.isEmpty(path)) {
                    CollageUrl url = new CollageUrl();
                    url.url = "file://" + path;
                    urlList.add(url);
                }
            }
            return urlList;
        }
    }
}
