/*
 * Turns a product's shopping-cart, free-sample, more-info and shop actions into started
 * activities. Every open method except openShop first drops a null or empty URI. It then builds an
 * intent. A web shop item with a link goes to a web shop screen. Otherwise buildLaunchIntent makes
 * a VIEW intent on an action URI tagged with SourceType, SkuId and SkuItemGuid, or, for more-info
 * only, a sponsor consult intent carrying a try-it URL. The VIEW paths of the three URI actions
 * also attach a promotion-button event tagged purchase, free_sample or more_info, and openShop
 * hands the shop URL to Intents.openShopPage.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.DiscoverWebShopActivity;
import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlEncoding;
import com.pf.common.utility.RedirectUrlParser;
import com.pf.common.utility.UrlBuilder;

import java.net.URI;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.SkuProduct;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SponsorConsultActivity;

public class ShopActionHandler implements SkuActionListener
{
    @Override
    public void openShoppingCart(Activity activity, SkuProduct<?> skuProduct) {
        // The cart URI is checked once here; the branches below fetch it again from the product
        // rather than reusing this local.
        URI uri = skuProduct.getShoppingCartUri();
        if (!verifyUriValidity(uri)) {
            return;
        }
        Intent origin = activity.getIntent();
        // A web shop item with a link skips both the shop camera check and the promotion extra;
        // its cart URL is only passed through UrlBuilder before going to the web shop screen.
        if (skuProduct.isWebShopItem() && skuProduct.hasWebShopLink()) {
            Intent shopIntent = new Intent(activity, PfWebShopActivity.class);
            shopIntent.putExtra("RedirectUrl", new UrlBuilder(skuProduct.getShoppingCartUri().toString()).build());
            activity.startActivity(shopIntent);
        } else {
            // With no launching intent, or with its ShopCameraMode extra false or absent, the cart
            // opens like the other actions; the return stops the redirect code below from also
            // running.
            if (origin == null || !origin.getBooleanExtra("ShopCameraMode", false)) {
                final Intent intent = buildLaunchIntent(activity, skuProduct, skuProduct.getShoppingCartUri(), false);
                intent.putExtra(
                        "FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                        new YMKClickFeatureRoomPromotionButtonEvent.Builder(
                                skuProduct.getSkuGuid(),
                                skuProduct.getSkuItem().getGuid(),
                                "purchase")
                                .setFeature(SkuTemplateUtils.getBeautyMode(skuProduct.getSkuInfo().getType()).getEventFeature())
                                .build()
                                .getButtonInfo()
                );
                Log.debug("FABRIC_173212_TAG", "GenericItemAction openShoppingCart - intent.resolveActivity" + intent.resolveActivity( Globals.getInstance().getPackageManager()));
                activity.startActivity(intent);
                return;
            }
            URI skuUri = skuProduct.getShoppingCartUri();
            // In shop camera mode only a URI with a query can open anything: an explicit
            // RedirectUrl parameter wins, else RedirectUrlParser scans the decoded whole URI. If
            // neither yields a URL, the tap does nothing.
            if (!TextUtils.isEmpty(skuUri.getQuery())) {
                String redirectUrl = new UrlBuilder(skuUri.toString()).getParameter("RedirectUrl");
                if (TextUtils.isEmpty(redirectUrl)) {
                    redirectUrl = RedirectUrlParser.parse(UrlEncoding.decode(skuUri.toString()));
                }
                if (!TextUtils.isEmpty(redirectUrl)) {
                    // The redirect screen gets the launching intent's SourceType and
                    // ShopCameraMode true, so the next screen stays in shop camera mode; origin is
                    // non-null here because the null case returned above.
                    Intent redirectIntent = new Intent(activity, DiscoverWebShopActivity.class);
                    redirectIntent.putExtra("RedirectUrl", redirectUrl);
                    redirectIntent.putExtra("SourceType", origin.getStringExtra("SourceType"));
                    redirectIntent.putExtra("ShopCameraMode", true);
                    activity.startActivity(redirectIntent);
                }
            }
        }
    }

    @Override
    public void openFreeSample(Activity activity, SkuProduct<?> skuProduct) {
        if (!verifyUriValidity(skuProduct.getFreeSampleUri())) {
            return;
        }
        // false here means the free sample always becomes a VIEW intent, whatever its scheme.
        Intent sampleIntent = buildLaunchIntent(activity, skuProduct, skuProduct.getFreeSampleUri(), false);
        sampleIntent.putExtra(
                "FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                new YMKClickFeatureRoomPromotionButtonEvent.Builder(
                        skuProduct.getSkuGuid(),
                        skuProduct.getSkuItem().getGuid(),
                        "free_sample")
                        .setFeature(SkuTemplateUtils.getBeautyMode(skuProduct.getSkuInfo().getType()).getEventFeature())
                        .build()
                        .getButtonInfo()
        );
        activity.startActivity(sampleIntent);
    }

    @Override
    public void openMoreInfo(Activity activity, SkuProduct<?> skuProduct) {
        if (!verifyUriValidity(skuProduct.getMoreInfoUri())) {
            return;
        }
        // More info is the only action that passes true, so it alone can fall back to the sponsor
        // consult screen when its URI has no action scheme.
        Intent infoIntent = buildLaunchIntent(activity, skuProduct, skuProduct.getMoreInfoUri(), true);
        infoIntent.putExtra(
                "FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                new YMKClickFeatureRoomPromotionButtonEvent.Builder(
                        skuProduct.getSkuGuid(),
                        skuProduct.getSkuItem().getGuid(),
                        "more_info")
                        .setFeature(SkuTemplateUtils.getBeautyMode(skuProduct.getSkuInfo().getType()).getEventFeature())
                        .build()
                        .getButtonInfo()
        );
        activity.startActivity(infoIntent);
    }

    @Override
    public void openShop(Activity activity, SkuProduct<?> skuProduct) {
        Intents.openShopPage(activity, skuProduct.getShopUrl(), skuProduct.getSkuItem().getGuid(), true);
    }

    /**
     * Both null and a URI whose text is empty are rejected; any other text passes, even one with
     * no scheme.
     */
    private static boolean verifyUriValidity(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    // In special mode, a missing or non-action URI opens the sponsor consult page instead of a VIEW intent.
    private static Intent buildLaunchIntent(Activity activity, SkuProduct<?> skuProduct, URI uri, boolean isSpecialMode) {
        // With isSpecialMode false the VIEW intent is built for every URI. For example, an https
        // URI with special mode true takes the offer branch, while an action-scheme URI never
        // does. setPackage limits resolution to this app's own components.
        return ((uri == null || !ActionUrlHelper.isActionScheme(uri.getScheme())) & isSpecialMode
                ? buildOfferIntentInternal(activity, skuProduct) : buildDefaultIntent(skuProduct, uri))
                .setPackage(activity.getPackageName());
    }

    private static Intent buildDefaultIntent(SkuProduct<?> skuProduct, URI uri) {
        // Callers have already rejected null URIs, so toActionUrl can read the scheme without a
        // null check.
        final String convertedUrlText = toActionUrl(uri);
        final Uri constructedUri = buildPromoUri(skuProduct, convertedUrlText);
        return new Intent(Intent.ACTION_VIEW, ActionUrlHelper.toActionUri(constructedUri));
    }

    /**
     * Action-scheme URIs pass unchanged. Any other URI, such as an https page, is URL-encoded
     * whole and appended to ACTION_URL_PREFIX, so the result always carries the action scheme.
     */
    private static String toActionUrl(URI uri) {
        String result = uri.toString();
        boolean isValidScheme = ActionUrlHelper.isActionScheme(uri.getScheme());
        if (!isValidScheme) {
            result = ActionUrlHelper.ACTION_URL_PREFIX + UrlEncoding.encode(result);
        }
        return result;
    }

    private static Uri buildPromoUri(SkuProduct<?> skuProduct, String actionUrl) {
        return buildPromoUri(actionUrl, skuProduct, "feature_room");
    }

    /**
     * Reads the SKU item guid first, so the product's SKU item must be non-null here.
     */
    private static Uri buildPromoUri(String actionUrl, SkuProduct<?> skuProduct, String sourceType) {
        final String itemGuid = skuProduct.getSkuItem().getGuid();
        final String productsPath = "product";
        // Only in shop builds, and only when the URL text contains both the storefront host text
        // and "product", the openby flag is appended as raw text before UrlBuilder adds the
        // tracking parameters.
        if (PackageUtils.isShopBuild() &&
                actionUrl.contains("storefront.example") &&
                actionUrl.contains(productsPath)) {
            actionUrl += "&openby=shop";
        }
        // Adds three tracking parameters: SourceType (feature_room from the overload above), SkuId
        // and SkuItemGuid.
        UrlBuilder builder = new UrlBuilder(actionUrl);
        builder.addParameter("SourceType", sourceType);
        builder.addParameter("SkuId", skuProduct.getSkuGuid());
        builder.addParameter("SkuItemGuid", itemGuid);
        String resultUrl = builder.build();
        return Uri.parse(resultUrl);
    }

    private static Intent buildOfferIntentInternal(Activity activity, SkuProduct<?> skuProduct) {
        // The item id fills both of the last two arguments of the try-it URL.
        final SkuTemplateUtils.SkuTryItUrl tryItUrl = new SkuTemplateUtils.SkuTryItUrl(
                skuProduct.getTryItUrl(),
                skuProduct.getSkuGuid(),
                skuProduct.getItemId(),
                skuProduct.getItemId()
        );
        return new Intent(activity, SponsorConsultActivity.class)
                .putExtra(SkuTemplateUtils.EXTRA_TRY_IT_URL, tryItUrl);
    }
}
