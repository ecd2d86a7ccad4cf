/*
 * Builds the files and data needed to share a makeup look as a template, as one chain of futures.
 * The chain reads the promotion state, which is checked only when IAPInfo reports a purchase. It
 * then renders the look bitmap through Stylist and writes it and the product and look-detail
 * panels as JPEGs under TemplateStorage. For user-made looks it also exports a face-cropped sample
 * from the beautifier engine, and it finally builds the template string. Each stage fills fields
 * of one shared LookTemplateResult, which the last stage returns; detail panels are drawn by
 * filling an off-screen layout with DetailAdapter rows and snapshotting it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ListUtil;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.engine.FaceData;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.BeautifierEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.BeautifierSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.editview.savemylook.DetailAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.ContestShare;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CropUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FaceImageHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPUtils;

public class LookTemplateLoader {
    /**
     * Stages run in order, and each one waits for the previous future. A failure in any stage,
     * such as a null promotion or a failed export, fails the returned future. For default looks
     * the result carries image and detail paths but no template.
     */
    public static ListenableFuture<LookTemplateResult> loadTemplate(final String lookId, final PanelDataCenter.LookType lookType, final Activity activity, final DataEditCenter dataCenter) {
        // Shared by every stage closure below. Stages write into it rather than passing it along,
        // so it only holds all fields once the last stage has run.
        final LookTemplateResult result = new LookTemplateResult();
        // Read once up front and used both for the engine export and for face detection when
        // cropping the sample.
        final String imagePath = FaceImageHelper.getImagePath();

        // Without a purchase, the default promotion result is used and checkEffectPromotion is
        // never called.
        final ListenableFuture<IAPUtils.PromotionResult> promotionFuture =
                IAPInfo.getInstance().isPurchased()
                        ? IAPUtils.checkEffectPromotion(dataCenter)
                        : Futures.immediateFuture(IAPUtils.DEFAULT_RESULT);

        return FluentFuture2
                .from(promotionFuture)
                .transform(new Function<IAPUtils.PromotionResult, IAPUtils.PromotionResult>() {
                    @Override
                    public IAPUtils.PromotionResult apply(IAPUtils.PromotionResult promotion) {
                        return copyProductInfo(result, promotion);
                    }
                }, CallingThread.ANY)
                .transformAsync(new AsyncFunction<IAPUtils.PromotionResult, Object>() {
                    @Override
                    public ListenableFuture<Object> apply(IAPUtils.PromotionResult promotion) throws Exception {
                        return loadStylist(activity, promotion);
                    }
                })
                .transformAsync(new AsyncFunction<Object, String>() {
                    @Override
                    public ListenableFuture<String> apply(Object o) throws Exception {
                        // The stylist future's value is cast to Bitmap here; any other type throws
                        // ClassCastException and fails the chain.
                        Bitmap bitmap = (Bitmap) o;
                        // Called before any of the file writes below.
                        TemplateStorage.prepare();

                        // Built from the current DataEditCenter, not from the dataCenter argument,
                        // which only feeds the promotion check.
                        final DetailAdapter detailAdapter = new DetailAdapter(activity, KernelFacade.getCurrentDataEditCenter());

                        // saveImage recycles the bitmap after writing it, so the bitmap must not
                        // be used after this line.
                        result.imageUrl = saveImage(bitmap);
                        // Each detail panel is rendered only when the adapter has rows for it;
                        // otherwise its URL field stays null.
                        result.productDetailsUrl = detailAdapter.hasProductDetails() ? saveProductBitmap(detailAdapter) : null;
                        result.lookDetailsUrl = detailAdapter.hasLookDetails() ? saveDetailBitmap(detailAdapter) : null;

                        // If it's system default look, return immediately.
                        if (ContestShare.isDefaultLook(lookId)) {
                            return Futures.immediateFuture(null);
                        }

                        // Only user-made looks export a sample image.
                        if (lookType != PanelDataCenter.LookType.USERMADE) {
                            return Futures.immediateFuture(null);
                        }

                        // Only non-default user-made looks reach here, and the saved sample's
                        // return value becomes the next stage's input.
                        return exportFromEngine();
                    }

                    // Exports the sample image, then restores the edit settings of the current image.
                    ListenableFuture<String> exportFromEngine() {
                        // Completed from the engine callback, so the chain waits for the export
                        // without blocking a thread.
                        final SettableFuture<String> future = SettableFuture.create();

                        BeautifierManager.getInstance().startSampleImageExport(BeautifierEditCenter.getInstance().getCurrentSettings(), imagePath, new BeautifierManager.BeautifierListener() {
                            @Override
                            public void onTaskFinished(BeautifierTaskInfo info) {
                                // Settings are restored before the buffer is checked, so the
                                // current image's edits come back on failure as well as on
                                // success. With no image state or no editor, null settings are
                                // applied.
                                ImageStateInfo imageStateInfo = KernelFacade.getCurrentImageState();

                                if (imageStateInfo != null && imageStateInfo.getDataEditor() != null) {
                                    BeautifierEditCenter.getInstance().applySettings(imageStateInfo.getDataEditor().getSettings(), false);
                                } else {
                                    BeautifierEditCenter.getInstance().applySettings((BeautifierSetting) null, false);
                                }

                                // A null buffer fails this future and therefore the whole chain.
                                if (info.getResultBuffer() == null) {
                                    future.setException(new Throwable("exportSampleImage getResultBuffer is null"));
                                } else {
                                    try {
                                        // Any exception from rendering or saving is caught and
                                        // handed to the future instead of escaping the engine
                                        // callback.
                                        future.set(TemplateStorage.saveSample(lookId, renderDocument(info.getResultBuffer())));
                                    } catch (Throwable t) {
                                        future.setException(t);
                                    }
                                }
                            }
                        });

                        return future;
                    }

                    // Copies the engine document into an ARGB_8888 bitmap and releases the
                    // document. It then crops around the face detected in imagePath; when no face
                    // data or rect is found, an empty Rect is passed to cropBitmap.
                    Bitmap renderDocument(EditDocument document) {
                        Bitmap bitmap = Bitmaps.createBitmap((int) document.getWidth(), (int) document.getHeight(), Bitmap.Config.ARGB_8888);
                        document.copyTo(bitmap);
                        document.release();
                        FaceData faceData = FaceImageHelper.getFaceData(imagePath, 1.0F, true);
                        return CropUtils.cropBitmap(bitmap,
                                (faceData != null ? faceData.getFaceRect() : Optional.<Rect>absent()).or(new Rect()),
                                UIImageOrientation.ImageRotate0, true, false);
                    }

                    String saveImage(Bitmap bitmap) {
                        final File file = new File(LookTemplateLoader.imagePath(lookId));
                        Bitmaps.Writer.DEFAULT.write(bitmap, file);
                        bitmap.recycle();
                        return "file://" + file.getAbsolutePath();
                    }

                    // Renders the product rows into a new bitmap and writes it to the
                    // product-details path.
                    String saveProductBitmap(DetailAdapter adapter) {
                        final File file = new File(productDetailsPath(lookId));
                        Bitmaps.Writer.DEFAULT.write(renderProductBitmap(activity, adapter), file);
                        return file.getAbsolutePath();
                    }

                    // Renders the section-detail rows into a new bitmap and writes it to the
                    // look-details path.
                    String saveDetailBitmap(DetailAdapter adapter) {
                        final File file = new File(lookDetailsPath(lookId));
                        Bitmaps.Writer.DEFAULT.write(renderDetailBitmap(activity, adapter), file);
                        return file.getAbsolutePath();
                    }
                })
                .transformAsync(new AsyncFunction<String, LookTemplateResult>() {
                    @Override
                    public ListenableFuture<LookTemplateResult> apply(final String input) throws Exception {
                        // If it's system default look, return immediately.
                        if (ContestShare.isDefaultLook(lookId)) {
                            return Futures.immediateFuture(result);
                        }

                        // Template creation runs on AsyncTask's shared thread pool. User-made
                        // looks pass SupportMode.EDIT; other looks pass a null mode together with
                        // a null sample path.
                        final ListenableFutureTask<LookTemplateResult> future = ListenableFutureTask.create(new Callable<LookTemplateResult>() {
                            @Override
                            public LookTemplateResult call() throws Exception {
                                result.template = TemplateUtils.createTemplate(
                                        KernelFacade.getCurrentDataEditCenter(),
                                        (lookType == PanelDataCenter.LookType.USERMADE) ? PanelDataCenter.SupportMode.EDIT : null,
                                        input);

                                return result;
                            }
                        });
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
                        return future;
                    }
                });
    }


    /**
     * Copies the purchase flag and product id into the result and passes the promotion on
     * unchanged. A null promotion throws NullPointerException, which fails the chain.
     */
    private static IAPUtils.PromotionResult copyProductInfo(LookTemplateResult result, IAPUtils.PromotionResult promotion) {
        result.purchased = Objects.requireNonNull(promotion).promoted;
        result.productId = promotion.collectionGuid;
        return promotion;
    }

    /**
     * Asks Stylist for the look bitmap with a permission checker bound to the activity; the next
     * stage casts its value to Bitmap.
     */
    private static ListenableFuture loadStylist(Activity activity, IAPUtils.PromotionResult promotion) throws Exception {
        return Stylist.getInstance().createLookBitmap(PermissionChecker.of(activity), false);
    }

    /**
     * All three paths live in TemplateStorage's directory and differ only by suffix. For look abc
     * they are abc_product_details.jpg, abc_look_details.jpg and abc.jpg.
     */
    static String productDetailsPath(String lookId) {
        return new File(TemplateStorage.getDirectory(), lookId + "_product_details.jpg").getPath();
    }

    static String lookDetailsPath(String lookId) {
        return new File(TemplateStorage.getDirectory(), lookId + "_look_details.jpg").getPath();
    }

    static String imagePath(String lookId) {
        return new File(TemplateStorage.getDirectory(), lookId + ".jpg").getPath();
    }

    /**
     * Each render inflates a fresh layout, so the product and detail snapshots never share rows.
     */
    private static Bitmap renderDetailBitmap(Activity activity, DetailAdapter adapter) {
        ViewGroup layout = inflateLayout(activity);
        addSectionDetailViews(adapter, layout);
        return captureViewBitmap(activity, layout);
    }

    public static Bitmap renderProductBitmap(Activity activity, DetailAdapter adapter) {
        ViewGroup layout = inflateLayout(activity);
        addProductViews(adapter, layout);
        return captureViewBitmap(activity, layout);
    }

    private static ViewGroup inflateLayout(Activity activity) {
        // Inflated with no parent, so captureViewBitmap measures and draws it entirely off screen.
        return (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.unit_look_details, null, false);
    }

    // Lays the view out at screen width and scales the snapshot to 1080 px wide.
    private static Bitmap captureViewBitmap(Activity activity, View layout) {
        // Width is forced to the screen width and height is left unspecified, so the layout grows
        // to fit all its rows.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        final int internalMeasureWidthSpec = View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY);
        final int internalMeasureHeightValue = View.MeasureSpec.UNSPECIFIED;
        layout.measure(internalMeasureWidthSpec, View.MeasureSpec.makeMeasureSpec(0, internalMeasureHeightValue));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        Bitmap bitmap = Bitmaps.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // One ratio scales both sides, which keeps the aspect ratio; a 720 x 1500 layout gives 1.5
        // and a 1080 x 2250 result, with sizes truncated to int.
        float xRatio = 1080.0f / layout.getWidth();
        return Bitmap.createScaledBitmap(bitmap,
                (int) (layout.getWidth() * xRatio),
                (int) (layout.getHeight() * xRatio),
                true);
    }

    /**
     * Snapshot rows are not interactive: the row is disabled and its purchase and more-info
     * controls are hidden.
     */
    private static void disableItem(DetailAdapter.DetailViewHolder holder) {
        holder.itemView.setEnabled(false);
        ViewGroupHelper.of(holder.itemView, R.id.details_purchase, R.id.details_more_info).setVisibility(View.GONE);
    }

    /**
     * Rows are added in the adapter's data order, not in the order of viewTypes. viewTypes only
     * filters by membership, so duplicates in it add nothing. Each matching row gets a holder
     * created against layout, bound to position i, disabled and then appended.
     */
    private static void addMatchingViews(DetailAdapter lookDetails, ViewGroup layout, Collection<DetailAdapter.ViewType> viewTypes) {
        for (int i = 0; i < lookDetails.getDataItemCount(); i++) {
            DetailAdapter.ItemHolder itemHolder = lookDetails.getDataItem(i);
            if (viewTypes.contains(itemHolder.viewType)) {
                DetailAdapter.DetailViewHolder holder = lookDetails.createDetailHolder(layout, lookDetails.getItemViewType(i));
                lookDetails.bindDetailHolder(holder, i);

                disableItem(holder);
                layout.addView(holder.itemView);
            }
        }
    }

    private static void addProductViews(DetailAdapter lookDetails, ViewGroup layout) {
        // Filters for the product section header and for single and multi product rows.
        addMatchingViews(lookDetails, layout, Arrays.asList(DetailAdapter.ViewType.SECTION_PRODUCT, DetailAdapter.ViewType.PRODUCT, DetailAdapter.ViewType.PRODUCTS));
    }

    private static void addSectionDetailViews(DetailAdapter lookDetails, ViewGroup layout) {
        // The filter is the section-detail header combined with the adapter's VIEW_TYPE_ORDER
        // list.
        addMatchingViews(lookDetails, layout, ListUtil.merge(Collections.singletonList(DetailAdapter.ViewType.SECTION_DETAIL), DetailAdapter.VIEW_TYPE_ORDER));
    }

    /**
     * Fills one layout with product rows first, then section-detail rows.
     */
    public static void addAllViews(DetailAdapter lookDetails, ViewGroup layout) {
        addProductViews(lookDetails, layout);
        addSectionDetailViews(lookDetails, layout);
    }

    public static class LookTemplateResult {
        public String imageUrl;
        public String lookDetailsUrl;
        public String productDetailsUrl;
        public String template;
        public boolean purchased;
        public String productId;

        /**
         * True only when the promotion was marked as promoted and a non-empty collection id was
         * supplied; a promoted result with an empty id gives false.
         */
        public boolean isComplete() {
            return purchased && !TextUtils.isEmpty(productId);
        }
    }
}
