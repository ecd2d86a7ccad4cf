/*
 * Redirects the shopping cart, free sample and more info actions of a SKU product to a QR code
 * flow whenever the QR code page has been downloaded, and otherwise leaves them to
 * ShopActionHandler. With a purchase URL in the consultation setting, launchWithUri opens
 * QRCodeWebViewActivity with that URL plus brand, store, guide, SKU and item parameters. Without
 * one, it opens a VIEW intent for the product's own URI, wrapped as an action URL with
 * feature-room parameters.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.UrlBuilder;
import com.pf.common.utility.UrlUtils;

import java.net.URI;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.ShopActionHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.QRCodeWebViewActivity;

public class QRCodePurchaseHandler extends ShopActionHandler {
    public QRCodePurchaseHandler() {
    }

    @Override
    public void openShoppingCart(Activity activity, SkuController.SkuProduct<?> product) {
        // The same test guards all three overrides; only the URI taken from the product differs
        // between them.
        if (QRCodePurchaseHandler.isQrCodeEnabled()) {
            QRCodePurchaseHandler.launchWithUri(activity, product, product.getShoppingUri());
        } else {
            super.openShoppingCart(activity, product);
        }
    }

    @Override
    public void openFreeSample(Activity activity, SkuController.SkuProduct<?> product) {
        if (QRCodePurchaseHandler.isQrCodeEnabled()) {
            QRCodePurchaseHandler.launchWithUri(activity, product, product.getFreeSampleUri());
        } else {
            super.openFreeSample(activity, product);
        }
    }

    @Override
    public void openMoreInfo(Activity activity, SkuController.SkuProduct<?> product) {
        if (QRCodePurchaseHandler.isQrCodeEnabled()) {
            QRCodePurchaseHandler.launchWithUri(activity, product, product.getMoreInfoUri());
        } else {
            super.openMoreInfo(activity, product);
        }
    }

    private static void launchWithUri(Activity activity, SkuController.SkuProduct<?> product, URI uri) {
        // The purchase URL takes precedence, and the uri argument is used only on the else branch.
        if (QRCodePurchaseHandler.hasConsultantUrl()) {

            // Uri.Builder keeps any query the purchase URL already has and appends these five
            // encoded parameters after it in this order, giving
            // BrandId=b&StoreId=s&guideId=g&skuGUID=k&itemGUID=i for those values.
            Uri.Builder uriBuilder = Uri.parse(ConsultationModeUnit.getSetting().getPurchaseUrl()).buildUpon()
                    .appendQueryParameter("BrandId", ConsultationModeUnit.getSetting().getBrandId())
                    .appendQueryParameter("StoreId", ConsultationModeUnit.getStoreId())
                    .appendQueryParameter("guideId", ConsultationModeUnit.getGuideId())
                    .appendQueryParameter("skuGUID", product.getSkuGuid())
                    .appendQueryParameter("itemGUID", product.getItemInfo().getGuid());
            final String flashUrl = uriBuilder.build().toString();
            final String defaultPage = WebPageDownloader.getQrCodePagePath();

            activity.startActivity(
                    new Intent(activity, QRCodeWebViewActivity.class)
                            .putExtra("HideTopBar", true)
                            .putExtra("QR_CODE_URL", flashUrl)
                            .putExtra("CONSULTANT_NAME", ConsultationModeUnit.getConsultantName())
                            .putExtra("RedirectUrl", TextUtils.isEmpty(defaultPage) ? "" : "file://" + defaultPage)
                            .putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                                    new YMKClickFeatureRoomPromotionButtonEvent.Builder(product.getSkuGuid(), product.getItemInfo().getGuid(), "purchase").build().getButtonInfo()
                            )
            );
        } else {
            activity.startActivity(QRCodePurchaseHandler.buildViewIntent(product, uri));
        }
    }

    private static Intent buildViewIntent(SkuController.SkuProduct<?> product, URI uri) {
        // The product URI is first made an action URL, then gets the feature-room parameters, and
        // then ActionUrlHelper.toActionUri converts it for the intent.
        Uri skuUri = QRCodePurchaseHandler.buildFeatureRoomUri(product, QRCodePurchaseHandler.toActionUrl(uri));
        return new Intent(Intent.ACTION_VIEW, ActionUrlHelper.toActionUri(skuUri));
    }

    private static Uri buildFeatureRoomUri(SkuController.SkuProduct<?> product, String defaultUrl) {
        return QRCodePurchaseHandler.buildSkuUri(product, defaultUrl, "feature_room");
    }

    /**
     * Adds SourceType, SkuId, SkuItemGuid and openby=qrcode to the given URL through UrlBuilder,
     * then parses the result.
     */
    private static Uri buildSkuUri(SkuController.SkuProduct<?> skuProduct, String webPageUrl, String sourceTypeValue) {
        String itemGuid = skuProduct.getItemInfo().getGuid();
        UrlBuilder uriBuilder = new UrlBuilder(webPageUrl);
        uriBuilder.addParameter("SourceType", sourceTypeValue);
        uriBuilder.addParameter("SkuId", skuProduct.getSkuGuid());
        uriBuilder.addParameter("SkuItemGuid", itemGuid);
        uriBuilder.addParameter("openby", "qrcode");
        return Uri.parse(uriBuilder.buildUrl());
    }

    private static String toActionUrl(URI uri) {
        String webPageUrl = uri.toString();
        // A URI already in the action scheme is kept as is; any other is URL-encoded whole and
        // appended to the action prefix, so its own query stays inside the wrapped value.
        if (!ActionUrlHelper.isActionScheme(uri.getScheme())) {
            webPageUrl = ActionUrlHelper.ACTION_URL_PREFIX + UrlUtils.encode(webPageUrl);
        }

        return webPageUrl;
    }

    private static boolean isQrCodeEnabled() {
        // Whether the QR code page has been downloaded is the switch for the whole handler.
        return WebPageDownloader.hasQrCodePage();
    }

    private static boolean hasConsultantUrl() {
        return !TextUtils.isEmpty(ConsultationModeUnit.getSetting().getPurchaseUrl());
    }
}
