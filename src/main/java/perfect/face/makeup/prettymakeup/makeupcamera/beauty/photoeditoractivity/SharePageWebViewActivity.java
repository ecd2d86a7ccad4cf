/*
 * Hosts the web page that shares a consultation result and answers that page's JavaScript actions
 * with images, product data and share, upload, print and email operations. On creation it starts
 * two cached tasks. The collage task either saves the current document as one share image (brand
 * share-image mode) or loads collage templates into the pager adapter. The image task fills the
 * products list and renders the look-detail bitmap to a JPEG. Bridge actions wait on those tasks,
 * or on the collageReady and lookDetailReady subjects, and then answer through postJsCall.
 * Exported images are cached per photo number, and onDestroy removes the look-detail, export and
 * share files, keeping the export while an email is still pending.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.RegionUtils;
import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StreamUtils;
import com.pf.common.utility.StringUtils;
import com.pf.makeupcam.utility.AspectRatio;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.PhotoDetail;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKGetPhotoEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BrandInfoRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.editview.savemylook.DetailAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.editview.savemylook.collage.CollagePagerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.LookTemplateLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.brandcampaign.ShareUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.BitmapCombiner;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.CollageTemplateRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationShareImageUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.JsCallFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

import ui.dialogs.AlertDialog;

/**
 * Share Page WebViewer Activity, used to display share page of consultation.
 */
public class SharePageWebViewActivity extends WebViewerExActivity {

    /**
     * Log tag for every Log.b and Log.e call in the activity and its bridge.
     */
    private static final String TAG = "SharePageWebViewActivity";
    /** The session this page sets the status image ids under. */
    private static final java.util.UUID currentImageId = java.util.UUID.randomUUID();
    /**
     * Fixed direction handed to addCollages in prepareCollageAdapter.
     */
    private final CollagePagerAdapter.AddDirection addDirection = CollagePagerAdapter.AddDirection.Front;

    /**
     * Created in onCreate before prepareCollage and released in onDestroy; it is the source of
     * collage paths by index for every non-brand bridge action.
     */
    private CollagePagerAdapter collagePagerAdapter;
    /**
     * Cached Completable from createCollageTask. Bridge actions subscribe to it so they run only
     * after collage preparation ends, and because it is cached the preparation runs once while
     * later subscribers replay its outcome.
     */
    private Completable collageTask;
    /**
     * Cached Completable from createImageTask; on completion lookDetailFile is set and the
     * products list is filled, and later subscribers replay the stored result instead of rendering
     * again.
     */
    private Completable imageTask;
    /**
     * Look detail file
     */
    private volatile File lookDetailFile;
    /**
     * Last file written by an export Single; it is written on a worker thread and read in
     * onDestroy, hence volatile.
     */
    private volatile File exportFile;
    /**
     * The first five come from intent extras in onCreate; backToCameraRequested and
     * backToLauncherRequested are set only by the bridge just before it calls handleBack.
     */
    private boolean fromCamera, finishAllWhenBack, backTargetFinish, backToCameraRequested, hideTopBar, hairCamMode, backToLauncherRequested;
    /**
     * sendMail sets emailRequested before it starts and onSendMailDone sets emailSent, so
     * onDestroy can tell a pending mail from a finished one.
     */
    private volatile boolean emailRequested, emailSent;
    /**
     * Null when the intent has no EVENT_PREFIX extra; fetchEventPrefix answers the page only when
     * this is non-empty.
     */
    private String eventPrefix;
    /**
     * Completed by onCollageLoaded when the adapter holds at least one collage and failed when it
     * holds none; prepareCollageAdapter returns it, so the non-brand collage task ends when it
     * does.
     */
    private final CompletableSubject collageReady = CompletableSubject.create();
    /**
     * Completed in renderLookDetailBitmap as soon as the products list is filled, before the
     * bitmap is rendered, and failed only if an error happens before that point.
     */
    private final CompletableSubject lookDetailReady = CompletableSubject.create();
    /**
     * Shared unit that performs the uploads and mail requests used by the bridge.
     */
    private final ConsultationShareImageUnit shareImageUnit = ConsultationShareImageUnit.getInstance();
    /**
     * Filled by processDetailItems during the image task, in detail-adapter order. A hair-dye item
     * with several palettes becomes one grouped entry. Bridge readers wait on lookDetailReady or
     * collageTask before reading it.
     */
    private final List<ProductInfo> products = Lists.newArrayList();
    /**
     * Holds the saved share image path for the brand share-image flow.
     */
    private final ShareImageHolder shareImageHolder = new ShareImageHolder();

    /**
     * Static, so a listener set through setDismissListener outlives any one activity; handleBack
     * fires it once and then clears it.
     */
    private static DialogInterface.OnDismissListener dismissListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first so the base activity's web view and support helpers exist before the
        // tasks below use them.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Without an intent every flag keeps its false default and eventPrefix stays null.
        if (intent != null) {
            fromCamera = intent.getBooleanExtra("INTENT_FROM_CAMERA", false);
            finishAllWhenBack = intent.getBooleanExtra("FINISH_ALL_WHEN_BACK", false);
            hideTopBar = intent.getBooleanExtra("HideTopBar", false);
            // The extra key is read from a string resource rather than a literal, unlike the
            // others.
            backTargetFinish = intent.getBooleanExtra(getString(R.string.BACK_TARGET_FINISH), false);
            hairCamMode = intent.getBooleanExtra("HairCamMode", false);
            // getStringExtra returns null when the key is absent, which fetchEventPrefix treats as
            // no prefix.
            eventPrefix = intent.getStringExtra("EVENT_PREFIX");
        }

        // The adapter must exist before prepareCollage because the collage task registers its load
        // listener on it and the bridge reads paths from it.
        collagePagerAdapter = new CollagePagerAdapter(SharePageWebViewActivity.this);
        // Starts the collage and image tasks right away, so they run while the web page is still
        // loading.
        prepareCollage();
    }

    @Override
    public void onDestroy() {
        // Frees the adapter's collage resources before the files below are deleted.
        collagePagerAdapter.release();
        // Null when the image task has not saved a bitmap yet, in which case there is nothing to
        // delete.
        if (lookDetailFile != null) {
            StreamUtils.delete(lookDetailFile);
        }
        // Deletes the export unless a mail was requested and is not yet done. For example, with
        // emailRequested true and emailSent false the file is kept, while with no mail requested,
        // or a mail already sent, it is removed.
        if (exportFile != null && (!emailRequested || emailSent)) {
            // The media-store entry is removed only when the file delete reported success, so the
            // two stay in step.
            if (StreamUtils.delete(exportFile)) {
                Exporter.removeFromMediaStore(Globals.getInstance().getContentResolver(), exportFile);
            }
        }
        // Clears the share-image path; its file is scheduled for removal rather than deleted at
        // once.
        shareImageHolder.clear();
        // Parent teardown runs last, after this activity's own files and adapter are handled.
        super.onDestroy();
    }

    private void prepareCollage() {
        // The session stays open until both preparation tasks finish, when doFinally closes it.
        final Session session = support.openEmptySession();
        // Prepare image and collage
        this.collageTask = createCollageTask();
        // Built separately so the bridge can wait on look-detail work without waiting for the
        // collage.
        this.imageTask = createImageTask();
        // Runs both tasks in parallel on the io scheduler and observes on the main thread.
        // doFinally closes the session on success or error, and any failure is only logged. Since
        // both tasks are cached, the separate imageTask subscription below shares the same run
        // instead of starting a second render.
        support.addDisposable(
                Completable
                        .mergeArray(collageTask, imageTask)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> session.close())
                        .subscribe(Functions.EMPTY_ACTION, SharePageWebViewActivity::logPrepareError)
                );
        // Start image task on its own, errors ignored
        addDisposable(imageTask.subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer()));
    }

    /**
     * Only logs. A failed collage in the non-brand flow also shows a dialog through its own
     * doOnError, while a failed look-detail render shows nothing.
     */
    private static void logPrepareError(Throwable throwable) throws Exception {
        Log.b(TAG, "prepare image failed", throwable);
    }

    /**
     * Brand share-image mode needs only the single document image, so the collage templates are
     * skipped in that mode.
     */
    private Completable createCollageTask() {
        // The brand setting is read here when the task is built, not later when it runs.
        if (isBrandFlow(ConsultationModeUnit.getBrandSetting())) {
            return shareImageHolder.createShareImage();
        } else {
            return createCollageFromPages();
        }
    }

    /**
     * Chains status-image setup, template loading and collage adding, then waits on collageReady.
     * Errors reach showNoCollageDialog on the main thread. cache makes all bridge subscribers
     * share one run and one outcome.
     */
    private Completable createCollageFromPages() {
        return Completable
                .fromRunnable(() -> {
                    // Runs first so the status manager holds the image ids before templates are
                    // chosen from document -11.
                    setupStatusImageIds();
                })
                .andThen(loadCollageTemplates())
                .flatMapCompletable(templates -> {
                    // The returned source completes only when the adapter reports its collages
                    // through onCollageLoaded.
                    return prepareCollageAdapter(templates);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((Consumer<Throwable>) e -> showNoCollageDialog(e))
                .cache();
    }

    /**
     * Registers ids -10 and -11 under the shared static session UUID; -11 is the same id that
     * loadCollageTemplates and ShareImageHolder read the document under.
     */
    private static void setupStatusImageIds() {
        ImmutableList<Long> uuids = ImmutableList.of(-10L, -11L);
        StatusManager.getCurrent().setImageIds(uuids, currentImageId);
    }

    /**
     * Returns without a dialog when the permission check fails, such as when the activity is no
     * longer usable; otherwise a message dialog's OK button leads back out of the page.
     */
    private void showNoCollageDialog(Throwable e) throws Exception {
        // Skipping here means a failed collage leaves the user on the page with no notice.
        if (!PermissionChecker.of(this).pass()) {
            return;
        }
        // The OK handler is wrapped by PermissionChecker, so the back step runs only if the check
        // still passes when the button is pressed.
        new AlertDialog.Builder(this)
                .setNoTitle()
                .setMessage(R.string.consultation_no_collage)
                .setPositiveButton(R.string.dialog_Ok, PermissionChecker.wrap(
                        PermissionChecker.of(this),
                        this::onNoCollageConfirm))
                .show();
    }

    /**
     * With no collage there is nothing to share, so confirming runs the normal back logic.
     */
    private void onNoCollageConfirm(DialogInterface dialog, int which) {
        handleBack();
    }

    /**
     * Picks the template ratios from the size of document -11. For example, a 1200 by 900 document
     * matches 4:3 and adds only that ratio, while a size matching neither ratio builds a request
     * with no ratio added.
     */
    private static SingleSource<List<CollageTemplateSource.Template>> loadCollageTemplates() {
        CollageTemplateRequest.Builder builder = new CollageTemplateRequest.Builder();
        // Null when no document is registered under -11.
        EditDocument result = ViewEngine.getInstance().getDocument(-11L);
        // Width and height fall back to -1 with no document; the size is then passed through the
        // same ratio checks as a real one.
        long width = result != null ? result.getWidth() : -1L;
        long height = result != null ? result.getHeight() : -1L;

        // The long sizes are cast to int for the ratio check, and the two checks are independent,
        // so a size matching both would add both ratios.
        if (AspectRatio.RATIO_4_TO_3.matches((int) width, (int) height)) {
            builder.addRatio4To3();
        }
        if (AspectRatio.RATIO_16_TO_9.matches((int) width, (int) height)) {
            builder.addRatio16To9();
        }

        // The built request is the Single of templates that createCollageFromPages feeds to the
        // adapter.
        return builder.build();
    }

    /**
     * Renders the look-detail bitmap on the main thread, then moves to io to save it as JPEG. The
     * saved file goes to lookDetailFile before completion is signalled. cache keeps the render to
     * a single run for all subscribers.
     */
    private Completable createImageTask() {
        return
                Single
                        .fromCallable((Callable<Bitmap>) this::renderLookDetailBitmap)
                        // Render and save as image
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(Schedulers.io())
                        .map(new Function<Bitmap, File>() {
                            // Maps the rendered bitmap to the file it was written to.
                            @Override
                            public File apply(Bitmap lookup) throws Exception {
                                return saveBitmap(lookup);
                            }

                            // A fixed path, so each render overwrites the previous look-detail
                            // image.
                            private String lookDetailPath() {
                                return DownloadFolderHelper.getDownloadRootFolder() + "/consultation_look_detail/look_detail.jpg";
                            }

                            // Deletes any old file first, makes sure the parent folder exists,
                            // writes the JPEG and returns the path.
                            private File saveBitmap(Bitmap lookup) throws Exception {
                                File path = new File(lookDetailPath());

                                // The delete result is ignored; the save below then writes the
                                // file anew.
                                if (path.exists()) {
                                    path.delete();
                                }

                                // Creates the consultation_look_detail folder on first use.
                                path.getParentFile().mkdirs();
                                // Any failure in the save fails the image task, and prepareCollage
                                // logs it.
                                Bitmaps.Saver.JPEG.save(lookup, path);
                                return path;
                            }
                        })
                        .doOnSuccess((Consumer<File>) this::setLookDetailFile)
                        .ignoreElement()
                        .cache();
    }

    /**
     * Builds a detail adapter over the current edit data, turns its rows into ProductInfo entries,
     * signals lookDetailReady, and only then renders the product bitmap. Since imageTask is
     * cached, this runs at most once, so the products list is not filled twice.
     */
    private Bitmap renderLookDetailBitmap() throws Exception {
        try {
            DetailAdapter detailAdapter = new DetailAdapter(
                    SharePageWebViewActivity.this, KernelFacade.getCurrentDataEditCenter());

            // Fills the products field; it must finish before lookDetailReady completes so that
            // waiters read a complete list.
            processDetailItems(detailAdapter);

            // Signalled before rendering, so JSON-only bridge actions can go ahead even if the
            // render later fails.
            lookDetailReady.onComplete();

            // The bitmap is rendered from the same adapter that supplied the product list.
            return LookTemplateLoader.renderProductBitmap(this, detailAdapter);
        } catch (Throwable t) {
            // Fails the subject as well as the stream, so anyone waiting on look detail stops
            // waiting; when only the render failed, the product list is done and the subject
            // stays completed.
            if (!lookDetailReady.hasComplete()) {
                // Checked first because a subject cannot fail after it has completed.
                lookDetailReady.onError(t);
            }
            // Rethrown unchecked, so the image task fails and prepareCollage logs the error.
            throw ExceptionUtils.asRuntime(t);
        }
    }

    /**
     * Runs in doOnSuccess, so the path is set before imageTask completes and its subscribers can
     * read it.
     */
    private void setLookDetailFile(File file) throws Exception {
        lookDetailFile = file;
    }

    /**
     * Walks every adapter row and turns product rows into ProductInfo entries appended to the
     * products field, keeping row order. Other row types are skipped.
     */
    private void processDetailItems(DetailAdapter detailAdapter) {
        for (int position = 0; position < detailAdapter.getItemCount(); position++) {
            DetailAdapter.DetailViewHolder vh = detailAdapter.getViewHolder(position);
            // Only PRODUCT and PRODUCTS rows describe products; both take the same path below.
            switch (vh.viewType) {
                case PRODUCT:
                case PRODUCTS: {
                    // The beauty mode chooses between a grouped hair-dye entry and a single entry.
                    BeautyMode mode = vh.item.getBeautyMode();
                    switch (mode) {
                        case HAIR_DYE:
                            DataEditCenter.HairDyeItem item = (DataEditCenter.HairDyeItem) vh.item.getData();
                            // With more than one palette the item becomes a group and the break
                            // leaves the inner switch. With zero or one palette, control falls
                            // through into default and the item is added as a single product.
                            if(item.getPaletteGuids().size() > 1) {
                                addHairDyeProducts(item, vh);
                                break;
                            }
                        // Reached for every mode other than hair dye and for hair dye with at most
                        // one palette.
                        default:
                            addDetailProduct(mode, vh);
                    }
                    break;
                }
                // Every non-product row is ignored.
                default:
            }
        }
    }

    /**
     * Builds the JSON selection for AI recommendations. Each product item becomes a ProductInfo
     * from SKU metadata and its asset reference. Items whose GUID is in the recommended list go to
     * products and the rest go to mayAlsoLike, both in input order. This local products list
     * shadows the field, so the look-detail list is never changed here.
     */
    private ProductSelection buildProductSelection(Iterable<ProductResponse.ProductItem> productItems, List<String> iconUris) {
        List<ProductInfo> products = new ArrayList<>();
        List<ProductInfo> mayAlsoLike = new ArrayList<>();
        // Recommended items go to products, the rest to may-also-like
        List<String> aiRecommendList = ConsultationModeUnit.AiRecommendHelper.getRecommendation().getRecommendedGuids();

        // Each item is placed in exactly one of the two lists.
        for (ProductResponse.ProductItem item : productItems) {
            // The beauty mode is derived from the item's feature type, and it drives the metadata
            // lookup, event feature and icon fallback below.
            BeautyMode mode = SkuTemplateUtils.getBeautyMode(item.getFeatureType());
            // Metadata is looked up by feature type and item GUID, restricted to the white-listed
            // SKU ids.
            SkuMetadata metadata = SkuManager2.getInstance().getSkuMetadata(mode.getFeatureType().toString(), item.getGuid(), SkuController.skuWhiteListIds());
            // May be null; shade id and item GUID then become empty strings and the shop URL
            // resolves to empty.
            SkuMetadata.ItemInfo assetRef = SkuManager2.getInstance().getSkuAssetRef(item.getSkuId(), item.getGuid(), SkuController.isInWhiteList(item.getSkuId()));
            // Only the event feature's name is used, as the featureType field of the ProductInfo.
            YMKFeatures.EventFeature fSet = YMKFeatures.getEventFeature(mode, ItemSubType.of(mode, metadata.getSubType()));
            // The long name is preferred and the short name is used when the long name is empty;
            // the crop rule comes from the item's feature type.
            ProductInfo productInfo = new ProductInfo(item.getSkuType(),
                    (assetRef == null) ? "" : assetRef.getShadeId(),
                    item.getImageUrl(),
                    metadata.getBrandName(),
                    !TextUtils.isEmpty(metadata.getLongName()) ? metadata.getLongName() : metadata.getName(),
                    resolveProductIcon(item.getGuid(), mode),
                    metadata.getGuid(),
                    (assetRef == null) ? "" : assetRef.getGuid(),
                    fSet.getName(),
                    resolveShopUrl(assetRef),
                    buildCropRule(item.getFeatureType()),
                    item.getColorCodes());
            // Membership is tested on the item GUID against the recommended GUID list.
            if (aiRecommendList.contains(item.getGuid())) {
                products.add(productInfo);
            } else {
                mayAlsoLike.add(productInfo);
            }
        }

        // The photo URLs passed in become the selection's photoURL list unchanged.
        return new ProductSelection(iconUris, products, mayAlsoLike);
    }

    /**
     * Turns a beauty mode into a crop rectangle in unit coordinates. Eye shadow keeps the top 70
     * percent and every other mode the top 75 percent, so EYE_SHADOW yields "(0.0,0.0):(1.0,0.7)"
     * and LIPSTICK "(0.0,0.0):(1.0,0.75)".
     */
    private String buildCropRule(String actionUrl) {
        // The argument is resolved through the same helper buildProductSelection uses for feature
        // types.
        BeautyMode mode = SkuTemplateUtils.getBeautyMode(actionUrl);
        Pair<PointF, PointF> cropRule;
        switch (mode) {
            case EYE_SHADOW:
                cropRule = new Pair<>(
                        new PointF(0.0f, 0.0f),
                        new PointF(1.0f, 0.7f));
                break;
            default:
                cropRule = new Pair<>(
                        new PointF(0.0f, 0.0f),
                        new PointF(1.0f, 0.75f));
        }
        // Formatted with ProductInfo.formatCropRule so every crop rule string shares one layout.
        return ProductInfo.formatCropRule(cropRule.first, cropRule.second);
    }

    /**
     * Builds one sub-product per palette GUID of a multi-palette hair-dye item, wraps them in a
     * group entry titled with the hair-colour label, and appends that group to products. Colours
     * are read at the same index as palette GUIDs, so the colours list must be at least as long as
     * the palette list.
     */
    private void addHairDyeProducts(DataEditCenter.HairDyeItem dataEditCenterItem, DetailAdapter.DetailViewHolder vh) {
        List<ProductInfo> subProductList = new ArrayList<>();
        // The index drives both the palette GUID and its colour.
        for (int subPosition = 0; subPosition < dataEditCenterItem.getPaletteGuids().size(); subPosition++) {
            String productId = dataEditCenterItem.getPaletteGuids().get(subPosition);
            // Metadata is always looked up under the hair-dye feature type, whatever the row says.
            SkuMetadata metadata = SkuManager2.getInstance().getSkuMetadata(BeautyMode.HAIR_DYE.getFeatureType().toString(), productId, SkuController.skuWhiteListIds());
            // The colour SKU combines the metadata with the palette GUID, and its id is used for
            // the asset lookup.
            SkuController.ColorSku shadeCombinationColorSku = new SkuController.ColorSku(metadata, productId);
            // May be null, giving empty shade id and GUID fields and an empty shop URL.
            SkuMetadata.ItemInfo assetRef = SkuManager2.getInstance().getSkuAssetRef(metadata.getGuid(), shadeCombinationColorSku.getId(), SkuController.isInWhiteList(metadata.getGuid()));
            // All sub-products share the crop rule of the row they came from.
            Pair<PointF, PointF> cropRule = vh.item.getCropRule();
            // skuType is null for sub-products; the group entry carries the type label instead.
            ProductInfo productInfo = new ProductInfo(null,
                     (assetRef == null) ? "" : assetRef.getShadeId(),
                     SkuManager2.getInstance().getProductIcon(metadata.getGuid(), SkuController.isInWhiteList(metadata.getGuid())),
                     metadata.getBrandName(),
                    !TextUtils.isEmpty(metadata.getLongName()) ? metadata.getLongName() : metadata.getName(),
                    resolveProductIcon(productId, BeautyMode.HAIR_DYE),
                    metadata.getGuid(),
                     (assetRef == null) ? "" : assetRef.getGuid(),
                    BeautyMode.HAIR_DYE.getEventFeature().getName(),
                    resolveShopUrl(assetRef),
                    ProductInfo.formatCropRule(cropRule.first, cropRule.second),
                    Collections.singletonList(String.format("%06X", 0xFFFFFF & dataEditCenterItem.getColors().get(subPosition).getColor())));

            // Sub-products keep palette order.
            subProductList.add(productInfo);
        }
        // Uppercased with Locale.US, so the label is the same on every device locale.
        ProductInfo productInfo = new ProductInfo(getString(R.string.beautifier_hair_color).toUpperCase(Locale.US), subProductList);

        // Only the group entry goes into the shared list, not each sub-product separately.
        products.add(productInfo);
    }

    /**
     * Returns "" when the palette is unknown. Otherwise it returns the SKU item icon, falling back
     * to the palette icon for eye shadow or to the palette thumbnail for every other mode when
     * that icon is empty.
     */
    public static String resolveProductIcon(String productId, BeautyMode beautyMode) {
        YMKPrimitiveData.Palette dataItem = PanelDataCenter.getPalette(productId);
        // An empty string rather than null lets JSON callers treat every icon as a string.
        if (dataItem == null) {
            return "";
        }
        String iconUri = SkuManager2.getInstance().getItemIcon(dataItem.getSkuGuid(),
                dataItem.getItemGuid(),
                SkuController.isInWhiteList(dataItem.getSkuGuid()));
        // The fallback applies only when the first lookup gave null or an empty string.
        if (TextUtils.isEmpty(iconUri)) {
            switch (beautyMode) {
                case EYE_SHADOW:
                    iconUri = SkuManager2.getInstance().getItemPaletteIcon(dataItem.getSkuGuid(),
                            dataItem.getItemGuid(),
                            SkuController.isInWhiteList(dataItem.getSkuGuid()));
                    break;
                default:
                    iconUri = dataItem.getThumbnail();
                    break;
            }
        }

        return iconUri;
    }

    /**
     * Returns "" when there is no asset reference or no shopping URI text. When the URI has a
     * RedirectUrl query parameter, the resolved redirect target is returned; otherwise the
     * shopping URI is returned unchanged.
     */
    public static String resolveShopUrl(SkuMetadata.ItemInfo assetRef) {
        // Only a null asset reference is checked before reading the shopping URI.
        String shopUrl = (assetRef != null) ? assetRef.getShoppingUri().toString() : "";
        // Normalises null and empty to "".
        if (TextUtils.isEmpty(shopUrl)) {
            shopUrl = "";
        } else {
            // An absent parameter gives null, which TextUtils.isEmpty treats as empty.
            String redirect = Uri.parse(shopUrl).getQueryParameter("RedirectUrl");
            // The parameter is read again from a fresh parse and handed to ActionUrlHelper for
            // resolution.
            shopUrl = !TextUtils.isEmpty(redirect) ? ActionUrlHelper.resolveRedirectUrl(Uri.parse(shopUrl).getQueryParameter("RedirectUrl")) : shopUrl;
        }
        return shopUrl;
    }

    /**
     * Builds a single ProductInfo from the values the detail row already holds and appends it to
     * products; hex colour codes are left null for these entries.
     */
    private void addDetailProduct(BeautyMode beautyMode, DetailAdapter.DetailViewHolder vh) {
        // The metadata GUID is read below, so the row must carry metadata.
        SkuMetadata metadata = vh.item.getSkuMetadata();
        SkuMetadata.ItemInfo assetRef = vh.item.getSkuAssetRef();
        Pair<PointF, PointF> cropRule = vh.item.getCropRule();
        ProductInfo productInfo = new ProductInfo(vh.item.getSkuType(),
                (assetRef == null) ? "" : assetRef.getShadeId(),
                vh.item.getProductIcon(),
                vh.item.getBrandName(),
                vh.item.getProductName(),
                vh.item.getShadeName(),
                metadata.getGuid(),
                (assetRef == null) ? "" : assetRef.getGuid(),
                beautyMode.getEventFeature().getName(),
                resolveShopUrl(assetRef),
                ProductInfo.formatCropRule(cropRule.first, cropRule.second),
                null);

        // Appended in row order, next to any grouped hair-dye entries.
        products.add(productInfo);
    }

    /**
     * Registers the load listener before adding collages, so a load that reports at once is not
     * missed. It then adds collages for the chosen templates in quick-launch or normal form and
     * returns collageReady, which completes or fails in onCollageLoaded.
     */
    private CompletableSource prepareCollageAdapter(List<CollageTemplateSource.Template> templates) {
        collagePagerAdapter.setOnCollageLoadedListener(this::onCollageLoaded);
        DataEditCenter dataInfo = KernelFacade.getCurrentDataEditCenter();
        boolean quickLaunch = false;
        // Quick launch applies either when both the consultation default and the quick-launch mode
        // are on, or when the edit data itself came from quick launch.
        if ((QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && ConsultationModeUnit.isQuickLaunchMode()) || dataInfo.isFromQuickLaunch()) {
            quickLaunch = true;
        }
        collagePagerAdapter.addCollages(addDirection, templates, quickLaunch);
        // A subject is returned instead of a Completable built here, so completion is driven by
        // the adapter's callback.
        return collageReady;
    }

    /**
     * Completes collageReady when at least one collage exists, otherwise fails it. When the
     * permission check fails it returns first, leaving the subject unsignalled.
     */
    private void onCollageLoaded() {
        if (!PermissionChecker.of(SharePageWebViewActivity.this).pass()) {
            return;
        }

        // Zero collages counts as failure, which leads the collage task into showNoCollageDialog.
        if (collagePagerAdapter.getCount() > 0) {
            collageReady.onComplete();
        } else {
            Throwable t = new RuntimeException("collagePagerAdapter return empty collage");
            collageReady.onError(t);
        }
    }

    /**
     * Static, so the listener applies to whichever instance next handles back.
     */
    public static void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Back order: fire the dismiss listener once; step back in web history unless the bridge asked
     * for camera or launcher; clear the web view; finish all activities if asked; then go to the
     * launcher, finish, go to the camera, or defer to the parent, in that order.
     */
    @Override
    protected boolean handleBack() {
        // Called with a null dialog and cleared right after, so a second back press does not fire
        // it again.
        if(dismissListener != null){
            dismissListener.onDismiss(null);
            dismissListener = null;
        }
        if (null != webView) {
            // A back request from the bridge skips web history, so the page cannot keep the user
            // inside its own history.
            if (webView.canGoBack() && !backToCameraRequested && !backToLauncherRequested) {
                // Returning true here stops every later branch, so the activity stays open.
                webView.goBack();
                return true;
            }
            // Cache, history and view are cleared and the page blanked before leaving, so nothing
            // of the share page stays loaded.
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearView();
            webView.loadUrl("about:blank");
        }
        // This runs in addition to the branches below, not instead of them.
        if (finishAllWhenBack) {
            Globals.finishAllActivity();
        }

        // The launcher request wins over backTargetFinish and fromCamera; clearing the task leaves
        // only the launcher.
        if (backToLauncherRequested) {
            Intent intent = new Intent(getApplicationContext(), LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return true;
        }

        // backTargetFinish is checked before fromCamera, so when both are set the activity only
        // finishes.
        if (backTargetFinish) {
            finish();
            return true;
        } else if (fromCamera) {
            // back to camera activity
            Intent intent = new Intent(getApplicationContext(), CameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Carries hair-camera mode back so the camera reopens in the same mode.
            if (hairCamMode) {
                intent.putExtra("HairCamMode",true);
            }
            startActivity(intent);
            finish();
            return true;
        }

        // Reached only when no flag chose a destination.
        return super.handleBack();
    }

    @Override
    protected WebViewerExActivity.BaseJavascriptInterface createJsBridge(WebView webView) {
        // The bridge is an inner class, so it reads this activity's tasks, adapter and products
        // directly.
        return new ShareJsBridge(this, webView);
    }

    @Override
    protected boolean shouldOverrideUri(Uri uri) {
        // With hideTopBar the override is requested for every URI, whatever the parent would
        // decide.
        return hideTopBar || super.shouldOverrideUri(uri);
    }

    private boolean isBrandFlow(ConsultationModeUnit.BrandSetting brandSetting) {
        // Share-image mode of the brand setting is what every branch calls the brand flow.
        return brandSetting.isShareImageMode();
    }

    @Override
    protected String getPageName() {
        // Fixed page name returned to the base activity.
        return "SharePageWebViewActivity";
    }

    /**
     * Keeps the path of the brand-flow share image. The path is written on the worker thread that
     * saves the image and read from bridge callbacks, so it sits in an AtomicReference.
     */
    private static final class ShareImageHolder {

        private final AtomicReference<String> path = new AtomicReference<>();

        /**
         * Saves document -11 to a timestamped JPEG under the temp share folder and publishes its
         * path only after the save returns. cache makes the save run once for all subscribers.
         */
        Completable createShareImage() {
            return
                    Completable.fromRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // The document is read when the task runs, after other code has had a
                            // chance to register it.
                            EditDocument document = ViewEngine.getInstance().getDocument(-11L);
                            // A millisecond timestamp names each file, so separate saves get
                            // separate names unless they fall in the same millisecond.
                            String currentTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis());
                            String folderPath = TempFolderHelper.getTempFolder() + "/share/";
                            String outputPath;
                            File folderFile = new File(folderPath);
                            // The share folder is created on first use; the result is not checked
                            // before saving.
                            folderFile.mkdirs();
                            outputPath = folderPath + currentTime + ".jpg";
                            // Saved without rotation.
                            document.save(outputPath, UIImageOrientation.ImageRotate0);
                            // Set last, so readers never see a path whose file has not been
                            // written yet.
                            path.set(outputPath);
                        }
                    }).cache();
        }

        /**
         * getAndSet makes a second call a no-op. deleteOnExit only schedules removal for when the
         * VM terminates, so the file stays on disk after this activity ends.
         */
        void clear() {
            String p = path.getAndSet(null);
            if (!TextUtils.isEmpty(p)) {
                new File(p).deleteOnExit();
            }
        }

        /**
         * Null until createShareImage has saved, and again after clear.
         */
        String getPath() {
            return path.get();
        }
    }

    /**
     * JSON shape sent to the page for a product. It comes in two forms: a single product with all
     * fields and null subProducts, or a group that carries only skuType and subProducts.
     * productIcon alone is mutable, so uploaded icon URLs can replace local paths on a copy.
     */
    @JsonKeep
    public static final class ProductInfo {
        private final String skuType;
        private final String shadeId;
        private String productIcon;
        private final String brandName;
        private final String productName;
        private final String shadeName;
        private final String skuGUID;
        private final String skuItemGUID;
        private final String featureType;
        private final String shopURL;
        private final String cropRule;
        private final List<String> hexColorCodes;
        private final List<ProductInfo> subProducts;

        /**
         * Single-product form; subProducts is always null here.
         */
        public ProductInfo(String skuType, String shadeId, String productIcon, String brandName, String productName, String shadeName, String skuGUID, String skuItemGUID, String featureType, String shopURL, String cropRule, List<String> hexColorCodes) {
            this.skuType = skuType;
            this.shadeId = shadeId;
            this.productIcon = productIcon;
            this.brandName = brandName;
            this.productName = productName;
            this.shadeName = shadeName;
            this.skuGUID = skuGUID;
            this.skuItemGUID = skuItemGUID;
            this.featureType = featureType;
            this.shopURL = shopURL;
            this.cropRule = cropRule;
            this.hexColorCodes = hexColorCodes;
            this.subProducts = null;
        }

        /**
         * Group form; every field except skuType and subProducts is null, so Gson leaves them out
         * of the JSON.
         */
        public ProductInfo(String skuType, List<ProductInfo> subProducts) {
            this.skuType = skuType;
            this.shadeId = null;
            this.productIcon = null;
            this.brandName = null;
            this.productName = null;
            this.shadeName = null;
            this.skuGUID = null;
            this.skuItemGUID = null;
            this.featureType = null;
            this.shopURL = null;
            this.cropRule = null;
            this.hexColorCodes = null;
            this.subProducts = subProducts;
        }

        /**
         * Deep copy: the colour list is copied and each sub-product is copied recursively, so
         * setting icons on the copy never changes the source.
         */
        public ProductInfo(ProductInfo info) {
            this.skuType = info.skuType;
            this.shadeId = info.shadeId;
            this.productIcon = info.productIcon;
            this.brandName = info.brandName;
            this.productName = info.productName;
            this.shadeName = info.shadeName;
            this.skuGUID = info.skuGUID;
            this.skuItemGUID = info.skuItemGUID;
            this.featureType = info.featureType;
            this.shopURL = info.shopURL;
            this.cropRule = info.cropRule;
            // A null list stays null, so the copy serialises the same way as the source.
            if (info.hexColorCodes != null) {
                this.hexColorCodes = Lists.newArrayList(info.hexColorCodes);
            } else {
                this.hexColorCodes = null;
            }
            // Sub-products are copied one by one, which lets applyIcons set their icons without
            // touching the shared products list.
            if (info.subProducts != null) {
                this.subProducts = new ArrayList<>();
                for (ProductInfo subProduct : info.subProducts) {
                    subProducts.add(new ProductInfo(subProduct));
                }
            } else {
                this.subProducts = null;
            }
        }

        /**
         * Used only on copies, to replace a local path with an uploaded URL or with null.
         */
        public void setProductIcon(String productIcon) {
            this.productIcon = productIcon;
        }

        public String getProductIcon() {
            return this.productIcon;
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        public List<ProductInfo> getSubProducts() {
            return this.subProducts;
        }

        // format: (x,y):(x,y)
        private static String formatCropRule(PointF beginPoint, PointF endPoint) {
            // Joins the two points, for example (0,0) and (1,0.75) into "(0.0,0.0):(1.0,0.75)".
            return formatPoint(beginPoint) + ":" + formatPoint(endPoint);
        }

        private static String formatPoint(PointF point) {
            // Uses float string conversion, so 0.7f prints as "0.7" and 1f as "1.0".
            return "(" + point.x + "," + point.y + ")";
        }
    }

    /**
     * JSON payload of the look-detail products and all image URLs, used by setProductInfo when AI
     * recommendation is off.
     */
    @JsonKeep
    public final static class ProductPhotoPayload {
        private final List<ProductInfo> products;
        private final List<String> photoURL;

        public ProductPhotoPayload(List<ProductInfo> products, List<String> photoURL) {
            this.products = products;
            this.photoURL = photoURL;
        }

        public String toJson() {
            // A new Gson per call, with default settings, so null fields are left out.
            return new Gson().toJson(this);
        }
    }

    /**
     * JSON payload of products with uploaded icons plus one uploaded photo URL, built by
     * buildProductIconsJson for the QR-code page.
     */
    @JsonKeep
    public final static class ProductPhotoInfo {
        private final List<ProductInfo> products;
        private final String photoURL;

        public ProductPhotoInfo(List<ProductInfo> products, String photoURL) {
            this.products = products;
            this.photoURL = photoURL;
        }

        /**
         * Returns the photo URL exactly as given to the constructor.
         */
        public String getPhotoUrl() {
            return photoURL;
        }

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    @JsonKeep
    class ProductSelection {
        private final List<String> photoURL;
        private final List<ProductInfo> products;
        private final List<ProductInfo> mayAlsoLikes;

        public ProductSelection(List<String> photoURL, List<ProductInfo> products, List<ProductInfo> mayAlsoLikes) {
            this.photoURL = photoURL;
            this.products = products;
            this.mayAlsoLikes = mayAlsoLikes;
        }

        public String toJson() {
            // Serialises photoURL, products and mayAlsoLikes under their field names.
            return new Gson().toJson(this);
        }
    }

    @JsonKeep
    static final class EmailRequest {
        @SerializedName("receiveflag")
        boolean receiveFlag;
        String getPhotoURL = "";
        String email = "";
        String smtpServer = "";
    }

    @JsonKeep
    private static final class StoreInfo {
        private final String brandId;
        private final String storeId;
        private final String storeName;
        private final List<String> sources;
        private final List<ProductInfo> products;

        private StoreInfo(List<String> data, List<ProductInfo> info) {
            this.brandId = ConsultationModeUnit.getBrandId();
            this.storeId = ConsultationModeUnit.getStoreId();
            this.storeName = ConsultationModeUnit.getStoreName();
            this.sources = data;
            this.products = info;
        }
    }

    @JsonKeep
    private static final class PhotoUrls {
        private List<PhotoUrl> urls = new ArrayList<>();

        @JsonKeep
        private static final class PhotoUrl {
            private String url = "";
        }

        /**
         * Returns "" when no collage has a non-empty path, which makes setAllCollageFromRequest
         * skip its reply.
         */
        private static String toJsonFromAdapter(CollagePagerAdapter collagePagerAdapter, Gson targetGson) {
            List<PhotoUrl> photoUrls = buildPhotoUrls(collagePagerAdapter);
            if (CollectionUtils.isEmpty(photoUrls)) {
                return "";
            }

            PhotoUrls photoUrlHolder = new PhotoUrls();
            photoUrlHolder.urls = photoUrls;
            return targetGson.toJsonTree(photoUrlHolder).getAsJsonObject().get("urls").toString();
        }

        private static List<PhotoUrl> buildPhotoUrls(CollagePagerAdapter collagePagerAdapter) {
            List<PhotoUrl> photoUrls = new ArrayList<>();
            for (int i = 0; i < collagePagerAdapter.getCount(); i++) {
                String path = collagePagerAdapter.getCollagePath(i);
                if (!TextUtils.isEmpty(path)) {
                    PhotoUrl photoUrl = new PhotoUrl();
                    photoUrl.url = "file://" + path;
                    photoUrls.add(photoUrl);
                }
            }
            return photoUrls;
        }

        /**
         * Same selection as buildPhotoUrls, but as plain strings for ProductPhotoPayload.
         */
        private static List<String> buildPhotoUrlStrings(CollagePagerAdapter collagePagerAdapter) {
            List<String> photoUrls = new ArrayList<>();
            for (int i = 0; i < collagePagerAdapter.getCount(); i++) {
                String path = collagePagerAdapter.getCollagePath(i);
                if (!TextUtils.isEmpty(path)) {
                    photoUrls.add("file://" + path);
                }
            }
            return photoUrls;
        }

        /**
         * Wraps exactly one URL without checking it, so an empty path would still produce one
         * entry.
         */
        private static String toJsonSingle(final String photoUrl, Gson targetGson) {
            List<PhotoUrl> photoUrls = new ArrayList<>();
            PhotoUrl urlHolder = new PhotoUrl();
            urlHolder.url = photoUrl;
            photoUrls.add(urlHolder);

            PhotoUrls photoUrlHolder = new PhotoUrls();
            photoUrlHolder.urls = photoUrls;
            return targetGson.toJsonTree(photoUrlHolder).getAsJsonObject().get("urls").toString();
        }

        /**
         * Drops null and empty entries, which removes failed or missing uploads; the array can
         * therefore be shorter than the input.
         */
        private static String toJsonList(final Iterable<String> photoUrls, Gson targetGson) {
            List<PhotoUrl> photoUrlList = new ArrayList<>();
            for (String photoUrl : photoUrls) {
                if (!TextUtils.isEmpty(photoUrl)) {
                    PhotoUrl urlHolder = new PhotoUrl();
                    urlHolder.url = photoUrl;
                    photoUrlList.add(urlHolder);
                }
            }
            PhotoUrls photoUrlHolder = new PhotoUrls();
            photoUrlHolder.urls = photoUrlList;
            return targetGson.toJsonTree(photoUrlHolder).getAsJsonObject().get("urls").toString();
        }
    }

    @JsonKeep
    private static final class EmailPhotoRequest {
        private String email;
        @SerializedName("photonumber")
        private int photoNumber;
        @SerializedName("receiveflag")
        private boolean receiveFlag;
    }

    @JsonKeep
    private static final class TargetRequest {
        @SerializedName("targetid")
        private String targetId = "";
    }

    @JsonKeep
    private static final class PhotoTarget {
        @SerializedName("photonumber")
        private int photoNumber;
        @SerializedName("targetid")
        private String targetId = "";
    }

    @JsonKeep
    private static final class ShareRequest {
        @SerializedName("targetmedia")
        private String targetMedia = "";
        @SerializedName("photonumber")
        private int photoNumber;

        /**
         * Keys are uppercase, matching the uppercased lookup in getTarget.
         */
        private static final Map<String, ShareUtils.Target> targetMap = ImmutableMap.<String, ShareUtils.Target>builder()
                .put("FB", ShareUtils.Target.FACEBOOK_ME)
                .put("IG", ShareUtils.Target.INSTAGRAM)
                .put("U", ShareUtils.Target.U)
                .put("WECHAT", ShareUtils.Target.WECHAT)
                .put("WECHATMOMENTS", ShareUtils.Target.WECHAT_MOMENT)
                .put("TWITTER", ShareUtils.Target.TWITTER)
                .put("WEIBO", ShareUtils.Target.WEIBO)
                .put("EMAIL", ShareUtils.Target.EMAIL)
                .build();

        /**
         * Case-insensitive lookup through Locale.US uppercasing, so "fb" and "Fb" both map to the
         * Facebook target. An unknown name gives null and shareTo then skips sharing.
         */
        private ShareUtils.Target getTarget() {
            return targetMap.get(targetMedia.toUpperCase(Locale.US));
        }
    }

    @JsonKeep
    private static final class PhotoIndexRequest {
        @SerializedName("uiid")
        private final String uiId;
        @SerializedName("photoindex")
        private final int photoIndex;
        @SerializedName("photonumber")
        private final int photoNumber;

        /**
         * Gson calls this constructor, so keys missing from the JSON keep -1 and an empty uiId.
         */
        private PhotoIndexRequest() {
            uiId = "";
            photoIndex = -1;
            photoNumber = -1;
        }

        // photo index wins, photo number is the fallback
        private int resolveIndex() {
            // For example, photoindex missing (-1) with photonumber 2 resolves to 2, while
            // photoindex 0 resolves to 0 whatever photonumber says.
            int photoIndex = this.photoIndex;
            return photoIndex < 0 ? photoNumber : photoIndex;
        }
    }

    /**
     * JS bridge for share Page.
     */
    private class ShareJsBridge extends WebViewerExActivity.ExJavascriptInterface {

        /**
         * Export Singles keyed by photo number. Reads and writes go through the synchronized get
         * and clear methods, and a failed export removes its entry so the next request builds a
         * new one.
         */
        private final SparseArray<Single<File>> fileCache = new SparseArray<>();

        ShareJsBridge(Activity activity, WebView webView) {
            // The base interface gets the activity and web view it posts results to.
            super(activity, webView);
        }

        @JavascriptInterface
        @Override
        public void action(String action, String params) {
            // Every command is logged with its raw parameters before dispatch.
            Log.b(TAG, "action command " + action + " params " + params);
            // Commands are matched case-insensitively; anything not listed here is handled by the
            // base bridge.
            if ("setCollage".equalsIgnoreCase(action)) {
                setCollage(params);
            } else if ("setAllCollage".equalsIgnoreCase(action)) {
                setAllCollage(params);
            } else if ("setLookDetail".equalsIgnoreCase(action)) {
                setLookDetail(params);
            } else if ("backToCamera".equalsIgnoreCase(action)) {
                backToCamera();
            } else if ("shareTo".equalsIgnoreCase(action)) {
                shareTo(params);
            } else if ("uploadCollage".equalsIgnoreCase(action)) {
                uploadCollage(params);
            } else if ("sendMail".equalsIgnoreCase(action)) {
                sendMail(params);
            } else if ("print".equalsIgnoreCase(action)) {
                print(params);
            } else if ("backToLauncher".equalsIgnoreCase(action)) {
                backToLauncher();
            } else if ("isEU".equalsIgnoreCase(action)) {
                isEU(params);
            } else if ("setLookDetailWithJSON".equalsIgnoreCase(action)) {
                setLookDetailWithJson();
            } else if ("setProductInfo".equalsIgnoreCase(action)) {
                setProductInfo();
            } else if ("sendMailForWebGetPhoto".equalsIgnoreCase(action)) {
                sendMailForWebGetPhoto(params);
            } else if ("showWebPageQRCode".equalsIgnoreCase(action)) {
                showWebPageQRCode(params);
            } else if ("returnAIPage".equalsIgnoreCase(action)) {
                returnToQRCode();
            } else if ("getEventPrefix".equalsIgnoreCase(action)) {
                fetchEventPrefix();
            } else if ("genericSendMail".equalsIgnoreCase(action)) {
                genericSendMail(params);
            } else if ("setLookDetailWithJSONOnline".equalsIgnoreCase(action)) {
                setLookDetailWithJsonOnline();
            } else if ("setAllCollageOnline".equalsIgnoreCase(action)) {
                setAllCollageOnline(params);
            } else {
                super.action(action, params);
            }
        }

        private void genericSendMail(String params) {
            // The page JSON selects the photo number and mail details.
            ConsultationShareImageUnit.SendMailParams request = gson.fromJson(params, ConsultationShareImageUnit.SendMailParams.class);
            // Always reads a collage path, even in brand share-image mode.
            String originPhotoUri = collagePagerAdapter.getCollagePath(request.getPhotoNumber());
            // No collage path means no mail and no reply to the page.
            if (StringUtils.isEmpty(originPhotoUri)) {
                return;
            }

            // The look-detail products go with the mail; on success a photo detail record is sent,
            // and errors reach the empty observer.
            shareImageUnit.sendMail(request, originPhotoUri, products)
                    .doOnSuccess((Consumer<BrandInfoRequests.BrandInfoParams>) brandInfoParams -> sendPhotoDetail(brandInfoParams))
                    .subscribe(RxObservers.empty());
        }

        private void sendPhotoDetail(BrandInfoRequests.BrandInfoParams brandInfoParams) throws Exception {
            // Sends a photo-detail record with the email and photo URL from the mail response.
            new PhotoDetail.PhotoDetailBuilder(brandInfoParams.email,
                    brandInfoParams.photoUrl).send();
        }

        private void fetchEventPrefix() {
            // Without a prefix the page gets no reply at all.
            if (!TextUtils.isEmpty(eventPrefix)) {
                SharePageWebViewActivity.this.postJsCall(this::buildEventPrefixResult);
            }
        }

        private JsBridge.Call buildEventPrefixResult() throws Exception {
            // Wraps the prefix from the intent in a JS call.
            return JsCallFactory.eventPrefix(eventPrefix);
        }

        /**
         * Waits on the cached collage task, then attaches one image to the page target. An error
         * from the collage task is swallowed, so the page then gets no reply.
         */
        private void setCollage(final String params) {
            final PhotoTarget request = gson.fromJson(params, PhotoTarget.class);
            SharePageWebViewActivity.this.support.addDisposable(
                    collageTask
                            .subscribe(() -> setCollageFromTarget(request),
                                    Functions.emptyConsumer()));
        }

        /**
         * The brand flow always uses the single share image, ignoring the photo number; other
         * flows use the collage at that index.
         */
        private void setCollageFromTarget(PhotoTarget request) throws Exception {
            String photoUri;
            if (!(isBrandFlow(ConsultationModeUnit.getBrandSetting()))) {
                photoUri = collagePagerAdapter.getCollagePath(request.photoNumber);
            } else {
                photoUri = shareImageHolder.getPath();
            }
            // An empty path, such as an index past the last collage, sends no reply.
            if (!TextUtils.isEmpty(photoUri)) {
                final String path = photoUri;
                SharePageWebViewActivity.this.postJsCall(() -> buildCollageResult(request, path));
            }
        }

        private JsBridge.Call buildCollageResult(PhotoTarget request, String collage) throws Exception {
            // 1. GetPhoto Logging
            String photoGuid = getPhotoGuid(request.photoNumber);
            // An empty GUID skips logging but still attaches the image.
            if (!TextUtils.isEmpty(photoGuid)) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_SHOW)
                        .setPhotoGuid(photoGuid)
                        .send();
            }
            // 2. Compose JS return
            return JsCallFactory.attachImage(
                    "file://" + collage,
                    request.targetId);
        }

        /**
         * Waits on the collage task, then sends every collage as a JSON URL array; a failure is
         * swallowed without a reply.
         */
        private void setAllCollage(final String params) {
            final TargetRequest request = gson.fromJson(params, TargetRequest.class);
            SharePageWebViewActivity.this.support.addDisposable(
                    collageTask
                            .subscribe(() -> setAllCollageFromRequest(request),
                                    Functions.emptyConsumer()));
        }

        /**
         * The non-brand flow sends every collage with a path; the brand flow sends its one share
         * image and throws if it is missing. The throw reaches the empty consumer, so the page
         * gets nothing.
         */
        private void setAllCollageFromRequest(TargetRequest request) throws Exception {
            String jsonResult;
            if (!(isBrandFlow(ConsultationModeUnit.getBrandSetting()))) {
                jsonResult = PhotoUrls.toJsonFromAdapter(collagePagerAdapter, gson);
            } else {
                if (StringUtils.isEmpty(shareImageHolder.getPath())) {
                    throw new IllegalArgumentException("image path is empty");
                }
                jsonResult = PhotoUrls.toJsonSingle(shareImageHolder.getPath(), gson);
            }
            // An empty result, meaning no collage paths, sends no reply.
            if (!StringUtils.isEmpty(jsonResult)) {
                final String result = jsonResult;
                SharePageWebViewActivity.this.postJsCall(() -> buildAllCollageResult(result, request));
            }
        }

        private JsBridge.Call buildAllCollageResult(final String collage, final TargetRequest request) throws Exception {
            // Passes the JSON array and the page's target id to the JS call.
            return JsCallFactory.setAllCollage(collage, request.targetId);
        }

        /**
         * After the collage task, uploads each source image and sends the uploaded URLs; any
         * error, including a failed collage task, posts the online-failure call. The chain is
         * subscribed on io because the upload wait blocks.
         */
        private void setAllCollageOnline(final String params) {
            final TargetRequest request = gson.fromJson(params, TargetRequest.class);

            SharePageWebViewActivity.this.support.addDisposable(
                    collageTask.andThen(
                            Single
                                    .defer((Callable<SingleSource<List<String>>>) this::loadCollageSources))
                            .doOnSuccess((Consumer<List<String>>) iconUris -> onAllCollageOnlineLoaded(request, iconUris))
                            .subscribeOn(Schedulers.io())
                            .subscribe(Functions.emptyConsumer(),
                                    (Consumer<Throwable>) e -> onAllCollageOnlineError(e)));
        }

        /**
         * Non brand flow adds every collage path, empty ones included; missing files get a null
         * slot during upload, which the JSON list drops.
         */
        private SingleSource<List<String>> loadCollageSources() throws Exception {
            // Empty paths are kept here so slots match collage indices; buildSuccessfulIcons gives
            // them null results.
            Collection<String> iconReqList = new ArrayList<>();
            if (!(isBrandFlow(ConsultationModeUnit.getBrandSetting()))) {
                for (int i = 0; i < collagePagerAdapter.getCount(); ++i) {
                    String path = collagePagerAdapter.getCollagePath(i);
                    iconReqList.add(path);
                }
            } else {
                // The brand flow uploads only the share image.
                iconReqList.add(shareImageHolder.getPath());
            }

            // fromFuture blocks the subscribing io thread until every upload has succeeded or
            // failed.
            return Single.fromFuture(buildSuccessfulIcons(iconReqList));
        }

        private void onAllCollageOnlineLoaded(final TargetRequest request, List<String> iconString) throws Exception {
            // Compose JS return
            final String collage = PhotoUrls.toJsonList(iconString, gson);
            SharePageWebViewActivity.this.postJsCall(() -> buildAllCollageOnlineResult(collage, request));
        }

        private JsBridge.Call buildAllCollageOnlineResult(final String collage, final TargetRequest request) throws Exception {
            // Passes the JSON array and target id to the online collage call.
            return JsCallFactory.setAllCollageOnline(collage, request.targetId);
        }

        private void onAllCollageOnlineError(Throwable throwable) throws Exception {
            // The error itself is not logged; the page only learns that the call failed.
            SharePageWebViewActivity.this.postJsCall((Callable<JsBridge.Call>) JsCallFactory::setAllCollageOnlineFailure);
        }

        /**
         * Waits on the image task, so the look-detail file exists before the reply is built; a
         * failed render is swallowed and gets no reply.
         */
        private void setLookDetail(final String params) {
            final TargetRequest request = gson.fromJson(params, TargetRequest.class);
            SharePageWebViewActivity.this.addDisposable(
                    imageTask.subscribe(() -> setLookDetailFromRequest(request), Functions.emptyConsumer()));
        }

        private void setLookDetailFromRequest(TargetRequest request) throws Exception {
            // The result is built when the posted call runs, reading lookDetailFile at that
            // moment.
            SharePageWebViewActivity.this.postJsCall(() -> buildLookDetailResult(request));
        }

        private JsBridge.Call buildLookDetailResult(TargetRequest request) throws Exception {
            // Compose JS return
            return JsCallFactory.attachImage(
                    lookDetailFile.getAbsolutePath(),
                    request.targetId);
        }

        private void backToCamera() {
            // JS actions arrive off the main thread, so back handling is moved onto it.
            AppContext.runOnMainThread(this::finishToCamera);
        }

        private void finishToCamera() {
            // Set before handleBack so back skips web history and goes to camera.
            backToCameraRequested = true;
            SharePageWebViewActivity.this.handleBack();
        }

        private void backToLauncher() {
            // Moved to the main thread for the same reason as backToCamera.
            AppContext.runOnMainThread(this::finishToLauncher);
        }

        private void finishToLauncher() {
            // Set before handleBack so back skips web history and starts the launcher.
            backToLauncherRequested = true;
            SharePageWebViewActivity.this.handleBack();
        }

        /**
         * Logs a card-used share event whenever the photo has a GUID, even if the target name is
         * unknown, then shares only when the target maps to a known destination.
         */
        private void shareTo(final String params) {
            final ShareRequest request = gson.fromJson(params, ShareRequest.class);
            // Null when targetmedia is not in the map.
            final ShareUtils.Target target = request.getTarget();
            // 1. GetPhoto Logging
            String photoGuid = getPhotoGuid(request.photoNumber);
            // An empty GUID skips logging but not the share.
            if (!TextUtils.isEmpty(photoGuid)) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED)
                        .setOperation(YMKGetPhotoEvent.Operation.SHARE)
                        .setPhotoGuid(photoGuid)
                        .setTargetMedia(request.targetMedia)
                        .send();
            }
            // 2. do share
            if (null != target) {
                // do in main thread
                AppContext.runOnMainThread(() -> shareToTarget(request, target));
            }
        }

        /**
         * Exports the chosen photo, or reuses its cached export, and shares the file. With a null
         * output file, a new export is saved to the camera folder. The session stays open until
         * the export finishes, and failures show an error dialog.
         */
        private void shareToTarget(final ShareRequest request, ShareUtils.Target target) {
            final Session session = SharePageWebViewActivity.this.support.openEmptySession();
            // observeOn main delivers the file for sharing on the UI thread, while subscribeOn io
            // builds the export off it.
            SharePageWebViewActivity.this.support.addDisposable(
                    getOrCreateExportCache(request.photoNumber, (File) null)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .doAfterTerminate(session::close)
                            .subscribe(
                                    (Consumer<File>) file -> shareFile(target, file),
                                    (Consumer<Throwable>) e -> onExportError(e)));
        }

        private void shareFile(ShareUtils.Target target, File file) throws Exception {
            // Prepare data
            ShareUtils.ShareData.Builder builder = new ShareUtils.ShareData.Builder()
                    .setImageUri(Uri.fromFile(file))
                    .setTarget(target);
            // Only email sharing gets the brand's text and caption.
            if (ShareUtils.Target.EMAIL == target) {
                builder.setText(ConsultationModeUnit.getBrandSetting().getShareText())
                        .setCaption(ConsultationModeUnit.getBrandSetting().getShareCaption());
            }
            ShareUtils.ShareData data = builder.build();
            // The share is started from this activity.
            ShareUtils.share(SharePageWebViewActivity.this, data);
        }

        private void onExportError(Throwable e) throws Exception {
            // Logs the cause and shows a generic error dialog; the failed cache entry was already
            // dropped by onExportCacheError.
            Log.b(TAG, "export image failed", e);
            new AlertDialog.Builder(SharePageWebViewActivity.this)
                    .setMessage(R.string.more_error)
                    .show();
        }

        /**
         * Returns the cached export for a photo number or creates and stores one; synchronized
         * because bridge calls can arrive on different threads. The first caller's output file
         * wins: if uploadCollage caches photo 0 with file A, a later shareTo for photo 0 with null
         * still saves to A.
         */
        private synchronized Single<File> getOrCreateExportCache(int photoNumber, File outputFile) {
            ConsultationModeUnit.BrandSetting setting = ConsultationModeUnit.getBrandSetting();
            // An empty brand setting fails at once and nothing is cached, so a later call checks
            // again.
            if (ConsultationModeUnit.isEmpty(setting)) {
                return Single.error(new RuntimeException("brand setting is empty!"));
            }
            // Null when nothing is cached for this number or the last attempt failed and was
            // cleared.
            Single<File> cache = fileCache.get(photoNumber);
            if (cache == null) {
                cache = createExportObservable(photoNumber, setting, outputFile);
                // append suits keys added in increasing order; otherwise it falls back to an
                // ordinary put.
                fileCache.append(photoNumber, cache);
            }
            return cache;
        }

        private synchronized void clearExportCache(int photoNumber) {
            // Drops the entry so the next request rebuilds the export.
            fileCache.remove(photoNumber);
        }

        /**
         * defer builds the image only at subscription; success records exportFile for cleanup; an
         * error clears the cache entry so a retry builds again; cache shares one result among all
         * subscribers of this Single.
         */
        private Single<File> createExportObservable(final int photoNumber, final ConsultationModeUnit.BrandSetting brandSetting, final File outputFile) {
            return Single
                    .defer((Callable<SingleSource<? extends File>>) () -> buildExportImage(brandSetting, photoNumber, outputFile))
                    .doOnSuccess((Consumer<File>) this::setExportFile)
                    .doOnError(e -> {
                        // Runs on each failure so a failed export is never replayed.
                        onExportCacheError(photoNumber, e);
                    })
                    .cache();
        }

        /**
         * Decodes the source image, applies orientation, optional padding and optional look-detail
         * stamp, combines them, and saves the result. The brand flow uses the share image and
         * ignores the id.
         */
        private SingleSource<File> buildExportImage(final ConsultationModeUnit.BrandSetting brandSetting, int id, File outputFile) throws Exception {
            String uri;
            if (!(isBrandFlow(brandSetting))) {
                uri = collagePagerAdapter.getCollagePath(id);
            } else {
                uri = shareImageHolder.getPath();
            }
            // A missing path fails the Single, and the doOnError step then clears the cache entry.
            if (TextUtils.isEmpty(uri)) {
                return Single.error(new RuntimeException("collage image path is empty"));
            }

            // The combiner starts from the decoded source at full size; unlike the print path,
            // there is no print size here.
            BitmapCombiner.Builder combiner = new BitmapCombiner.Builder(BitmapFactory.decodeFile(uri));
            // orientation
            combiner.setOrientation(brandSetting.isPortrait() ? BitmapCombiner.Orientation.PORTRAIT : BitmapCombiner.Orientation.LANDSCAPE);
            // paddingBitmap
            if(brandSetting.usePadding()) {
                // Padding is applied only when the brand asks for it and a padding image path is
                // set.
                String path = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getPaddingImagePath();
                if (!TextUtils.isEmpty(path)) {
                    combiner.setPadding(BitmapFactory.decodeFile(path));
                }
            }
            // stamp
            if (brandSetting.useStamp() && lookDetailFile != null) {
                // The stamp needs the look-detail file; if the image task has not finished, the
                // export is built without a stamp and cached that way.
                combiner.setStamp(BitmapFactory.decodeFile(lookDetailFile.getAbsolutePath()));
            }
            // combine
            return
                    combiner
                            .build()
                            .combine()
                            .map(image -> saveExportImage(outputFile, image));
        }

        /**
         * Writes to the given file, or, when none is given, to a new path in the camera folder
         * after making sure that folder exists. A folder that cannot be created fails the export.
         */
        private File saveExportImage(File outputFile, Bitmap image) throws Exception {
            File exportFile = outputFile;
            if (exportFile == null) {
                String outPut = Exporter.getCameraFolderPath();
                File saveFile = new File(outPut);
                // An already verified folder skips the check; otherwise checkFolder is asked to
                // create or verify it.
                if (Exporter.isFolderVerified() || Exporter.checkFolder((SettableFuture) null, saveFile)) {
                    exportFile = new File(Exporter.newFilePath());
                } else {
                    throw new RuntimeException("Create out put folder failed");
                }
            }
            Log.b(TAG, "save upload image at: " + exportFile);
            // Writes the combined image as JPEG at the chosen path.
            Bitmaps.Saver.JPEG.save(image, exportFile);
            return exportFile;
        }

        private void setExportFile(File file) throws Exception {
            // Only the latest export is recorded, so onDestroy deletes only that one.
            exportFile = file;
        }

        private void onExportCacheError(int photoNumber, Throwable error) throws Exception {
            // Clear current cache, allow retry
            clearExportCache(photoNumber);
        }

        /**
         * Exports the photo into a fresh download-folder file unless an export is already cached,
         * uploads it, and sends the resulting URI or a failure call to the page.
         */
        private void uploadCollage(final String params) {
            final PhotoTarget request = gson.fromJson(params, PhotoTarget.class);
            // createPhotoFile makes a new folder on each call, even when the cached export ignores
            // the file.
            SharePageWebViewActivity.this.support.addDisposable(getOrCreateExportCache(request.photoNumber, createPhotoFile())
                    .flatMap((Function) (Function<File, SingleSource>) shareImageUnit::upload)
                    .subscribe((Consumer<Uri>) uri -> postUploadedUri(request, uri),
                            (Consumer<Throwable>) e -> onUploadError(request, e)));
        }

        private void postUploadedUri(final PhotoTarget request, final Uri uri) throws Exception {
            // The reply is posted as a deferred JS call built by buildUploadResult.
            SharePageWebViewActivity.this.postJsCall(() -> buildUploadResult(uri, request));
        }

        private JsBridge.Call buildUploadResult(final Uri uri, final PhotoTarget request) throws Exception {
            // Logs the URI and photo number, then records a QR-code-show event when the photo has
            // a GUID.
            Log.b(TAG, "uploadCollage success url=" + uri + ", photo number=" + request.photoNumber);
            // GetPhoto Logging
            if (!TextUtils.isEmpty(getPhotoGuid(request.photoNumber))) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.QRCODE_SHOW)
                        .setOperation(YMKGetPhotoEvent.Operation.QRCODE_SHOW)
                        .setPhotoGuid(getPhotoGuid(request.photoNumber))
                        .send();
            }
            // Compose JS return
            return JsCallFactory.uploadCollageResult(
                    uri.toString(),
                    request.targetId);
        }

        private void onUploadError(PhotoTarget request, Throwable throwable) throws Exception {
            // Logs the failure cause before telling the page.
            Log.b(TAG, "uploadCollage success failed", throwable);
            SharePageWebViewActivity.this.postJsCall(() -> buildUploadErrorResult(request));
        }

        private JsBridge.Call buildUploadErrorResult(final PhotoTarget request) throws Exception {
            // The failure call uses the request's target id.
            return JsCallFactory.callbackFailure(request.targetId);
        }

        private void sendMail(final String params) {
            // Set before any work, so even a failed mail keeps the export file until the activity
            // ends.
            emailRequested = true;
            final EmailPhotoRequest request = gson.fromJson(params, EmailPhotoRequest.class);
            SharePageWebViewActivity.this.support.addDisposable(
                    getOrCreateExportCache(request.photoNumber, createPhotoFile())
                            .flatMapCompletable(new Function<File, CompletableSource>() {
                                @Override
                                public CompletableSource apply(File file) {
                                    return sendMailAsync(file);
                                }

                                // Logs a send event, builds the product JSON, sends the mail with
                                // the file, and records a photo detail on success.
                                private CompletableSource sendMailAsync(File file) {
                                    // 1. GetPhoto Logging
                                    String photoGuid = getPhotoGuid(request.photoNumber);
                                    if (!TextUtils.isEmpty(photoGuid)) {
                                        new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED)
                                                .setPhotoGuid(photoGuid)
                                                .setOperation(YMKGetPhotoEvent.Operation.SEND)
                                                .send();
                                    }
                                    // 2. Send
                                    return
                                            fetchProductArray()
                                                    .flatMap((Function) ((Function<JSONArray, SingleSource>) productJsonArray -> sendMailRequest(file, request, productJsonArray)))
                                                    .doOnSuccess((Consumer<BrandInfoRequests.BrandInfoParams>) brandInfoParams -> logMailSent(brandInfoParams))
                                                    .ignoreElement();
                                }

                                private SingleSource sendMailRequest(File file, EmailPhotoRequest request, JSONArray products) throws Exception {
                                    // Passes the exported file, address, products and receive flag
                                    // to the share unit.
                                    return shareImageUnit.sendMail(file, request.email, products, request.receiveFlag);
                                }

                                private void logMailSent(BrandInfoRequests.BrandInfoParams brandInfoParams) throws Exception {
                                    // Records the mail's email and photo URL as a photo detail.
                                    new PhotoDetail.PhotoDetailBuilder(brandInfoParams.email,
                                            brandInfoParams.photoUrl).send();
                                }

                                private Single<JSONArray> fetchProductArray() {
                                    // fromCallable defers building the array until subscription.
                                    return Single.fromCallable((Callable<JSONArray>) this::buildProductArray);
                                }

                                // Builds a new detail adapter over the current edit data and adds
                                // one JSON object per PRODUCT row that has at least one key.
                                // PRODUCTS rows are not included here.
                                private JSONArray buildProductArray() throws Exception {
                                    JSONArray products = new JSONArray();

                                    final DetailAdapter detailAdapter = new DetailAdapter(SharePageWebViewActivity.this, KernelFacade.getCurrentDataEditCenter());
                                    // Without products the array stays empty, and the mail is
                                    // still sent.
                                    if (detailAdapter.hasProducts()) {
                                        for (int position = 0; position < detailAdapter.getItemCount(); position++) {
                                            DetailAdapter.DetailViewHolder vh = detailAdapter.getViewHolder(position);
                                            // An empty object, such as one whose first put threw,
                                            // is skipped; the object is built twice, once to test
                                            // and once to add.
                                            if (vh.viewType == DetailAdapter.ViewType.PRODUCT && buildProductJson(vh.item).length() > 0) {
                                                products.put(buildProductJson(vh.item));
                                            }
                                        }
                                    }

                                    return products;
                                }

                                // Sets product and shade names plus a link chosen from buy-now,
                                // then shop, then more-info URIs, whichever first is present and
                                // non-empty. Any exception is logged and the partly filled object
                                // is returned.
                                private JSONObject buildProductJson(DetailAdapter.DetailItem detailItem) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("product", detailItem.getProductName());
                                        jsonObject.put("shade", detailItem.getShadeName());
                                        SkuController.SkuProduct<?> product = detailItem.getSkuProduct();
                                        String productLink = "";
                                        // isValidUri rejects null and empty URIs, so an empty
                                        // buy-now URI falls through to the shop URI.
                                        if (product.hasBuyNowUri() && isValidUri(product.getBuyNowUri())) {
                                            productLink = product.getBuyNowUri().toString();
                                        } else if (product.hasShopUri() && isValidUri(product.getShopUri())) {
                                            productLink = product.getShopUri().toString();
                                        } else if (product.hasMoreInfoUri() && isValidUri(product.getMoreInfoUri())) {
                                            productLink = product.getMoreInfoUri().toString();
                                        }
                                        if (!TextUtils.isEmpty(productLink)) {
                                            String link = productLink;
                                            Uri linkUri = Uri.parse(link);
                                            String linkHost = linkUri.getHost();
                                            // Links on the redirect host are replaced by their
                                            // RedirectUrl parameter, so the mail links to the
                                            // target page.
                                            if (SharePageWebViewActivity.this.getString(R.string.host_redirect).equals(linkHost)) {
                                                // Without that parameter the link becomes null;
                                                // encoding then throws, the catch logs it, and the
                                                // object has no link.
                                                link = linkUri.getQueryParameter("RedirectUrl");
                                            }
                                            // URL-encoded as UTF-8, for example a space becomes
                                            // "+".
                                            jsonObject.put("link", URLEncoder.encode(link, "UTF-8"));
                                        }
                                    } catch (Throwable tr) {
                                        // Logged without rethrowing, so one bad product does not
                                        // stop the mail.
                                        Log.e(TAG, "createSkuInfo exception", tr);
                                    }

                                    return jsonObject;
                                }

                                private boolean isValidUri(URI uri) {
                                    // A null or empty URI does not count as a link.
                                    return uri != null && !uri.toString().isEmpty();
                                }
                            })
                            .subscribe(SharePageWebViewActivity.ShareJsBridge.this::onSendMailDone, Functions.emptyConsumer()));
        }

        private void onSendMailDone() throws Exception {
            // Lets onDestroy delete the export again now that the mail no longer needs it.
            emailSent = true;
        }

        private File createPhotoFile() {
            // System.nanoTime gives each call its own folder, so exports do not overwrite each
            // other.
            String path = DownloadFolderHelper.getDownloadRootFolder() + "/consultation_share_image/" + System.nanoTime() + "/look_detail.jpg";
            File file = new File(path);
            // Only the folder is created; the file is written later by saveExportImage.
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * Logs a print event when the photo has a GUID, builds the print bitmap on io, and prints
         * it on the main thread. Errors are swallowed.
         */
        private void print(final String params) {
            PhotoTarget request = gson.fromJson(params, PhotoTarget.class);
            // 1. GetPhoto Logging
            String photoGuid = getPhotoGuid(request.photoNumber);
            if (!TextUtils.isEmpty(photoGuid)) {
                new YMKGetPhotoEvent.Builder(YMKGetPhotoEvent.Type.CARD_USED)
                        .setPhotoGuid(photoGuid)
                        .setOperation(YMKGetPhotoEvent.Operation.PRINT)
                        .send();
            }
            // 2. Print
            SharePageWebViewActivity.this.addDisposable(
                    createPrintBitmap(request.photoNumber, ConsultationModeUnit.getBrandSetting())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .flatMapCompletable(bitmap -> {
                                return printCompletable(bitmap);
                            })
                    .subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer()));
        }

        private CompletableSource printCompletable(final Bitmap bitmap) throws Exception {
            // fromRunnable delays printing until subscription, which happens on the main thread.
            return Completable.fromRunnable(() -> printBitmap(bitmap));
        }

        private void printBitmap(Bitmap bitmap) {
            PrintHelper printHelper = new PrintHelper(SharePageWebViewActivity.this);
            // Every print is requested in monochrome.
            printHelper.setColorMode(PrintHelper.COLOR_MODE_MONOCHROME);
            // An invalid bitmap is skipped silently.
            if (BitmapUtils.isValid(bitmap)) {
                printHelper.printBitmap("Face Makeup  Collage", bitmap);
            }
        }

        private Single<Bitmap> createPrintBitmap(final int photoNumber, final ConsultationModeUnit.BrandSetting brandSetting) {
            // defer reads the path and decodes only when subscribed, which is on io.
            return Single.defer((Callable<SingleSource<? extends Bitmap>>) () -> buildPrintBitmap(photoNumber, brandSetting));
        }

        /**
         * Always uses the collage path, even in brand flow. Size comes from the brand's print size
         * when set, with orientation, max dimension, optional padding and optional stamp as in the
         * export.
         */
        private SingleSource<Bitmap> buildPrintBitmap(int id, final ConsultationModeUnit.BrandSetting brandSetting) throws Exception {
            String uri = collagePagerAdapter.getCollagePath(id);
            if (TextUtils.isEmpty(uri)) {
                return Single.error(new RuntimeException("collage image path is empty"));
            }

            BitmapCombiner.Builder combiner;
            // With no print size the combiner uses the source's own size.
            if (brandSetting.hasPrintSize()) {
                combiner = new BitmapCombiner.Builder(BitmapFactory.decodeFile(uri),
                        brandSetting.getPrintWidth(), brandSetting.getPrintHeight());
            } else {
                combiner = new BitmapCombiner.Builder(BitmapFactory.decodeFile(uri));
            }
            // orientation
            combiner.setOrientation(brandSetting.isPortrait() ? BitmapCombiner.Orientation.PORTRAIT : BitmapCombiner.Orientation.LANDSCAPE)
                    //maxDimension
                    .setMaxDimension(brandSetting.getMaxDimension());
            // paddingBitmap
            if(brandSetting.usePadding()) {
                String path = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getPaddingImagePath();
                if (!TextUtils.isEmpty(path)) {
                    combiner.setPadding(BitmapFactory.decodeFile(path));
                }
            }
            // stamp
            if (brandSetting.useStamp() && lookDetailFile != null) {
                // As with exports, no stamp is added if the look-detail file is not ready yet.
                combiner.setStamp(BitmapFactory.decodeFile(lookDetailFile.getAbsolutePath()));
            }
            // combine
            return combiner.build().combine();
        }

        /**
         * Returns the brand's photo GUID for the index, or "" when the list is empty or too short;
         * for example, with two GUIDs, photo number 2 gives "".
         */
        private String getPhotoGuid(int photoNumber) {
            List<String> guids = ConsultationModeUnit.getBrandSetting().getPhotoGuids();
            // The upper bound is checked; the callers' photo numbers come from page JSON.
            if (!CollectionUtils.isEmpty(guids) && photoNumber < guids.size()) {
                return guids.get(photoNumber);
            }
            return "";
        }

        private void isEU(final String params) {
            TargetRequest request = gson.fromJson(params, TargetRequest.class);
            // The answer is computed when the posted call runs.
            SharePageWebViewActivity.this.postJsCall(() -> checkEUStatus(request));
        }

        private JsBridge.Call checkEUStatus(final TargetRequest request) throws Exception {
            // Falls back to the default locale when no current locale is set.
            Locale locale = LocaleUtils.getCurrentLocale();
            if (locale == null) {
                locale = LocaleUtils.getDefaultLocale();
            }
            // The locale's country code decides the EU answer.
            String cm = locale.getCountry();
            return
                    JsCallFactory.isEU(
                            request.targetId,
                            RegionUtils.isEU(cm));
        }

        /**
         * mergeArray completes only when both the collage and the product list are ready; an error
         * in either is swallowed and no reply is sent.
         */
        private void setLookDetailWithJson() {
            SharePageWebViewActivity.this.addDisposable(Completable.mergeArray(collageReady, lookDetailReady)
                    .doOnComplete(this::setLookDetailWithJsonAsync)
                    .subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer()));
        }

        private void setLookDetailWithJsonAsync() throws Exception {
            // The JSON is built when the posted call runs.
            SharePageWebViewActivity.this.postJsCall(this::buildLookDetailJson);
        }

        private JsBridge.Call buildLookDetailJson() throws Exception {
            // Collage sources are read in adapter order.
            final List<String> collages = Lists.newArrayList();
            for (int i = 0; i < collagePagerAdapter.getCount(); i++) {
                collages.add(collagePagerAdapter.getCollage(i).source);
            }
            // The shared products list is sent as is, with local icon paths.
            StoreInfo storeInfo = new StoreInfo(collages, products);
            final String json = gson.toJson(storeInfo);
            return JsCallFactory.setLookDetailWithJson(json);
        }

        private void setLookDetailWithJsonOnline() {
            // Waits for both subjects, uploads each product's icon, and sends the products with
            // uploaded icon URLs; any failure posts the online-failure call.
            SharePageWebViewActivity.this.addDisposable(Completable.mergeArray(collageReady, lookDetailReady)
                    .andThen(Single
                            .defer((Callable<SingleSource<List<String>>>) this::loadSubProductIcons))
                    .doOnSuccess((Consumer<List<String>>) this::onSubProductIconsLoaded)
                    .subscribeOn(Schedulers.io())
                    .subscribe(Functions.emptyConsumer(),
                            (Consumer<Throwable>) this::onLookDetailOnlineError));
        }

        /**
         * One request per top-level product, in list order, so the results line up with products
         * by index.
         */
        private SingleSource<List<String>> loadSubProductIcons() throws Exception {
            Collection<String> iconReqList = new ArrayList<>();
            for (ProductInfo product : products) {
                // Group entries have a null icon, which gives a null slot.
                iconReqList.add(product.productIcon);
            }

            return Single.fromFuture(buildSuccessfulIcons(iconReqList));
        }

        private void onSubProductIconsLoaded(List<String> iconString) throws Exception {
            // Deep copies, so setting uploaded icon URLs leaves the shared products list with its
            // local paths.
            List<ProductInfo> productList = new ArrayList<>(Lists.transform(products, ProductInfo::new));
            // iconString has one slot per product, null where the file is missing or the upload
            // failed.
            for (int i = 0; i < iconString.size(); ++i) {
                // Index i maps to the same product in both lists, since the icon list was built
                // from products in order.
                productList.get(i).setProductIcon(iconString.get(i));
            }

            // Compose JS return
            final List<String> collages = Lists.newArrayList();
            // Collage sources are gathered the same way as in buildLookDetailJson.
            for (int i = 0; i < collagePagerAdapter.getCount(); i++) {
                collages.add(collagePagerAdapter.getCollage(i).source);
            }
            StoreInfo storeInfo = new StoreInfo(collages, productList);
            SharePageWebViewActivity.this.postJsCall(() -> buildLookDetailOnlineResult(storeInfo));
        }

        private JsBridge.Call buildLookDetailOnlineResult(final StoreInfo storeInfo) throws Exception {
            // Serialises the store info built from the copies with uploaded icons.
            final String json = gson.toJson(storeInfo);
            return JsCallFactory.setLookDetailWithJsonOnline(json);
        }

        private void onLookDetailOnlineError(Throwable throwable) throws Exception {
            // The error is not logged; the page is only told that the call failed.
            SharePageWebViewActivity.this.postJsCall((Callable<JsBridge.Call>) JsCallFactory::setLookDetailOnlineFailure);
        }

        private void setProductInfo() {
            // Waits on the collage task; a failure is swallowed and no reply is sent.
            SharePageWebViewActivity.this.support.addDisposable(collageTask.subscribe(this::buildProductInfo, Functions.emptyConsumer()));
        }

        /**
         * Chooses image paths from the brand share image or the collage adapter. With AI
         * recommendation on and a recommendation present, it sends a product selection; otherwise
         * it sends the look-detail products and paths.
         */
        private void buildProductInfo() throws Exception {
            // The brand flow needs the share image; an empty path throws, and the empty consumer
            // swallows it.
            if (isBrandFlow(ConsultationModeUnit.getBrandSetting()) &&
                    TextUtils.isEmpty(shareImageHolder.getPath())) {
                throw new IllegalArgumentException("image path is empty");
            }

            String json;
            List<String> imagePaths;
            if (isBrandFlow(ConsultationModeUnit.getBrandSetting())) {
                imagePaths = Collections.singletonList(shareImageHolder.getPath());
            } else {
               imagePaths = PhotoUrls.buildPhotoUrlStrings(collagePagerAdapter);
            }
            // Both the brand switch and an actual recommendation are required for the selection
            // payload.
            if (ConsultationModeUnit.getBrandSetting().isAiRecommendEnabled() && ConsultationModeUnit.AiRecommendHelper.getRecommendation() != ConsultationModeUnit.AiRecommendHelper.Recommendation.NONE) {
                json = buildProductSelection(ConsultationModeUnit.AiRecommendHelper.getRecommendation().getProducts(), imagePaths).toJson();
            } else {
                // Builds the same payload twice, once for the log and once to send.
                Log.b(TAG, new ProductPhotoPayload(products, imagePaths).toJson());
                json = new ProductPhotoPayload(products, imagePaths).toJson();
            }
            final String json2 = json;
            SharePageWebViewActivity.this.postJsCall(() -> buildProductInfoResult(json2));
        }

        private JsBridge.Call buildProductInfoResult(final String json) throws Exception {
            // The last argument is 1 on the test server and 0 otherwise.
            return JsCallFactory.setProductInfo(json, YMKNetworkAPI.isTestServer() ? 1 : 0);
        }

        /**
         * Uploads the chosen image, builds product JSON for it, posts that JSON through a fetch
         * task for the brand, and sends the page a QR-code call with the returned uuid. Any
         * failure posts a failure to the request's uiId.
         */
        private void showWebPageQRCode(final String params) {
            final PhotoIndexRequest request = gson.fromJson(params, PhotoIndexRequest.class);
            // The brand flow uses the share image; otherwise resolveIndex picks the collage.
            String uri = (!(isBrandFlow(ConsultationModeUnit.getBrandSetting())))
                    ? collagePagerAdapter.getCollagePath(request.resolveIndex())
                    : shareImageHolder.getPath();
            // A missing image sends no reply, not even a failure.
            if (TextUtils.isEmpty(uri)) {
                return;
            }

            // Evaluated once before the upload, so the choice of JSON is fixed for this request.
            final boolean botDoAiReg = ConsultationModeUnit.getBrandSetting().isAiRecommendEnabled() && ConsultationModeUnit.AiRecommendHelper.getRecommendation() != ConsultationModeUnit.AiRecommendHelper.Recommendation.NONE;

            // The uploaded URI becomes the photo URL in the product JSON.
            SharePageWebViewActivity.this.addDisposable(
                    shareImageUnit.upload(new File(uri))
                            .map(Uri::toString)
                            .flatMap((Function) ((Function<String, Single>) s -> botDoAiReg ? buildAiRecommendJson(ConsultationModeUnit.AiRecommendHelper.getRecommendation().getProducts(), s) : buildProductIconsJson(products, s)))
                            .flatMap((Function) ((Function<String, Single>) s -> buildAiRecommendResult(s)))
                            .subscribe((Consumer<BrandPayloadResponse>) response -> onPhotoWebPageUrl(request, response),
                                    (Consumer<Throwable>) e -> onWebPageQRCodeError(request, e))
            );
        }

        private Single<BrandPayloadResponse> buildAiRecommendResult(String json) throws Exception {
            // Sends the JSON for the brand GUID, and the response carries the uuid used in the QR
            // code.
            return new NetworkApi.FetchPairTask(ConsultationModeUnit.getBrandSetting().getBrandGuid(), json).fetch();
        }

        private void onPhotoWebPageUrl(final PhotoIndexRequest request, final BrandPayloadResponse response) throws Exception {
            // Logs the page URL, the returned uuid and the caller's uiId.
            Log.b(TAG, "getPhotoWebPageURL: " + ConsultationModeUnit.getBrandSetting().getPhotoWebPageUrl()
                    + "\nuuid: " + response.getUuid()
                    + "\nuiId: " + request.uiId);
            SharePageWebViewActivity.this.postJsCall(() -> buildWebPageQRCode(response, request));
        }

        private JsBridge.Call buildWebPageQRCode(BrandPayloadResponse response, PhotoIndexRequest request) throws Exception {
            // Builds the QR-code call from the brand's photo page URL, the uuid, the uiId and the
            // test-server flag.
            return JsCallFactory.showWebPageQRCode(
                    ConsultationModeUnit.getBrandSetting().getPhotoWebPageUrl(),
                    response.getUuid(),
                    request.uiId, YMKNetworkAPI.isTestServer() ? 1 : 0
            );
        }

        private void onWebPageQRCodeError(PhotoIndexRequest request, Throwable e) throws Exception {
            // Logs the cause before sending the fallback.
            Log.e(TAG, "Something wrong when showWebPageQRCode", e);
            SharePageWebViewActivity.this.postJsCall(() -> buildWebPageQRCodeFallback(request));

        }

        private JsBridge.Call buildWebPageQRCodeFallback(PhotoIndexRequest request) throws Exception {
            // The failure is reported against uiId, since this request has no targetId.
            return JsCallFactory.callbackFailure(request.uiId);
        }


        /**
         * Collects a product's own icon, or each sub-product's icon for a group, uploads them, and
         * pairs the product with its icon results in the same order.
         */
        private Single<Pair<ProductInfo, List<String>>> fetchProductIcons(ProductInfo it) {
            Collection<String> iconReq = new ArrayList<>();
            // A null or empty sub-product list means a single product.
            if (CollectionUtils.isEmpty(it.subProducts)) {
                iconReq.add(it.productIcon);
            } else {
                for (ProductInfo subProduct : it.subProducts) {
                    iconReq.add(subProduct.productIcon);
                }
            }
            // zipWith keeps each product alongside its own upload results.
            return Single.fromFuture(buildSuccessfulIcons(iconReq)).zipWith(Single.just(it), (iconStringList, item) -> new Pair<>(item, iconStringList));
        }

        /**
         * Copies the product and sets the uploaded icons on the copy: one slot for a single
         * product, and one per sub-product in order for a group.
         */
        private ProductInfo applyIcons(Pair<ProductInfo, List<String>> pair) {
            ProductInfo productInfo = new ProductInfo(pair.first);
            if (CollectionUtils.isEmpty(productInfo.subProducts)) {
                // One icon slot per request; null if the single icon file was missing.
                productInfo.setProductIcon(pair.second.get(0));
            } else {
                // The index walks the results in the same order the requests were made.
                int iconIndex = 0;
                for (ProductInfo subProduct : productInfo.subProducts) {
                    subProduct.setProductIcon(pair.second.get(iconIndex));
                    ++iconIndex;
                }
            }
            return productInfo;
        }

        /**
         * flatMapSingle emits products as their uploads finish, so the list in the JSON may be in
         * a different order from products.
         */
        private Single<String> buildProductIconsJson(Iterable<ProductInfo> products, String photoUrl) {
            return
                    io.reactivex.Observable.fromIterable(products)
                            .flatMapSingle(it -> fetchProductIcons(it))
                            .map(pair -> applyIcons(pair))
                            .toList()
                            .map(productList -> new ProductPhotoInfo(productList, photoUrl).toJson());
        }

        /**
         * Makes a selection for the AI recommended items with the uploaded photo as its only URL;
         * nothing is uploaded here.
         */
        private Single<String> buildAiRecommendJson(Iterable<ProductResponse.ProductItem> productItems, String photoUrl) {
            ProductSelection productSelectionJson = buildProductSelection(productItems, Collections.singletonList(photoUrl));
            return Single.just(productSelectionJson.toJson());
        }

        private void returnToQRCode() {
            Log.b(TAG, "returnToQRCode");

            // Opens the promotion page with a flag asking it to return to the QR code, and
            // finishes this page.
            Intent PromotionIntent = new Intent(SharePageWebViewActivity.this, PromotionWebViewerActivity.class)
                    .putExtra("AI_RECOMMEND_RETURN_TO_QR_CODE", true);
            SharePageWebViewActivity.this.startActivity(PromotionIntent);
            SharePageWebViewActivity.this.finish();
        }

        /**
         * Uploads each existing file and returns a future of URL strings with one slot per input,
         * in input order.
         */
        private ListenableFuture<List<String>> buildSuccessfulIcons(Iterable<String> uriStrings) {
            Collection<ListenableFuture<String>> iconReq = new ArrayList<>();
            for (String uriString : uriStrings) {
                // A missing path or file keeps its slot with a null icon, so callers can map
                // results back by position to their input list.
                File imgFile = uriString != null ? new File(uriString) : null;
                if (imgFile != null && imgFile.exists()) {
                    // listenInPoolThread adapts the plain future to a listenable one, so
                    // successfulAsList can combine it.
                    ListenableFuture<String> icon = JdkFutureAdapters.listenInPoolThread(shareImageUnit.upload(imgFile).map(Uri::toString).toFuture());
                    iconReq.add(icon);
                } else {
                    // An immediate null keeps the position of a missing file.
                    iconReq.add(Futures.immediateFuture(null));
                }
            }
            // successfulAsList keeps one slot per request and puts null where an upload failed, so
            // the result lines up with every input path.
            return Futures.successfulAsList(iconReq);
        }

        /**
         * Builds brand info for the page's mail request from email, brand GUID and photo URL, plus
         * the receive flag and SMTP server, and executes it on io. Both outcomes are only logged,
         * and the page gets no reply.
         */
        private void sendMailForWebGetPhoto(final String params) {
            final EmailRequest request = gson.fromJson(params, EmailRequest.class);
            BrandInfoRequests.BrandInfoParams brandInfoParams = new BrandInfoRequests.BrandInfoBuilder(request.email,
                    ConsultationModeUnit.getBrandSetting().getBrandGuid(), request.getPhotoURL)
                    .setReceiveFlag(request.receiveFlag)
                    .setSmtpServer(request.smtpServer).build();

            // The request runs on the io scheduler through the network task manager.
            SharePageWebViewActivity.this.addDisposable(RequestBuilderHelper.a(brandInfoParams)
                    .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                    .subscribe((Consumer<String>) result -> logMailSuccess(result),
                            (Consumer<Throwable>) e -> logMailError(e)));
        }

        private void logMailError(Throwable e) throws Exception {
            // The error is not logged, only the fact that sending failed.
            Log.b(TAG, "Something wrong when sent photo");
        }

        private void logMailSuccess(String result) throws Exception {
            // The server's result string is not logged or used.
            Log.b(TAG, "Sent photo by email success");
        }
    }
}
