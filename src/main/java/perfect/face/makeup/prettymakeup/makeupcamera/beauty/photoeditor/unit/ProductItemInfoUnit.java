/*
 * Fills a product info panel (prices, brand, item and product names, and a customer or series
 * logo) from either a store query response or locally loaded SKU product info, and starts an
 * app-indexing action for the product shown. The constructor looks up the child views once and
 * connects the shared AppIndexClient. applyOrientation later swaps the name and text-info views
 * for landscape ones, so later binds write into whichever set is current. bindProduct loads
 * product info on a background scheduler and applies it on the main thread, after ending any
 * earlier indexing action. The static helpers download customer and series logos and save their
 * local paths in preferences, which bindSeriesLogo reads to choose an image.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.rx.Observers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.CompletableSource;

import java.io.File;
import java.util.Collection;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.appindex.AppIndexClient;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuEntry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuLogoKey;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CustomerLogoFetcher;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ModifiedDateCacheUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuInfoUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

import ui.OutlineTextView;

public class ProductItemInfoUnit {
    private final BeautyMode beautyMode;
    /**
     * Built once from the package name; indexAppLink appends the link path and query string to it.
     */
    private final String appLinkPrefix;
    private final View itemInfoView;
    private View textInfoView;
    private TextView sellingPriceView;
    private TextView originalPriceView;
    private TextView brandNameView;
    private OutlineTextView itemNameView;
    private OutlineTextView productNameView;
    private TextView nameMeasuredView;
    private ImageView logoView;
    private ImageView seriesLogoView;
    /**
     * The shared AppIndexClient instance; it stays null only when the constructor returned early
     * because the panel view was missing, and it is kept after disconnecting so show() can
     * reconnect it.
     */
    private AppIndexClient controller;
    /**
     * The action most recently started by indexAppLink; removeAppIndexing ends it and clears it so
     * that it is never ended twice.
     */
    private AppIndexClient.AppIndexAction pendingTask;
    /** Set by stop() until show() connects the app index client again. */
    private boolean stopped;


    public ProductItemInfoUnit(BeautyMode beautyMode, View view) {
        this.beautyMode = beautyMode;
        this.appLinkPrefix = "android-app://" + Globals.getInstance().getApplicationContext().getPackageName()
                + "/ymk/action/pickphoto/";
        itemInfoView = view.findViewById(R.id.product_item_info);
        // Without the panel view, every other view field and the controller stay null, so
        // isCreated() reports false and the show and hide methods do nothing.
        if (itemInfoView == null) {
            return;
        }
        textInfoView = this.itemInfoView.findViewById(R.id.product_text_info);
        this.sellingPriceView =
                (TextView) this.itemInfoView.findViewById(R.id.product_selling_price);
        this.originalPriceView =
                (TextView) this.itemInfoView.findViewById(R.id.product_original_price);
        if (this.originalPriceView != null) {
            // The flag is ORed into the existing paint flags so the others are kept, and the
            // original price is drawn struck through.
            this.originalPriceView.setPaintFlags(
                    this.originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        this.brandNameView = (TextView) this.itemInfoView.findViewById(R.id.product_brand_name);
        this.itemNameView = (OutlineTextView) this.itemInfoView.findViewById(R.id.product_item_name);
        this.productNameView = (OutlineTextView) this.itemInfoView.findViewById(R.id.product_name);
        this.nameMeasuredView =
                (TextView) this.itemInfoView.findViewById(R.id.product_name_measured_view);
        this.logoView = (ImageView) this.itemInfoView.findViewById(R.id.product_logo);
        this.seriesLogoView = (ImageView) this.itemInfoView.findViewById(R.id.product_series_logo);
        bindController();

        // Consultation mode styles only the name views found here.
        if (ConsultationModeUnit.isInConsultationMode()) {
            applyOutlineStyle();
        }
    }

    /**
     * Replaces the text shadow with a 2-unit black outline at full opacity, on both name views.
     */
    private void applyOutlineStyle(){
        productNameView.setAlpha(1.0f);
        productNameView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        productNameView.setOutlineWidth(2);
        productNameView.setOutlineColor(Color.BLACK);

        itemNameView.setAlpha(1.0f);
        itemNameView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        itemNameView.setOutlineWidth(2);
        itemNameView.setOutlineColor(Color.BLACK);
    }

    /**
     * Should call this method to release allocated resource.
     */
    public void release() {
        unbindController();
    }

    private void bindController() {
        controller = AppIndexClient.getInstance();
        // Connects on every bind; unbindController only disconnects, which leaves the same
        // instance for show() to reconnect.
        controller.connect();
    }

    private void unbindController() {
        if (controller != null) {
            controller.disconnect();
        }
    }

    private void indexAppLink(String title, String itemName, String skuGuid,
                              String skuItemGuid) {
        // With a link path of "lip/red", a skuGuid of "A" and a skuItemGuid of "B", the URI is the
        // prefix followed by "lip/red?SkuGuid=A&SkuItemGuid=B&SourceType=appindexing&SourceId=A";
        // the values are concatenated as given.
        final Uri uri = Uri.parse(this.appLinkPrefix + itemName + "?SkuGuid=" + skuGuid
                + "&SkuItemGuid=" + skuItemGuid + "&SourceType=appindexing&SourceId=" + skuGuid);
        this.pendingTask =
                this.controller.createAction(uri, title, "");
        if (this.controller != null) {
            this.controller.start(this.pendingTask);
        }
    }

    private void removeAppIndexing() {
        // Ends an action only when one is pending; clearing it turns a repeated pause() or stop()
        // into a no-op.
        if (controller != null && pendingTask != null) {
            this.controller.end(this.pendingTask);
            pendingTask = null;
        }
    }

    private void showTextInfo() {
        if (textInfoView != null) {
            textInfoView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isTextInfoVisible(){
        // Reflects only the current text block, which applyOrientation may have replaced.
        return this.textInfoView != null && this.textInfoView.getVisibility() == View.VISIBLE;
    }

    public void hideTextInfo() {
        if (textInfoView != null) {
            textInfoView.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isItemInfoVisible() {
        return this.itemInfoView != null && this.itemInfoView.getVisibility() == View.VISIBLE;
    }

    public void showItemInfo() {
        if (this.itemInfoView != null) {
            // Makes the text block visible again, undoing an earlier hideTextInfo, before the
            // panel itself appears.
            showTextInfo();
            this.itemInfoView.setVisibility(View.VISIBLE);
        }
    }

    /** Whether the unit found its product info view and is connected to the app index client. */
    public boolean isCreated() {
        return this.itemInfoView != null && this.controller != null && !this.stopped;
    }

    /** Whether the product info is on screen (see {@link #isItemInfoVisible()}). */
    public boolean isShown() {
        return isItemInfoVisible();
    }

    /** Shows the product info, connecting the app index client again if it was stopped. */
    public void show() {
        // Reconnects only after stop(); a first show() after construction relies on the connect
        // made in the constructor.
        if (this.stopped && this.controller != null) {
            this.controller.connect();
        }
        this.stopped = false;
        showItemInfo();
    }

    /** Ends the product's pending app indexing while the page is in the background. */
    public void pause() {
        removeAppIndexing();
    }

    /** Hides the product info and disconnects the app index client until {@link #show()}. */
    public void stop() {
        removeAppIndexing();
        hideItemInfo();
        unbindController();
        this.stopped = true;
    }

    public void hideItemInfo() {
        if (this.itemInfoView != null) {
            this.itemInfoView.setVisibility(View.INVISIBLE);
        }
    }

    public void bindResponse(QueryProductBySkuResponse response) {
        // Prices are touched only when both price views exist. An empty original price hides both
        // with INVISIBLE, which keeps their space. Otherwise the selling price is always shown,
        // and the original price only when there is a discount.
        if (this.sellingPriceView != null && this.originalPriceView != null) {
            if (TextUtils.isEmpty(response.formattedOriginalPrice)) {
                this.originalPriceView.setVisibility(View.INVISIBLE);
                this.sellingPriceView.setVisibility(View.INVISIBLE);
            } else {
                if (response.hasDiscount()) {
                    this.originalPriceView.setText(response.formattedOriginalPrice);
                    this.originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    this.originalPriceView.setVisibility(View.INVISIBLE);
                }

                this.sellingPriceView.setText(response.formattedSellingPrice);
                this.sellingPriceView.setVisibility(View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(response.brandName)) {
            this.brandNameView.setText(response.brandName);
            this.brandNameView.setVisibility(View.VISIBLE);
        } else {
            this.brandNameView.setVisibility(View.GONE);
        }

        // The store response carries no item name, so that line is always removed here.
        this.itemNameView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(response.productName)) {
            // The measuring view gets the same text but stays INVISIBLE, so it takes up its
            // measured size in the layout without being drawn.
            this.nameMeasuredView.setText(response.productName);
            this.nameMeasuredView.setVisibility(View.INVISIBLE);

            this.productNameView.setText(response.productName);
            this.productNameView.setVisibility(View.VISIBLE);
        } else {
            this.nameMeasuredView.setVisibility(View.GONE);
            this.productNameView.setVisibility(View.GONE);
        }
    }

    public void bindProduct(final String skuGuid, final String skuItemGuid) {
        // Ends the previous product's indexing action at once, before the new product info has
        // loaded.
        removeAppIndexing();

        // The SKU lookup runs off the main thread; views are changed only after observeOn moves
        // the result to the main thread.
        io.reactivex.Single.fromCallable(() -> {
            SkuInfoUtility.ProductInfo productInfo =
                    SkuInfoUtility.getProductInfo(beautyMode, skuItemGuid);
            return productInfo;
        }).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Observers.create((SkuInfoUtility.ProductInfo
                                                             productInfo) -> {
                    this.applyLoadedProduct(skuGuid, skuItemGuid, productInfo);
                }));
    }

    private void applyLoadedProduct(String skuGuid, String skuItemGuid,
                                    SkuInfoUtility.ProductInfo ProductInfo) {
        // Prices come from the consultation product cache keyed by skuItemGuid. With no cache
        // entry, both prices are hidden with GONE, which frees their space, unlike the INVISIBLE
        // used by bindResponse.
        if (this.sellingPriceView != null && this.originalPriceView != null) {
            QueryProductBySkuResponse response =
                    VideoConsultationUtility.getInstance().getCachedProduct(skuItemGuid);
            if (response != null) {
                if (response.hasDiscount()) {
                    this.originalPriceView.setText(response.formattedOriginalPrice);
                    this.originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    this.originalPriceView.setVisibility(View.GONE);
                }

                this.sellingPriceView.setText(response.formattedSellingPrice);
                this.sellingPriceView.setVisibility(View.VISIBLE);
            } else {
                this.originalPriceView.setVisibility(View.GONE);
                this.sellingPriceView.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(ProductInfo.getBrandName())) {
            this.brandNameView.setText(ProductInfo.getBrandName());
            this.brandNameView.setVisibility(View.VISIBLE);
        } else {
            this.brandNameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(ProductInfo.getItemName())) {
            this.itemNameView.setText(ProductInfo.getItemName());
            this.itemNameView.setVisibility(View.VISIBLE);
        } else {
            this.itemNameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(ProductInfo.getProductName())) {
            this.nameMeasuredView.setText(ProductInfo.getProductName());
            this.nameMeasuredView.setVisibility(View.INVISIBLE);

            this.productNameView.setText(ProductInfo.getProductName());
            this.productNameView.setVisibility(View.VISIBLE);
        } else {
            this.nameMeasuredView.setVisibility(View.GONE);
            this.productNameView.setVisibility(View.GONE);
        }

        // Indexing needs a brand: for brand "X" and product "Y" the title is "X Y", and the link
        // path is used as the URI's item segment.
        if (!ProductInfo.getBrandName().isEmpty()) {
            String title = ProductInfo.getBrandName() + " " + ProductInfo.getProductName();
            this.indexAppLink(title,
                    ProductInfo.getLinkPath(), skuGuid, skuItemGuid);
        }

        // The logo is chosen last, from the SKU metadata.
        bindSeriesLogo(ProductInfo.getMetadata());
    }

    /**
     * Fetches customer info for the given SKUs, removes logo files whose URL changed, then
     * downloads GENERAL series logos and merges their local paths into the saved map. A null
     * response or no customers completes without downloading. Runs on io.reactivex.schedulers.Schedulers.io().
     */
    public static io.reactivex.Completable downloadSkuSeriesLogos(@NonNull Iterable<SkuMetadata>
                                                                       skuMetadatas) {
        // Each emitted customer info response becomes a Completable; a null response or an empty
        // customer list completes at once.
        return CustomerLogoFetcher.fetchSkuCustomerInfo(skuMetadatas).flatMapCompletable(
                new io.reactivex.functions.Function<CustomerInfoResponse, CompletableSource>() {
                    @Override
                    public CompletableSource apply(
                            CustomerInfoResponse response) throws Exception {
                        if (response == null) {
                            Log.e(ProductItemInfoUnit.class.getSimpleName(),
                                    "downloadSkuSeriesLogos response null");
                            return io.reactivex.Completable.complete();
                        }

                        Collection<SkuLogoKey> keys = response.getCustomers();
                        if (keys.isEmpty()) {
                            Log.e(ProductItemInfoUnit.class.getSimpleName(),
                                    "downloadSkuSeriesLogos customer is empty");
                            return io.reactivex.Completable.complete();
                        }

                        // delete old logos which updated to different url
                        deleteStaleSeriesLogos(keys);

                        // fromFuture makes the Completable wait on the download future, so it
                        // completes or errors with that future, while the callback merges the
                        // downloaded paths on success.
                        return io.reactivex.Completable.fromFuture(CallbackBinder.addCallback(CustomerLogoFetcher
                                .<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>downloadSeriesLogos(CustomerLogoFetcher
                                        .SkuSeriesType.GENERAL, keys), new com.google.common
                                .util.concurrent.FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>() {
                            @Override
                            public void onSuccess(CustomerLogoFetcher.SkuSeriesIdLocalPathMap customerLocalPaths) {
                                Log.info(ProductItemInfoUnit.class.getSimpleName(),
                                        "downloadSeriesLogos success");

                                // An empty download result leaves the saved path map unchanged.
                                if (CollectionUtils.isEmpty(customerLocalPaths)) {
                                    return;
                                }

                                CustomerLogoFetcher.SkuSeriesIdLocalPathMap oldCustomerLogoMap =
                                        CustomerLogoFetcher.decodeSkuSeriesLocalPaths(
                                                PreferenceHelper.getSkuSeriesLogoPaths());
                                // New paths replace entries with the same series id and keep the
                                // others: an old map of {s1:a, s2:b} merged with {s2:c} is saved
                                // as {s1:a, s2:c}.
                                oldCustomerLogoMap.putAll(customerLocalPaths);
                                PreferenceHelper.setSkuSeriesLogoPaths(
                                        CustomerLogoFetcher
                                                .encodeSkuSeriesLocalPaths(oldCustomerLogoMap));
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Log.info(ProductItemInfoUnit.class.getSimpleName(),
                                        "downloadSeriesLogos failed", t);
                            }
                        }));
                    }

                    // For each new key, compares the URL saved for its series id with the key's
                    // URL. The local file is deleted only when a URL was saved, it differs from
                    // the new one, and a non-empty local path exists; series with no saved URL are
                    // skipped.
                    private void deleteStaleSeriesLogos(@NonNull Iterable<SkuLogoKey> newSkuLogoKeys) {
                        CustomerLogoFetcher.SkuSeriesIdImageUrlMap oldUrlMap =
                                CustomerLogoFetcher.decodeSkuSeriesUrls(PreferenceHelper
                                        .getSeriesCustomerUrls());
                        // No saved URLs means there are no earlier series logos to compare, so
                        // nothing is deleted.
                        if (!oldUrlMap.isEmpty()) {
                            CustomerLogoFetcher.SkuSeriesIdLocalPathMap oldMap =
                                    CustomerLogoFetcher.decodeSkuSeriesLocalPaths
                                            (PreferenceHelper.getSkuSeriesLogoPaths());
                            for (SkuLogoKey key : newSkuLogoKeys) {
                                String oldUrl = oldUrlMap.get(key.getSeriesId());
                                if (oldUrl != null && !oldUrl.equals(key.getImageUrl())) {
                                    String localPath = oldMap.get(key.getSeriesId());
                                    if (!TextUtils.isEmpty(localPath)) {
                                        File oldIcon = new File(localPath);
                                        if (oldIcon.exists()) {
                                            oldIcon.delete();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private void bindSeriesLogo(SkuMetadata metadata) {
        // Consultation mode reads the CONSULTATION series and the quick-launch saved paths;
        // otherwise it reads GENERAL and the main preference paths.
        CustomerLogoFetcher.SkuSeriesType type = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ?
                CustomerLogoFetcher.SkuSeriesType.CONSULTATION :
                CustomerLogoFetcher.SkuSeriesType.GENERAL;
        String customerId = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ?
                QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSkuSeriesLogoPaths() :
                PreferenceHelper.getSkuSeriesLogoPaths();
        String path = CustomerLogoFetcher.getSkuSeriesImagePath(type,
                metadata.getGuid(), customerId);
        // A series logo takes precedence when a path is found. In consultation mode it is set but
        // kept INVISIBLE, and in every case the customer logo is hidden.
        if (seriesLogoView != null && !TextUtils.isEmpty(path)) {
            seriesLogoView.setImageURI(Uri.parse(path));
            seriesLogoView.setVisibility(QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? View.INVISIBLE :
                    View.VISIBLE);
            logoView.setVisibility(View.INVISIBLE);
        } else if (logoView != null) {
            // Falls back to the GENERAL customer logo looked up by the metadata's customer id in
            // the saved customer logo paths.
            path =
                    CustomerLogoFetcher
                            .getImagePath(CustomerLogoFetcher.Type.GENERAL,
                                    metadata.getCustomerId(), PreferenceHelper
                                            .getCustomerLogoPaths());
            logoView.setImageURI(Uri.parse(path));
            logoView.setVisibility(View.VISIBLE);
            seriesLogoView.setVisibility(View.INVISIBLE);
        }
    }

    public static void downloadCustomerLogos() {
        // Runs only while no customer logo paths are saved; any non-empty saved value skips the
        // download entirely.
        if (!TextUtils.isEmpty(PreferenceHelper.getCustomerLogoPaths())) {
            return;
        }

        JSONObject customerJson = ModifiedDateCacheUtils.CUSTOMER_STATUS.loadCache();
        if (customerJson == null) {
            Log.e(ProductItemInfoUnit.class.getSimpleName(),
                    "downloadCustomerLogos json object null");
            return;
        }

        // Customers are parsed from the cached customer status JSON; a missing cache or an empty
        // list ends here.
        Collection<SkuEntry> customers =
                CustomerInfoByAppResponse.parseCustomers(customerJson);
        if (customers.isEmpty()) {
            return;
        }

        // On success the saved customer paths are overwritten with the encoded map, not merged as
        // the series logos are; a failure is ignored.
        CallbackBinder.addCallback(CustomerLogoFetcher
                .downloadLogos(CustomerLogoFetcher.Type.GENERAL, customers, ConsultationModeUnit.SimpleListener.NONE), new
                        com.google.common.util.concurrent.FutureCallback<CustomerLogoFetcher.IdLocalPathMap>() {
                            @Override
                            public void onSuccess(CustomerLogoFetcher.IdLocalPathMap idLocalPathMap) {
                                saveIdLocalPaths(idLocalPathMap);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }

                            private void saveIdLocalPaths(CustomerLogoFetcher.IdLocalPathMap idLocalPathMap) {
                                PreferenceHelper.setCustomerLogoPaths(CustomerLogoFetcher
                                        .encodeIdLocalPaths(idLocalPathMap));
                            }
                        });
    }

    /**
     * Points the name and text-info fields at the view set for the rotation. ROTATION_0,
     * ROTATION_180 and any other value use the portrait set, while 90 and 270 use their own
     * landscape sets. Exactly one of the three text blocks is left visible. The price and logo
     * views are shared by all orientations, and text bound earlier is not copied into the new set.
     */
    public void applyOrientation(int orientation) {
        if (this.itemInfoView != null) {
            try {
                switch (orientation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                    default:
                        this.brandNameView =
                                (TextView) this.itemInfoView
                                        .findViewById(R.id.product_brand_name);
                        this.itemNameView =
                                (OutlineTextView) this.itemInfoView
                                        .findViewById(R.id.product_item_name);
                        this.productNameView =
                                (OutlineTextView) this.itemInfoView
                                        .findViewById(R.id.product_name);
                        this.nameMeasuredView = (TextView) this.itemInfoView
                                .findViewById(R.id.product_name_measured_view);

                        this.textInfoView = this.itemInfoView.findViewById(R.id.product_text_info);
                        this.textInfoView.setVisibility(View.VISIBLE);
                        this.itemInfoView.findViewById(R.id.product_text_info_landscape_270)
                                .setVisibility(View.GONE);
                        this.itemInfoView.findViewById(R.id.product_text_info_landscape_90)
                                .setVisibility(View.GONE);
                        break;
                    case Surface.ROTATION_90:
                        this.brandNameView =
                                (TextView) this.itemInfoView
                                        .findViewById(R.id.product_brand_name_landscape_90);
                        this.itemNameView =
                                (OutlineTextView) this.itemInfoView
                                        .findViewById(R.id.product_item_name_landscape_90);
                        this.productNameView =
                                (OutlineTextView) this.itemInfoView
                                        .findViewById(R.id.product_name_landscape_90);
                        this.nameMeasuredView =
                                (TextView) this.itemInfoView
                                        .findViewById(R.id.product_name_measured_view_landscape_90);

                        this.itemInfoView.findViewById(R.id.product_text_info)
                                .setVisibility(View.GONE);
                        this.itemInfoView.findViewById(R.id.product_text_info_landscape_270)
                                .setVisibility(View.GONE);
                        this.textInfoView =
                                this.itemInfoView.findViewById(R.id.product_text_info_landscape_90);
                        this.textInfoView.setVisibility(View.VISIBLE);
                        break;
                    case Surface.ROTATION_270:
                        this.brandNameView =
                                (TextView) this.itemInfoView
                                        .findViewById(R.id.product_brand_name_landscape_270);
                        this.itemNameView =
                                (OutlineTextView) this.itemInfoView
                                        .findViewById(R.id.product_item_name_landscape_270);
                        this.productNameView =
                                (OutlineTextView) this.itemInfoView
                                        .findViewById(R.id.product_name_landscape_270);
                        this.nameMeasuredView = (TextView) this.itemInfoView
                                .findViewById(R.id.product_name_measured_view_landscape_270);

                        this.itemInfoView.findViewById(R.id.product_text_info)
                                .setVisibility(View.GONE);
                        this.textInfoView =
                                this.itemInfoView.findViewById(R.id.product_text_info_landscape_270);
                        this.textInfoView.setVisibility(View.VISIBLE);
                        this.itemInfoView.findViewById(R.id.product_text_info_landscape_90)
                                .setVisibility(View.GONE);
                        break;
                }
            } catch (Throwable t) {
                // Any exception, such as a missing landscape view, is logged at debug level and
                // leaves the fields assigned before it in place.
                Log.d(ProductItemInfoUnit.class.getSimpleName(), "", t);
            }
        }
    }
}
